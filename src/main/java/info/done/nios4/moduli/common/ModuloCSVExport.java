/*
 * Writes a list of records to a CSV file in a public storage folder and then offers to open it.
 * export rejects empty input, asks for storage write permission and, once granted, hands off to
 * exportWithoutCheckingPermissions. That method builds the file name, works out per-column
 * formatting once, writes a header row from field labels and one row per record, then shows where
 * the file was saved. Failures end in an alert dialog rather than a thrown exception.
 * isExportPurchasable is a separate check combining billing and unlock state.
 */
package info.done.nios4.moduli.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.opencsv.CSVWriter;

import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class ModuloCSVExport {

    /**
     * Esporta in CSV
     */
    public static void export(final Activity callingActivity, final List<ContentValues> data, final List<ContentValues> fields, final String filename, final boolean addDateToFilename) {
        // Either list being empty means there is nothing to write, so no permission is requested.
        if (data.isEmpty() || fields.isEmpty()) {
            showError(callingActivity, null, callingActivity.getString(R.string.EXPORT_NO_DATA));
        } else {
            // The check is asynchronous; the file is written only from the callback, and only when
            // every requested permission was granted.
            Dexter.withActivity(callingActivity)
                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new BaseMultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (!report.areAllPermissionsGranted()) {
                                showError(callingActivity, null, callingActivity.getString(R.string.EXPORT_CANNOT_SAVE_BECAUSE_PERMISSIONS));
                            } else {
                                exportWithoutCheckingPermissions(callingActivity, data, fields, filename, addDateToFilename);
                            }
                        }
                    }).check();
        }
    }

    private static void exportWithoutCheckingPermissions(final Activity activity, final List<ContentValues> data, final List<ContentValues> fields, final String filename, final boolean addDateToFilename) {
        try {
            // A blank name falls back to the app name plus " export"; with the date flag a
            // timestamp in yyyy-MM-dd HH-mm form is appended. Sanitizing runs before ".csv" is
            // added, so it never touches the extension.
            final String finalFilename =
                    FilenameUtils.sanitizeFilename(
                            (addDateToFilename ?
                                    StringUtils.defaultIfBlank(filename, activity.getString(R.string.app_name) + " export") + " " + (new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.ITALY)).format(new Date())
                                    :
                                    StringUtils.defaultIfBlank(filename, activity.getString(R.string.app_name) + " export")
                            )
                    )
                            + ".csv";
            // API 19 and later save to Documents, older versions to Downloads; forceMkdirParent
            // creates the folder if it is absent.
            final File downloadFolder = Environment.getExternalStoragePublicDirectory(Build.VERSION.SDK_INT >= 19 ? Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_DOWNLOADS);
            final File outputFile = new File(downloadFolder, finalFilename);
            FileUtils.forceMkdirParent(outputFile);

            final NumberFormat nf = NumberFormat.getNumberInstance();
            // Without grouping, 1234567.5 is one token such as "1234567,5" in a comma-decimal
            // locale like Italian, with no thousand separators; that comma is why the delimiter
            // then becomes ';'.
            nf.setGroupingUsed(false);
            // se la virgola è il separatore decimale si usa il punto e virgola come delimitatore
            final char delimiter = nf instanceof DecimalFormat && ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator() == ',' ? ';' : ',';

            // Column settings are computed once from the field list so each record row only does
            // lookups; every field must carry a fieldtype, since it is unboxed to int.
            final int size = fields.size();
            final String[] fn = new String[size];
            final boolean[] isnumber = new boolean[size];
            final boolean[] isjson = new boolean[size];
            final JSONObject[] style = new JSONObject[size];
            for (int i = 0; i < size; i++) {
                final ContentValues cvfield = fields.get(i);
                final int fieldtype = cvfield.getAsInteger("fieldtype");
                fn[i] = cvfield.getAsString("fieldname");
                // Calendar date fields stay out of the numeric path even if isNumber accepts them;
                // they are rendered as text using their parsed style, which is null when the style
                // JSON cannot be read.
                isnumber[i] = SynconeCampo.isNumber(fieldtype) && fieldtype != SynconeCampo.TIPO_DATA_CALENDARIO;
                if (fieldtype == SynconeCampo.TIPO_DATA_CALENDARIO) {
                    isjson[i] = true;
                    try {
                        style[i] = new JSONObject(cvfield.getAsString("style"));
                    } catch (JSONException e) {
                        style[i] = null;
                    }
                } else {
                    isjson[i] = false;
                    style[i] = null;
                }
            }

            final CSVWriter csvWriter = new CSVWriter(new FileWriter(outputFile), delimiter);
            final String[] headers = new String[size];
            for (int i = 0; i < size; i++) {
                // A blank label falls back to the field name, so every column gets a header.
                headers[i] = StringUtils.defaultIfBlank(fields.get(i).getAsString("fieldlabel"), fn[i]);
            }
            csvWriter.writeNext(headers);
            for (final ContentValues cvrec : data) {
                final String[] row = new String[size];
                for (int i = 0; i < size; i++) {
                    // Calendar columns become the text from valueDescriptionForTipoCampo for the
                    // record's long value; numbers go through nf, with a missing number left null;
                    // anything else is the raw string.
                    if (isjson[i]) {
                        row[i] = SynconeCampoView.valueDescriptionForTipoCampo(activity, SynconeCampo.TIPO_DATA_CALENDARIO, cvrec.getAsLong(fn[i]), null, style[i]);
                    } else {
                        if (isnumber[i]) {
                            final Double number = cvrec.getAsDouble(fn[i]);
                            row[i] = number != null ? nf.format(number) : null;
                        } else {
                            row[i] = cvrec.getAsString(fn[i]);
                        }
                    }
                }
                csvWriter.writeNext(row);
            }
            csvWriter.close();

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.EXPORT_SAVED_IN, downloadFolder.getName() + "/" + outputFile.getName()));
            builder.setPositiveButton(R.string.OK, null);
            builder.setNeutralButton(R.string.EXPORT_SAVED_OPEN, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared through a FileProvider URI under this authority, with
                    // read and write grants on the intent so the chosen app can open it.
                    Uri uri = FileProvider.getUriForFile(activity, "info.done.reportone.provider", outputFile);
                    intent.setDataAndType(uri, "text/csv");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.OPEN_WITH)));
                }
            });
            builder.show();
        } catch (IOException e) {
            // IO failures are logged locally and to Crashlytics, and the user sees a generic save
            // error instead of the success dialog.
            Timber.e(e);
            Crashlytics.logException(e);
            showError(activity, null, activity.getString(R.string.EXPORT_CANNOT_SAVE));
        }
    }

    public static boolean isExportPurchasable(Context context) {
        // True only when billing is available in the country, unlocking is enabled, the unlock is
        // not yet purchased and the export purchase is enabled in configuration.
        return PurchaseUtils.isPlayBillingAvailableInCountry() && PurchaseUnlock.isEnabled(context) && !PurchaseUnlock.isPurchased(context) && context.getResources().getBoolean(R.bool.config_enable_export_purchase);
    }

    private static void showError(Context context, String title, String message) {
        // Every caller here passes a null title, so only the message and an OK button are shown.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }
}
