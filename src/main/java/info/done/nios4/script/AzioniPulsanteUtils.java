/*
 * Runs a button's actions, given as a JSON array of objects with "type" and "param", strictly one
 * after another. executeAzioniPulsante copies the valid objects into a queue. If scripts are
 * locked but purchasable and some action names a script that exists, it opens the purchase screen
 * and runs nothing. executeAzioniPulsanteQueue removes the head action, performs it, then calls
 * itself for the rest. For a script action that next call comes only from the script's completion
 * callback, so later actions wait for the script, and a script error ends the chain. URL
 * substitution and the field-setting actions need the script host to be a DettaglioFragment.
 */
package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzioniPulsanteUtils {

    public static void executeAzioniPulsante(Context context, Activity activity, Syncone syncone, JSONArray azioniPulsante, ScriptLibrary.Program.Implementation script) {
        if (azioniPulsante != null) {
            Queue<JSONObject> azioniPulsanteQueue = new ArrayDeque<>();
            // The database is closed again below only when this call reported opening it. A
            // database that was already open stays open.
            boolean closeDatabase = syncone.openDatabase();
            for (int i = 0; i < azioniPulsante.length(); i++) {
                // Entries that are not JSON objects give null here and are dropped from the queue.
                JSONObject obj = azioniPulsante.optJSONObject(i);
                if (obj != null) {
                    azioniPulsanteQueue.add(obj);
                }
            }
            if (closeDatabase) {
                syncone.closeDatabase();
            }

            // Scripts are locked and at least one action runs an existing script
            boolean promptDownloadScripts = false;
            if (!ScriptUtils.areScriptsAvailable(syncone)) {
                for (JSONObject sp : azioniPulsanteQueue) {
                    // Type 2 is "run script", and param is the script's name, looked up in the
                    // so_scriptslua table. A name with no model does not trigger the prompt.
                    if (sp.optInt("type") == 2 && syncone.modelForTable("so_scriptslua", sp.optString("param")) != null) {
                        promptDownloadScripts = true;
                        break;
                    }
                }
            }
            // When scripts cannot be bought, the prompt is cancelled and the actions run even
            // though scripts are locked.
            promptDownloadScripts &= ScriptUtils.areScriptsPurchasable(syncone);
            if (promptDownloadScripts) {
                PurchaseUtils.startPurchaseUnlockActivity(activity);
            } else {
                executeAzioniPulsanteQueue(context, activity, syncone, azioniPulsanteQueue, script);
            }
        }
    }

    /**
     * Handles one action per call and recurses for the rest. The shared queue shrinks by one each
     * time, and the chain ends when it is empty.
     */
    private static void executeAzioniPulsanteQueue(Context context, Activity activity, Syncone syncone, Queue<JSONObject> azioniPulsanteQueue, ScriptLibrary.Program.Implementation script) {
        if (!azioniPulsanteQueue.isEmpty()) {
            // fragment is null for any other host. In that case URLs are used verbatim and types 3
            // and 4 change nothing.
            DettaglioFragment fragment = (script instanceof DettaglioFragment ? (DettaglioFragment)script : null);
            JSONObject sp = azioniPulsanteQueue.remove();
            switch (sp.optInt("type")) {
                case 1: // open url
                    String url = sp.optString("param", "");
                    if (fragment != null) {
                        // Variable references in the URL are replaced with values from the detail
                        // screen's current fields.
                        url = Operazionale.stringByReplacingVariableDescription(context, url, SynconeUtils.recordToContentValues(fragment.getFields()), null, null);
                    }
                    if (StringUtils.isNotBlank(url)) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {/* NOP */}
                    }
                    executeAzioniPulsanteQueue(context, activity, syncone, azioniPulsanteQueue, script);
                    break;
                case 2: // run script
                    ContentValues scriptsModel = syncone.modelForTable("so_scriptslua", sp.optString("param"));
                    if (scriptsModel != null) {
                        // The queue continues only from onScriptCompleted. On error the dialog is
                        // shown and the remaining actions are abandoned.
                        Script luaScript = ScriptUtils.buildScript(script, syncone, scriptsModel, new Script.SimpleListener() {
                            @Override
                            public void onScriptError(Script failedScript, String errorCode, String errorMessage) {
                                ScriptUtils.showScriptErrorDialog(activity, scriptsModel, errorCode, errorMessage, null);
                            }

                            @Override
                            public void onScriptCompleted(Script completedScript) {
                                executeAzioniPulsanteQueue(context, activity, syncone, azioniPulsanteQueue, script);
                            }
                        });
                        if (fragment != null) {
                            // Gives the script a "dataview" global for the detail screen. The
                            // activity is held weakly.
                            luaScript.setGlobal("dataview", new ScriptLibrary.DataView(new WeakReference<Activity>(activity), fragment, luaScript));
                        }
                        luaScript.start();
                    } else {
                        // A script name with no model is skipped, and the chain moves on.
                        executeAzioniPulsanteQueue(context, activity, syncone, azioniPulsanteQueue, script);
                    }
                    break;
                case 3: // set field from text
                case 4: // set field from expression
                    if (fragment != null) {
                        // Splits at the first "=" only, so "a = b = c" gives "a " and " b = c". A
                        // param without "=" gives one part and is ignored.
                        String[] assegnamento = StringUtils.splitByWholeSeparator(sp.optString("param"), "=", 2);
                        if (assegnamento.length == 2) {
                            String espressione = assegnamento[1].trim();
                            String campo = Operazionale.nomeCampoInChiaveEspressione(assegnamento[0].trim());
                            SynconeCampo campoSrc = fragment.getFieldsByName().get(campo);
                            if (campoSrc != null) {
                                // Type 3 stores the right-hand side as text, with variables
                                // replaced by the record's values.
                                if (sp.optInt("type") == 3) {
                                    campoSrc.setObj(Operazionale.stringByReplacingVariableDescription(context, espressione, SynconeUtils.recordToContentValues(fragment.getFields()), null, null));
                                }
                                if (sp.optInt("type") == 4) {
                                    Operazionale operazionale = Operazionale.build(espressione, null, fragment);
                                    // Type 4 evaluates the expression against the fragment.
                                    // Numeric fields receive the computed result, and other fields
                                    // receive the resolved expression text.
                                    campoSrc.setObj(SynconeCampo.isNumber(campoSrc.getTipoCampo()) ? operazionale.computeResult() : operazionale.resolvedExpression());
                                }
                            }
                        }
                    }
                    executeAzioniPulsanteQueue(context, activity, syncone, azioniPulsanteQueue, script);
                    break;
                case 5: // new record in table
                    String tabella = sp.optString("param", "");
                    if (StringUtils.isNotBlank(tabella)) {
                        // No recursive call follows this branch, so actions queued after a "new
                        // record" action do not run.
                        DettaglioActivity.startActivityForNew(context, tabella, null, null);
                    }
                    break;
                default:
                    // Unknown types are skipped, and the chain continues.
                    executeAzioniPulsanteQueue(context, activity, syncone, azioniPulsanteQueue, script);
            }
        }
    }

}
