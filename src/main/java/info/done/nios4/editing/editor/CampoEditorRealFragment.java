/*
 * Editor for a real-number field. It shows the stored value with the locale's number format,
 * without grouping and with at most 7 fraction digits. As the user types, afterTextChanged moves a
 * stray minus to the front, maps '.' and ',' to the locale's decimal separator and keeps only the
 * first separator. getCampoEditorValue maps that separator back to '.' before parsing.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class CampoEditorRealFragment extends CampoEditorTestoFragment implements TextWatcher {

    /**
     * Edits made to the Editable inside afterTextChanged fire the watcher again; this flag makes
     * those nested calls return at once.
     */
    private boolean fixingValue = false;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_real, container, false);

        value = view.findViewById(R.id.value);

        // Personalizzazione UI del campo.
        value.setText(campo.isEmpty() ? "" : createNumberFormat().format(SynconeCampo.objToDouble(campo.getObj())));
        value.addTextChangedListener(this);

        return view;
    }

    protected static NumberFormat createNumberFormat() {
        NumberFormat format = NumberFormat.getNumberInstance();
        // Without grouping, 1234.5 is shown as "1234.5" and not "1,234.5", which the separator
        // cleanup would otherwise corrupt.
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(7);
        return format;
    }

    @Override
    protected Object getCampoEditorValue() {
        String decimalSeparator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        String doubleString = value.getText().toString();
        // In a comma locale "3,5" becomes "3.5" before parsing.
        doubleString = doubleString.replace(decimalSeparator, ".");
        return SynconeCampo.objToDouble(doubleString);
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Prevenire ricorsione.
        if (fixingValue) {
            return;
        } else {
            fixingValue = true;
        }

        // Un meno non all'inizio viene tolto e inverte il segno.
        if (s.length() > 1 && s.toString().substring(1).contains("-")) {
            int index = s.toString().substring(1).indexOf("-");
            s.delete(index + 1, index + 2);
            if (s.toString().substring(0, 1).equals("-")) {
                s.delete(0, 1);
            } else {
                s.insert(0, "-");
            }
        }

        // Normalizza il separatore decimale.
        String decimalSeparator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        if (decimalSeparator.length() > 0) {
            // In a comma locale "1.5" becomes "1,5". With a '.' separator, a typed ',' becomes
            // '.'.
            String newValue = s.toString().replace(".", decimalSeparator).replace(",", decimalSeparator);
            s.replace(0, s.length(), newValue);

            // Tiene un solo separatore decimale.
            boolean decimalSeparatorFound = false;
            int index = 0;
            // The first separator is skipped by advancing past it, and each later one is deleted.
            // The index is not advanced after a delete, so the search resumes at the same spot;
            // "1,2,3" becomes "1,23".
            do {
                index = s.toString().indexOf(decimalSeparator, index);
                if (index != -1) {
                    if (!decimalSeparatorFound) {
                        decimalSeparatorFound = true;
                        index++;
                    } else {
                        s.delete(index, index + 1);
                    }
                }
            } while (index != -1);
        }

        // Allentare prevenzione ricorsione.
        fixingValue = false;
    }

}
