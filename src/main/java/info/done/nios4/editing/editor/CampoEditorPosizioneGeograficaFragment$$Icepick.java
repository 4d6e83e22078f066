/*
 * Saves the fragment's latitude and longitude into a Bundle and reads them back, under keys the
 * helper builds from the class-name prefix plus the field name. A null Bundle on restore leaves
 * both fields as they are.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CampoEditorPosizioneGeograficaFragment$$Icepick<T extends CampoEditorPosizioneGeograficaFragment> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    private static final Injector.Helper H = new Injector.Helper("info.done.nios4.editing.editor.CampoEditorPosizioneGeograficaFragment$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.valueLat = H.getDouble(state, "valueLat");
        target.valueLng = H.getDouble(state, "valueLng");
        // The fragment's own fields are restored before the parent injector runs, while save runs
        // the parent first.
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putDouble(state, "valueLat", target.valueLat);
        H.putDouble(state, "valueLng", target.valueLng);
    }
}
