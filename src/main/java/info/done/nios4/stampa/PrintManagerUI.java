/*
 * Turns a document into a PDF with a progress overlay and then lets the user save, email, share or
 * print it. launchPrintToFile clears a print subfolder of the app cache, shows the overlay and,
 * after a short delay, calls PrintManager.print, whose callbacks drive the overlay's progress and
 * message until the PDF is ready or an error dialog appears. launchPrint chains that with
 * showPDFActions, whose menu items each act on the same cached file. Every failure path logs to
 * Crashlytics or Timber and ends in an AlertDialog built by showError.
 */
package info.done.nios4.stampa;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import info.done.nios4.R;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.utils.io.FileCacheUtils;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

import timber.log.Timber;

public final class PrintManagerUI {

    /**
     * Subfolder of the app's cache directory that holds generated PDFs; it is cleared before each
     * new print, so older output there does not last.
     */
    protected static final String PRINT_CACHE_FOLDER = "print/";

    // ---------------------------------------------------------------------------------------------
    //
    // Print supported?
    //
    // ---------------------------------------------------------------------------------------------

    public static boolean isSupported() {
        // Same API-level test that launchPrintToFile repeats before starting, so callers can hide
        // print entry points early instead of hitting the unsupported dialog.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * emailTo must not be null, because sendByEmail calls isEmpty on it; an empty list skips the
     * address menu.
     */
    public static void launchPrint(final Activity activity, final PrintManager printManager, final ProgressOverlayUtil progressOverlay,
                                   final FragmentManager fragmentManager, final List<String> emailTo) {
        launchPrintToFile(activity, printManager, progressOverlay, new PrintManagerUI.Callback() {
            @Override
            public void onPrinted(File file) {
                showPDFActions(activity, file, printManager, emailTo, fragmentManager);
            }
        });
    }

    /**
     * A blank or null title becomes the localized UNTITLED string, so the PDF file name is never
     * empty.
     */
    public static void launchPrintToFile(final Activity activity, final PrintManager printManager, final ProgressOverlayUtil progressOverlay, final PrintManagerUI.Callback callback) {
        launchPrintToFile(activity, printManager, StringUtils.defaultIfBlank(printManager.getDocumentTitle(), activity.getString(R.string.UNTITLED)), progressOverlay, callback);
    }

    public static void launchPrintToFile(final Activity activity, final PrintManager printManager, final String documentTitle, final ProgressOverlayUtil progressOverlay, final PrintManagerUI.Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            showPrintUnsupportedError(activity);
        } else {
            try {
                // The clear runs before mkdirs, so the folder is recreated if clearing removed it,
                // and PrintManager gets a folder it can write the PDF into.
                File cacheFolder = new File(activity.getCacheDir(), PRINT_CACHE_FOLDER);
                FileCacheUtils.clearCacheFolder(cacheFolder, 24);
                // The file name is the sanitized title with ".pdf" added only when absent, so
                // "Report" gives "Report.pdf" and "Report.pdf" stays as is.
                final File pdfFile = new File(cacheFolder, StringUtils.appendIfMissing(FilenameUtils.sanitizeFilename(documentTitle), ".pdf"));
                cacheFolder.mkdirs();

                progressOverlay.setProgressPercent(0f);
                progressOverlay.show(activity.getString(R.string.LOCKVIEW_PREPARING_PRINT));

                // A mutable holder is needed because the anonymous callbacks cannot reassign a
                // captured local; download errors set it and the PDF-ready callback reads it
                // later.
                final MutableBoolean error = new MutableBoolean(false);

                // Start printing after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        printManager.print(new PrintManager.Callback() {

                            @Override
                            public void onPrintDownloadProgress(final int current, final int total, final int fileCurrent, final int fileTotal) {
                                // Overall download progress is the finished-file fraction plus the
                                // current file's share, scaled to 0–90%. With current=1, total=4,
                                // fileCurrent=2, fileTotal=4: (0.25 + 0.5/4) = 0.375, times 100
                                // and 0.9 gives 33.75. The remaining 10% belongs to the preview
                                // and PDF steps.
                                final float downloadPercent = (current / (float) total + (float) fileCurrent / fileTotal / total) * 100f * 0.9f;
                                progressOverlay.setMessage(activity.getString(R.string.PRINT_FILES_DOWNLOADING));
                                progressOverlay.setProgressPercent(downloadPercent);
                            }

                            @Override
                            public void onPrintDownloadError(Exception e) {
                                // Error downloading print resources: remember it and keep going.
                                error.setTrue();
                            }

                            @Override
                            public void onPrintPreviewReady(WebView view) {
                                Timber.i("Print preview ready");
                                progressOverlay.setMessage(activity.getString(R.string.LOCKVIEW_PREPARING_PRINT));
                                // The preview fixes progress at 90%, the ceiling of the download
                                // formula, so the bar does not move backwards.
                                progressOverlay.setProgressPercent(90f);
                            }

                            @Override
                            public void onPrintPDFReady(final File file) {
                                Timber.i("Print PDF ready");
                                progressOverlay.hide();
                                // When a resource download failed, the PDF is still delivered, but
                                // only after the user acknowledges the warning, because the
                                // callback runs inside the OK handler.
                                if (error.isTrue()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(R.string.PRINT_FILES_DOWNLOAD_ERROR);
                                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            callback.onPrinted(file);
                                        }
                                    });
                                    builder.show();
                                } else {
                                    callback.onPrinted(file);
                                }
                            }

                            @Override
                            public void onPrintError(Exception e) {
                                // A print failure hides the overlay and shows the generic error;
                                // callback.onPrinted is not called on this path.
                                Crashlytics.logException(e);
                                progressOverlay.hide();
                                showGenericError(activity, e);
                            }

                        }, pdfFile);
                    }
                }, 500);

            } catch (Exception e) {
                // Catches only synchronous failures during setup, such as building the cache
                // folder or showing the overlay. Exceptions thrown inside the delayed Runnable are
                // not caught here.
                Crashlytics.logException(e);
                showGenericError(activity, e);
            }
        }
    }

    public static void showPDFActions(final Activity activity, final File file, final PrintManager printManager, final List<String> emailTo, final FragmentManager fragmentManager) {
        // All four actions work on the one cached file; the title is read from printManager again
        // at click time, so the email subject and share subject follow its current value.
        NiosMenu menu = NiosMenu.create();
        menu.addItem(new NiosMenuItem().label(activity.getString(R.string.PRINT_CHOICE_SAVE_PDF)).icon(R.drawable.file_format_pdf).click(new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int which, Object data) {
                saveAndOpen(activity, file);
            }
        }));

        menu.addItem(new NiosMenuItem().label(activity.getString(R.string.PRINT_CHOICE_MAIL_PDF)).icon(R.drawable.address_book).click(new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int which, Object data) {
                sendByEmail(activity, file, printManager.getDocumentTitle(), emailTo, fragmentManager);
            }
        }));

        menu.addItem(new NiosMenuItem().label(activity.getString(R.string.PRINT_CHOICE_SHARE_PDF)).icon(R.drawable.export).click(new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int which, Object data) {
                share(activity, file, printManager.getDocumentTitle());
            }
        }));

        menu.addItem(new NiosMenuItem().label(activity.getString(R.string.PRINT_CHOICE_SEND_TO_PRINTER)).icon(R.drawable.printer).click(new NiosMenuItem.OnClickListener() {
            @Override
            public void onClick(int which, Object data) {
                sendToPrinter(activity, printManager);
            }
        }));
        menu.showAsDialog(fragmentManager);
    }

    private static void saveAndOpen(final Activity activity, final File file) {
        // Both read and write storage permissions must be granted; if any is denied, the user sees
        // the permission error and nothing is copied.
        Dexter.withActivity(activity).
                withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new BaseMultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (!report.areAllPermissionsGranted()) {
                    showError(activity, null, activity.getString(R.string.PRINT_CANNOT_SAVE_PDF_BECAUSE_PERMISSIONS));
                } else {
                    try {
                        // The copy goes to the public Documents directory under the cache file's
                        // name. Commons IO copyFile overwrites an existing file there with the
                        // same name.
                        File currDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        final File savedFile = new File(currDir, file.getName());
                        FileUtils.forceMkdirParent(savedFile);
                        FileUtils.copyFile(file, savedFile);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Only the folder's last path segment is shown, for example
                        // "Documents/Report.pdf", rather than the full absolute path.
                        builder.setMessage(activity.getString(R.string.PRINT_PDF_SAVED_IN, currDir.getName() + "/" + (savedFile.getName())));
                        builder.setPositiveButton(R.string.OK, null);
                        builder.setNeutralButton(R.string.PRINT_PDF_VIEW, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Opens the saved copy, not the cache file, through a
                                    // FileProvider content URI, with read and write grants so the
                                    // viewer can access it.
                                    Uri uri = FileProvider.getUriForFile(activity, "info.done.reportone.provider", savedFile);
                                    intent.setDataAndType(uri, "application/pdf");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // NEW_TASK with CLEAR_TASK starts the viewer in a fresh task
                                    // instead of stacking it on this activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(R.string.PDF_APP_UNAVAILABLE_MSG);
                                    builder.setPositiveButton(activity.getString(R.string.PDF_APP_INSTALL_BUTTON, activity.getString(R.string.config_pdf_recommended_app_name)), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            try {
                                                // Tries the store app's market URI for the
                                                // recommended PDF viewer first, and falls back to
                                                // the web store page when no app handles market
                                                // links.
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(R.string.config_pdf_recommended_app_package_id))));
                                            } catch (ActivityNotFoundException anf) {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.config_pdf_recommended_app_package_id))));

                                            }
                                        }
                                    });
                                    builder.setNegativeButton(R.string.CANCEL, null);
                                    builder.show();
                                }
                            }
                        });

                        builder.show();

                    } catch (IOException e) {
                        Timber.e(e);
                        Crashlytics.logException(e);
                        showError(activity, null, activity.getString(R.string.PRINT_CANNOT_SAVE_PDF_IN_DOCUMENTS));
                    }

                }
            }
        }).check();
    }

    private static void sendToPrinter(Context context, PrintManager printManager) {
        try {
            // Any exception from the printer hand-off is logged and turned into the generic error
            // dialog, so this menu action never throws.
            printManager.sendToPrinter();
        } catch (Exception e) {
            Crashlytics.logException(e);
            showGenericError(context, e);
        }
    }

    private static void sendByEmail(final Context context, final File file, final String documentTitle, final List<String> emailTo, final FragmentManager fragmentManager) {
        // With no known recipients, the chooser opens at once with no prefilled address; otherwise
        // each address gets a menu item, plus one for entering another address.
        if (emailTo.isEmpty()) {
            sendByEmail(context, file, documentTitle, null);
        } else {
            NiosMenu menu = NiosMenu.create();

            for (final String address : emailTo) {
                menu.addItem(new NiosMenuItem().label(address).icon(R.drawable.address_book).click(new NiosMenuItem.OnClickListener() {
                    @Override
                    public void onClick(int which, Object data) {
                        sendByEmail(context, file, documentTitle, address);
                    }
                }));
            }

            menu.addItem(new NiosMenuItem().label(context.getString(R.string.PRINT_CHOICE_MAIL_PDF_OTHER_ADDRESS)).icon(R.drawable.address_book).click(new NiosMenuItem.OnClickListener() {
                @Override
                public void onClick(int which, Object data) {
                    // A null address makes the single-recipient overload skip EXTRA_EMAIL, so the
                    // user types the recipient in the mail app.
                    sendByEmail(context, file, documentTitle, null);
                }
            }));

            menu.showAsDialog(fragmentManager);
        }
    }

    /**
     * A blank address or title is left out of the intent, not sent as an empty value. EXTRA_EMAIL
     * takes a String array even for one recipient.
     */
    private static void sendByEmail(Context context, File file, String documentTitle, String address) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (StringUtils.isNotBlank(address)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (StringUtils.isNotBlank(documentTitle)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, documentTitle);
        }
        // The attachment is the cache PDF exposed through the FileProvider, and the read-grant
        // flag lets the receiving app open it.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "info.done.reportone.provider", file));
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.PRINT_CHOICE_MAIL_PDF)));
    }

    private static void share(Context context, File file, String documentTitle) {
        // Builds the same intent as the email path but without a recipient, so any app accepting a
        // PDF can appear in the chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "info.done.reportone.provider", file));
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (StringUtils.isNotBlank(documentTitle)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, documentTitle);
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.PRINT_CHOICE_SHARE_PDF)));
    }

    // ---------------------------------------------------------------------------------------------
    //
    // Common error dialogs
    //
    // ---------------------------------------------------------------------------------------------

    public static void showGenericError(Context context, Exception e) {
        // e may be null; it is only logged when present, and the dialog text is the same either
        // way.
        if (e != null) {
            Timber.e(e);
        }
        showError(context, context.getString(R.string.GENERIC_ERROR), context.getString(R.string.GENERIC_ERROR_MSG));
    }

    public static void showPrintUnsupportedError(Context context) {
        showError(context, context.getString(R.string.PRINT_UNAVAILABLE_TTL), context.getString(R.string.PRINT_UNAVAILABLE_MSG));
    }

    private static void showError(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null title, as saveAndOpen passes, leaves the dialog without a title, so only the
        // message shows.
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }

    // ---------------------------------------------------------------------------------------------
    //
    // Callback for the printed PDF file
    //
    // ---------------------------------------------------------------------------------------------

    public interface Callback {
        /**
         * Receives the finished PDF in the print cache folder. When a resource download failed,
         * the call waits until the user taps OK on the warning.
         */
        void onPrinted(File file);
    }
}
