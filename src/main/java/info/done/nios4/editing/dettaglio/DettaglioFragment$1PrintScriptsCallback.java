/*
 * Gives each script a dataview global wired to the given fragment and its activity, and returns
 * false from the error hook, where DettaglioActivity's callbacks return true.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;

import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;

import java.lang.ref.WeakReference;

class DettaglioFragment$1PrintScriptsCallback extends ScriptUtils.ScriptsRunnerCallback {

    /**
     * Handed to DataView as is, while its activity is wrapped in a WeakReference.
     */
    final DettaglioFragment fragment;

    @Override
    public void onScriptInitialized(final Script script) {
        script.setGlobal("dataview", new ScriptLibrary.DataView(new WeakReference<>(this.fragment.getActivity()), this.fragment, script));
    }

    @Override
    public boolean onScriptErrorDismissWillContinue(final ContentValues agoraRecord, final String message, final String error) {
        return false;
    }

    DettaglioFragment$1PrintScriptsCallback(final DettaglioFragment fragment) {
        this.fragment = fragment;
    }
}
