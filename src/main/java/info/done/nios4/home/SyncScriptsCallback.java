/*
 * Script-run callback that holds the sync activity and answers true for every script error.
 */
package info.done.nios4.home;

import android.content.ContentValues;

import info.done.nios4.script.ScriptUtils;

class SyncScriptsCallback extends ScriptUtils.ScriptsRunnerCallback {

	final BaseSyncActivity activity;

	SyncScriptsCallback(final BaseSyncActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onScriptErrorDismissWillContinue(final ContentValues script, final String microscript, final String errorMessage) {
		return true;
	}
}
