/*
 * Finds, builds and runs the app's Lua scripts for a table and script-type code, and reports their
 * errors in dialogs. getScripts checks availability, then queries so_scriptslua for enabled rows.
 * buildScript decodes each row's body, binds the script library globals and adds a listener that
 * opens the database and locks orientation for the run. runScripts chains the built scripts
 * through a queue so each one starts only after the previous one completes, or after its error
 * dialog is dismissed and the callback agrees to continue. areScriptsAvailable and
 * areScriptsPurchasable decide from the database kind and purchase state whether scripts run or
 * can be bought.
 */
package info.done.nios4.script;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.syncone.Syncone;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaString;

import timber.log.Timber;

public final class ScriptUtils {

    /**
     * Name of the Lua global that holds the error table, and the two keys set on it; buildScript
     * presets them when a script has no code.
     */
    public static final String SCRIPT_ERROR_KEY = "errorn";
    public static final String SCRIPT_ERROR_CODE_KEY = "errorcode";
    public static final String SCRIPT_ERROR_MESSAGE_KEY = "errormessage";
    public static final String SCRIPT_ERROR_CODE_NONE = "E000";
    public static final String SCRIPT_ERROR_CODE_GENERIC = "E406";

    /**
     * Script-type codes: getScriptsIgnoringAvailability compares its scriptType argument with the
     * scripttype column, so each value here selects one kind of script row.
     */
    public static final int TIPO_NESSUNO = 0;
    public static final int TIPO_NUOVA_SCHEDA = 1;
    public static final int TIPO_APRI_SCHEDA = 2;
    public static final int TIPO_PRE_SALVATAGGIO_SCHEDA = 3;
    public static final int TIPO_POST_SALVATAGGIO_SCHEDA = 4;
    public static final int TIPO_PRE_CESTINO_SCHEDA = 5;
    public static final int TIPO_POST_CESTINO_SCHEDA = 6;
    public static final int TIPO_RIPRISTINO_SCHEDA = 7;
    public static final int TIPO_PRE_ELIMINAZIONE_SCHEDA = 8;
    public static final int TIPO_POST_ELIMINAZIONE_SCHEDA = 9;
    public static final int TIPO_PRE_STAMPA_SCHEDA = 10;
    public static final int TIPO_POST_STAMPA_SCHEDA = 11;
    public static final int TIPO_AZIONE_SCHEDA = 12;
    public static final int TIPO_CHIUDI_SCHEDA = 13;
    public static final int TIPO_VALORE_IN_MODIFICA_SCHEDA = 14;
    public static final int TIPO_VALORE_CAMBIATO_SCHEDA = 15;
    public static final int TIPO_AGGIUNTA_RIGA_TABELLA = 16;
    public static final int TIPO_PRE_SALVATAGGIO_RIGA_TABELLA = 17;
    public static final int TIPO_POST_SALVATAGGIO_RIGA_TABELLA = 18;
    public static final int TIPO_PRE_CESTINO_RIGA_TABELLA = 19;
    public static final int TIPO_POST_CESTINO_RIGA_TABELLA = 20;
    public static final int TIPO_RIPRISTINO_RIGA_TABELLA = 21;
    public static final int TIPO_PRE_ELIMINAZIONE_RIGA_TABELLA = 22;
    public static final int TIPO_POST_ELIMINAZIONE_RIGA_TABELLA = 23;
    public static final int TIPO_AZIONE_RIGA_TABELLA = 24;
    public static final int TIPO_VALORE_CAMBIATO_RIGA_TABELLA = 25;
    public static final int TIPO_APERTURA_DATA_BASE = 26;
    public static final int TIPO_APERTURA_PROGRAMMA = 27;
    public static final int TIPO_CHIUSURA_PROGRAMMA = 28;
    public static final int TIPO_AZIONE_PROGRAMMA = 29;
    public static final int TIPO_PRE_ARCHIVIAZIONE_SCHEDA = 30;
    public static final int TIPO_POST_ARCHIVIAZIONE_SCHEDA = 31;
    public static final int TIPO_PRE_ARCHIVIAZIONE_RIGA = 32;
    public static final int TIPO_POST_ARCHIVIAZIONE_RIGA = 33;
    public static final int TIPO_RICEZIONE_NUOVI_DATI_SYNC = 34;
    public static final int TIPO_RICEZIONE_AGGIORNAMENTI_DATI_SYNC = 35;
    public static final int TIPO_INIZIO_SINCRONIZZAZIONE = 36;
    public static final int TIPO_FINE_SINCRONIZZAZIONE = 37;
    public static final int TIPO_RICEZIONE_ELIMINAZIONE_DATI_SYNC = 38;
    public static final int TIPO_ACQUISIZIONE_CONTATORE_SCHEDA = 39;
    public static final int TIPO_ACQUISIZIONE_CONTATORE_RIGA = 40;
    public static final int TIPO_AZIONE_STAMPA_SCHEDA = 41;

    public static Script buildScript(final ScriptLibrary.Program.Implementation implementation, final Syncone syncone,
            ContentValues script) {
        return buildScript(implementation, syncone, script, null);
    }

    public static Script buildScript(final ScriptLibrary.Program.Implementation implementation, final Syncone syncone,
            ContentValues script, Script.Listener listener) {
        // A null row or a blank gguid becomes "", so the gguidscript global and the log lines
        // always get a non-null string.
        final String scriptGGUID = StringUtils.defaultIfBlank(
                script != null ? script.getAsString("gguid") : null, "");
        final String scriptName = getScriptName(script);
        final String scriptCode = getScriptCode(script);
        return buildScript(implementation, syncone, scriptGGUID, scriptName, scriptCode, listener);
    }

    public static Script buildScript(final ScriptLibrary.Program.Implementation implementation, final Syncone syncone,
            final String scriptGGUID, final String scriptName, final String scriptCode,
            Script.Listener listener) {
        // A null code still yields a runnable Script over an empty string; the error globals set
        // further down carry the failure instead.
        Script script = new Script(scriptCode != null ? scriptCode : "");

        if (listener != null) {
            script.addListener(listener);
        }
        script.addListener(new Script.SimpleListener() {

            // Set when the run starts and read when it ends, so the database is closed only if
            // openDatabase returned true at start; a database that was already open is left as it
            // was.
            public boolean needCloseDatabase = false;

            @Override
            public void onScriptStarted(Script script) {
                ActivityUtils.lockCurrentOrientation(implementation.getActivity());
                needCloseDatabase = syncone.openDatabase();
                Timber.d("%s (%s) - Started", StringUtils.defaultIfBlank(scriptName, "(no name)"), scriptGGUID);
            }

            @Override
            public void onScriptError(Script script, String errorCode, String errorMessage) {
                if (needCloseDatabase) {
                    syncone.closeDatabase();
                }
                ActivityUtils.unlockOrientation(implementation.getActivity());
                Timber.e("%s (%s) - %s - %s", StringUtils.defaultIfBlank(scriptName, "(no name)"), scriptGGUID, errorCode, errorMessage);
            }

            @Override
            public void onScriptCompleted(Script script) {
                if (needCloseDatabase) {
                    syncone.closeDatabase();
                }
                ActivityUtils.unlockOrientation(implementation.getActivity());
                Timber.d("%s - Completed", scriptName);
                // A sync is requested only after a normal completion and after the database has
                // been closed; an errored run never triggers it.
                if (script.hasForceSync()) {
                    syncone.sync();
                }
            }
        });

        script.setGlobal("gguidscript", LuaString.valueOf(scriptGGUID));
        script.setGlobal("output", new ScriptLibrary.Output());
        script.setGlobal("utility", new ScriptLibrary.Utility());
        // The library objects hold the implementation only through a WeakReference, while syncone
        // and the script itself are passed directly.
        script.setGlobal("database", new ScriptLibrary.Database(new WeakReference<>(implementation), syncone, script));
        script.setGlobal("program", new ScriptLibrary.Program(new WeakReference<>(implementation), syncone, script));
        script.setGlobal(SCRIPT_ERROR_KEY, new ScriptLibrary.Errorn());

        // Marks a script whose code could not be read: the error table gets the generic code and
        // the not-found message. A body that decodes but has no BODY key gives "" instead of null,
        // so it runs as an empty script without this preset.
        if (scriptCode == null) {
            script.getGlobals().get(SCRIPT_ERROR_KEY).set(
                    SCRIPT_ERROR_CODE_KEY, SCRIPT_ERROR_CODE_GENERIC);
            script.getGlobals().get(SCRIPT_ERROR_KEY).set(
                    SCRIPT_ERROR_MESSAGE_KEY, implementation.getActivity().getString(R.string.SCRIPT_ERROR_CODE_NOT_FOUND));
        }

        return script;
    }

    public static String getScriptName(ContentValues script) {
        if (script == null) return "N/A";
        return StringUtils.defaultIfBlank(script.getAsString("scriptname"), "N/A");
    }

    /**
     * Returns null when there is no row, the body is blank or the decrypted text is not valid
     * JSON, and "" when the JSON lacks BODY or it is null; buildScript treats these two results
     * differently.
     */
    public static String getScriptCode(ContentValues script) {
        if (script == null) return null;
        final String scriptEncryptedBody = script.getAsString("scriptbody");
        if (StringUtils.isBlank(scriptEncryptedBody)) {
            return null;
        }
        try {
            JSONObject jsonBody = new JSONObject(
                    Syncone.decrypt(scriptEncryptedBody));
            if (!jsonBody.has("BODY")
                    || jsonBody.isNull("BODY")) {
                return "";
            }
            return jsonBody.getString("BODY");
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<ContentValues> getScripts(final Syncone syncone, String tableName,
            int scriptType) {
        // When scripts are not available the caller gets an empty list, so runScripts falls
        // straight through to onScriptsCompleted.
        if (!areScriptsAvailable(syncone)) {
            return new ArrayList<>();
        }
        return getScriptsIgnoringAvailability(syncone, tableName, scriptType);
    }

    public static List<ContentValues> getScriptsIgnoringAvailability(final Syncone syncone,
            String tableName, int scriptType) {
        final boolean needCloseDatabase = syncone.openDatabase();
        final Resources resources = syncone.getContext().getResources();
        // The system table name is "**" plus the uppercased config_system resource; a blank name,
        // "**NIOS4" or this name all count as the system table.
        final String systemTableName = "**" + resources.getString(R.string.config_system).toUpperCase();
        final boolean tableIsSystem;
        if (StringUtils.isBlank(tableName) || tableName.equals("**NIOS4")
                || tableName.equals(systemTableName)) {
            tableIsSystem = true;
        } else {
            tableIsSystem = false;
        }
        // The query keeps rows not marked deleted, whose scriptenable shares at least one bit with
        // the user's categories and whose scriptclient has bit 4 set. For example, categories 6
        // keeps scriptenable 2 (2 & 6 = 2) but drops scriptenable 1 (1 & 6 = 0).
        final Long categories = syncone.getUserInfo().getAsLong("categories");
        // The two LIKE parameters let one query serve both cases: for the system table they are
        // the system name and "**NIOS4", so scripts stored under either name match; for any other
        // table both are the table name.
        List<ContentValues> scripts = syncone.modelForTable(
                "so_scriptslua", null, "ind", true,
                String.format(Locale.US, " (tablename LIKE ? OR tablename LIKE ?)" +
                                " AND scripttype = ? AND eli = 0 AND (scriptenable & %d != 0) AND (scriptclient & 4 != 0)",
                        categories),
                new String[]{tableIsSystem ? systemTableName : tableName,
                        tableIsSystem ? "**NIOS4" : tableName,
                        String.valueOf(scriptType)});
        // The database is closed only if this method opened it, so a caller that already had it
        // open keeps it open.
        if (needCloseDatabase) {
            syncone.closeDatabase();
        }
        return scripts;
    }

    public static void runScripts(final ScriptLibrary.Program.Implementation implementation,
            final Syncone syncone, String tableName, int scriptType,
            final ScriptsRunnerCallback callback) {
        List<ContentValues> scripts = getScripts(syncone, tableName, scriptType);
        runScripts(implementation, syncone, scripts, callback);
    }

    public static void runScripts(final ScriptLibrary.Program.Implementation implementation,
            final Syncone syncone,
            List<ContentValues> scripts,
            final ScriptsRunnerCallback callback) {
        // Every script is built and reported through onScriptInitialized before the first one
        // starts, so the callback sees all of them up front.
        final Queue<Script> scriptsQueue = new ArrayDeque<>();
        for (final ContentValues script : scripts) {
            Script scriptObj = buildScript(implementation, syncone, script,
                    new Script.SimpleListener() {
                        @Override
                        public void onScriptError(final Script scriptObj, final String errorCode, final String errorMessage) {
                            showScriptErrorDialog(implementation.getActivity(), script, errorCode, errorMessage, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    boolean continueScript = callback.onScriptErrorDismissWillContinue(
                                            script, errorCode, errorMessage);
                                    if (continueScript) {
                                        onScriptCompleted(scriptObj);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onScriptCompleted(Script scriptObj) {
                            // Each completion pulls the next script off the queue. For scripts A,
                            // B and C: A starts, its completion starts B, B's starts C, and C's
                            // completion finds the queue empty and calls onScriptsCompleted.
                            if (scriptsQueue.isEmpty()) {
                                callback.onScriptsCompleted();
                            } else {
                                scriptsQueue.remove().start();
                            }
                        }
                    });
            callback.onScriptInitialized(scriptObj);
            scriptsQueue.add(scriptObj);
        }
        // With an empty list the callback's onScriptsCompleted runs at once, with no script
        // started.
        if (scriptsQueue.isEmpty()) {
            callback.onScriptsCompleted();
        } else {
            scriptsQueue.remove().start();
        }
    }

    public static void showScriptErrorDialog(Context context,
            ContentValues script,
            String errorCode,
            String errorMessage,
            final DialogInterface.OnDismissListener dismissListener) {
        showScriptErrorDialog(context, getScriptName(script), errorCode, errorMessage, dismissListener);
    }

    public static void showScriptErrorDialog(Context context,
            String scriptName,
            String errorCode,
            String errorMessage,
            final DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.SCRIPT_ERROR_s_s_s,
                scriptName, errorCode, errorMessage));
        // Both the button and a cancel, such as back or an outside tap, forward to
        // dismissListener, so callers get exactly one notification whichever way the dialog
        // closes; a null listener just closes the dialog.
        builder.setPositiveButton(R.string.DISMISS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
        builder.show();
    }

    /**
     * Non-local databases always allow scripts; a local one allows them only after PurchaseUnlock
     * reports a purchase.
     */
    public static boolean areScriptsAvailable(Syncone syncone) {
        if (!syncone.getDatabase().local) {
            // Scripts are always available on non-local databases
            return true;
        }
        if (PurchaseUnlock.isPurchased(syncone.getContext())) {
            // Scripts have been unlocked by a purchase
            return true;
        }
        return false;
    }

    /**
     * True only when scripts are currently unavailable, Play Billing is available in the country,
     * the unlock is enabled and it has not yet been bought.
     */
    public static boolean areScriptsPurchasable(Syncone syncone) {
        Context context = syncone.getContext();
        return !areScriptsAvailable(syncone)
                && PurchaseUtils.isPlayBillingAvailableInCountry()
                && PurchaseUnlock.isEnabled(context)
                && !PurchaseUnlock.isPurchased(context);
    }

    /**
     * Listener that shows the standard error dialog for one script row. It holds the Context
     * weakly: if the context has already been collected, no dialog appears and dismissListener is
     * not called.
     */
    public static class ErrorDialogListener extends Script.SimpleListener {

        private final WeakReference<Context> contextRef;
        private final ContentValues script;
        private final DialogInterface.OnDismissListener dismissListener;

        public ErrorDialogListener(Context context, ContentValues script) {
            this(context, script, null);
        }

        public ErrorDialogListener(Context context, ContentValues script, DialogInterface.OnDismissListener dismissListener) {
            this.contextRef = new WeakReference<>(context);
            this.script = script;
            this.dismissListener = dismissListener;
        }

        @Override
        public void onScriptError(Script script, String errorCode, String errorMessage) {
            Context context = contextRef.get();
            if (context != null) {
                showScriptErrorDialog(context, this.script, errorCode, errorMessage, dismissListener);
            }
        }
    }

    /**
     * Callback for the queued run: notified as each script is built, asked after every error
     * dialog whether to continue, and told when the queue is exhausted.
     */
    public abstract static class ScriptsRunnerCallback {

        public void onScriptInitialized(Script script) {
        }

        public abstract boolean onScriptErrorDismissWillContinue(
                ContentValues script,
                String errorCode,
                String errorMessage);

        public void onScriptsCompleted() {
        }

    }
}
