/*
 * Keeps the counters of a non-local database in step with the server. Each of the three cloud
 * calls shows a progress dialog between request start and completion. Each returns without any
 * callback when the database is local. The increment call posts a gguid-to-increment map and hands
 * the returned values to its callback without touching local rows. The load and save calls instead
 * pass the server's counter list to syncContatori, which deletes local so_counters rows missing
 * from the list and updates the rest before the success callback runs. checkValoreNonDuplicabile
 * is a separate local query testing that a field value is unique, optionally within a year.
 */
package info.done.nios4.editing;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;

import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.Request;

import info.done.nios4.master.Database;
import info.done.nios4.utils.network.NetworkUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContatoriUtils {

    /**
     * Callback per loadContatoriFromCloud
     */
    public interface CloudLoadCallback {
        public void OnContatoriCloudLoaded();
        public void OnContatoriCloudError(String httpStatusCode, String errorMessage);
    }

    /**
     * Callback per saveContatoriInCloud
     */
    public interface CloudSaveCallback {
        public void OnContatoriCloudSaved();
        public void OnContatoriCloudError(String httpStatusCode, String errorMessage);
    }

    /**
     * Incrementa dei contatori sul server e ottiene i nuovi valori.<br/>
     * Se non c'è connessione viene chiamato OnContatoriCloudNoNetwork.
     * @param incrementiPerGguidContatore chiavi = gguid dei contatori, valori = incrementi
     */
    static public void incrementContatoriFromCloud(final Context context, final Database database, final Map<String, Long> incrementiPerGguidContatore, final CloudIncrementCallback callback) {
        // Only this call checks connectivity. Without a network, OnContatoriCloudNoNetwork is the
        // sole callback and no request is sent.
        if (!database.local) {
            if (!NetworkUtils.isConnected(context)) {
                callback.OnContatoriCloudNoNetwork();
            } else {
                JSONObject jsonObject = new JSONObject();
                for (String k : incrementiPerGguidContatore.keySet()) {
                    try {
                        // The body is a single object mapping each counter gguid to its increment,
                        // for example {"g1": 1, "g2": 3}.
                        jsonObject.put(k, incrementiPerGguidContatore.get(k));
                    } catch (JSONException e) {
                        // no js exc
                    }
                }
                new Request.JSON().addEventListener(new RequestListenerWithProgressOverlay(context) {
                    @Override
                    public void onSuccess(String url, JSONObject O) {
                        // manage success
                        if (O.optString("result").equals("OK")) {
                            try {
                                // getJSONObject and getLong throw when "counters" or its "tid" is
                                // missing, which reaches the catch below as error "500".
                                JSONObject jsonCountersWrapper = O.getJSONObject("counters");
                                Map<String, Long[]> valoriPerGguidContatore = new HashMap<>();
                                Map<String, String> campiSegretiPerGguidContatore = new HashMap<>();
                                long timeline = jsonCountersWrapper.getLong("tid");
                                Iterator<String> iter = jsonCountersWrapper.keys();
                                while (iter.hasNext()) {
                                    String chiave = iter.next();
                                    // Reply entries for gguids that were not requested are
                                    // ignored, as are entries lacking a countervalues array.
                                    if (incrementiPerGguidContatore.containsKey(chiave)) {
                                        JSONObject jsonCounterCorrente = jsonCountersWrapper.optJSONObject(chiave);
                                        if (jsonCounterCorrente != null) {
                                            JSONArray jsonCounterCorrenteCountervalues = jsonCounterCorrente.optJSONArray("countervalues");
                                            if (jsonCounterCorrenteCountervalues != null) {
                                                Long[] counters = new Long[jsonCounterCorrenteCountervalues.length()];
                                                for (int i = 0; i < jsonCounterCorrenteCountervalues.length(); i++)
                                                    counters[i] = jsonCounterCorrenteCountervalues.optLong(i, 0);
                                                valoriPerGguidContatore.put(chiave, counters);
                                                String counterMask = jsonCounterCorrente.optString("countermask", "");
                                                campiSegretiPerGguidContatore.put(chiave, counterMask);
                                            }
                                        }
                                    }
                                }
                                // A requested counter absent from the reply is missing from both
                                // maps rather than present with a default.
                                callback.OnContatoriCloudIncremented(valoriPerGguidContatore, campiSegretiPerGguidContatore, timeline);
                            } catch (JSONException e) {
                                callback.OnContatoriCloudError("500", e.getMessage());
                            }
                        } else {
                            // manage supplied error message from back-end
                            String errorCode = String.valueOf(O.optInt("error", 500));
                            String serverMessage = O.optString("message");
                            callback.OnContatoriCloudError(errorCode, serverMessage);
                        }
                    }

                    @Override
                    public void onError(String url, String httpStatusCode, String errorMessage) {
                        // manage error
                        callback.OnContatoriCloudError(httpStatusCode, errorMessage);
                    }
                }).setRequestBody(jsonObject).send(database.syncone(context).prepareURL("counter_increment_multi").build().toString());
            }
        }
    }

    /**
     * Ottiene i dati dei contatori memorizzati sul server e li aggiorna localmente
     */
    static public void loadContatoriFromCloud(final Context c, final Database db, final CloudLoadCallback callback) {
        // Unlike the increment call, no connectivity check is made here, so an offline attempt
        // reports through onError.
        if (!db.local) {

            new Request.JSON().addEventListener(new RequestListenerWithProgressOverlay(c) {
                @Override
                public void onSuccess(String url, JSONObject O) {
                    // manage success
                    if (O.optString("result").equals("OK")) {
                        // A reply without a "counters" array reaches syncContatori as null, which
                        // is treated as an empty list, so every local counter is deleted.
                        JSONArray jsonCounters = O.optJSONArray("counters");
                        syncContatori(c, db, jsonCounters);
                        callback.OnContatoriCloudLoaded();
                    } else {
                        // manage supplied error message from back-end
                        String errorCode = String.valueOf(O.optInt("error", 500));
                        String serverMessage = O.optString("message");
                        callback.OnContatoriCloudError(errorCode, serverMessage);
                    }
                }

                @Override
                public void onError(String url, String httpStatusCode, String errorMessage) {
                    // manage error
                    callback.OnContatoriCloudError(httpStatusCode, errorMessage);
                }
            }).send(db.syncone(c).prepareURL("counters_get").build().toString());
        }
    }

    /**
     * Memorizza sul server i dati dei contatori forniti e li aggiorna localmente
     */
    static public void saveContatoriInCloud(final Context c, final Database db, final List<ContentValues> contatoriContentValues, final CloudSaveCallback callback) {
        if (!db.local) {
            // Each row becomes an object with gguid, tid, countervalue, countermask and
            // counterlabel. The local column tidserver is sent as tid, the same name syncContatori
            // reads back.
            JSONArray jsonArray = new JSONArray();
            for (ContentValues contatoreContentValues : contatoriContentValues) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("gguid", contatoreContentValues.getAsString("gguid"));
                    jsonObject.put("tid", contatoreContentValues.getAsLong("tidserver"));
                    jsonObject.put("countervalue", contatoreContentValues.getAsLong("countervalue"));
                    jsonObject.put("countermask", contatoreContentValues.getAsString("countermask"));
                    jsonObject.put("counterlabel", contatoreContentValues.getAsString("counterlabel"));
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    /* no json exc */
                }
            }

            new Request.JSON().addEventListener(new RequestListenerWithProgressOverlay(c) {
                @Override
                public void onSuccess(String url, JSONObject O) {
                    // manage success
                    if (O.optString("result").equals("OK")) {
                        JSONArray jsonCounters = O.optJSONArray("counters");
                        syncContatori(c, db, jsonCounters);
                        callback.OnContatoriCloudSaved();
                    } else {
                        // manage supplied error message from back-end
                        String errorCode = String.valueOf(O.optInt("error", 500));
                        String serverMessage = O.optString("message");
                        callback.OnContatoriCloudError(errorCode, serverMessage);
                    }
                }

                @Override
                public void onError(String url, String httpStatusCode, String errorMessage) {
                    // manage error
                    callback.OnContatoriCloudError(httpStatusCode, errorMessage);
                }
            }).setRequestBody(jsonArray.toString()).send(db.syncone(c).prepareURL("counters_set").build().toString());
        }
    }

    /**
     * Rebuilds server counters as ContentValues using defaults for absent fields: empty strings,
     * and 0 for tid and value. It deletes local rows whose gguid is not in that list, then passes
     * the whole list to updateRecords. The cost of matching is local rows times server rows.
     */
    static private void syncContatori(Context c, Database db, JSONArray jsonCountersArray) {
        // Aggiorna i dati contatori locali con quelli ricevuti dal server
        Syncone synconeDatabase = db.syncone(c);
        // The returned flag decides the close at the end, so the database is closed only when
        // openDatabase reports that it was opened here.
        boolean databaseOpenedInSyncUtility = synconeDatabase.openDatabase();

        // Converte i contatori ricevuti dal server in ContentValues
        List<ContentValues> contatoriDalServer = new ArrayList<>();
        if (jsonCountersArray != null) {
            for (int i=0; i<jsonCountersArray.length(); i++) {
                JSONObject jsonCounter = jsonCountersArray.optJSONObject(i);
                if (jsonCounter != null) {
                    ContentValues counterContentValues = new ContentValues();
                    counterContentValues.put("gguid", jsonCounter.optString("gguid", ""));
                    counterContentValues.put("tidserver", jsonCounter.optLong("tid", 0));
                    counterContentValues.put("countervalue", jsonCounter.optLong("countervalue", 0));
                    counterContentValues.put("countermask", jsonCounter.optString("countermask", ""));
                    counterContentValues.put("counterlabel", jsonCounter.optString("counterlabel", ""));
                    contatoriDalServer.add(counterContentValues);
                }
            }
        }

        // Contatori locali non più presenti sul server
        List<ContentValues> contatoriDaCancellare = new ArrayList<>();
        List<ContentValues> contatoriLocali = synconeDatabase.modelForTable("so_counters", null, null, null, null);
        for (ContentValues cnrloc : contatoriLocali) {
            boolean found = false;
            for (ContentValues cnrdsnt : contatoriDalServer) {
                if (cnrloc.getAsString("gguid").equals(cnrdsnt.getAsString("gguid"))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                contatoriDaCancellare.add(cnrloc);
            }
        }
        // Deletions run before the update, and both use the same database handle.
        synconeDatabase.killRecords("so_counters", contatoriDaCancellare);
        synconeDatabase.updateRecords("so_counters", contatoriDalServer);

        if (databaseOpenedInSyncUtility) {
            synconeDatabase.closeDatabase();
        }
    }

    /**
     * Callback per incrementContatoriFromCloud
     */
    public interface CloudIncrementCallback {
        public void OnContatoriCloudIncremented(Map<String, Long[]> contatoriPerGguid, Map<String, String> maschereGguidContatore, long tid);
        public void OnContatoriCloudNoNetwork();
        public void OnContatoriCloudError(String httpStatusCode, String errorMessage);
    }

    /**
     * Controlla che il valore di un campo non sia già presente in altri record della tabella.
     * @param synconeDatabase database
     * @param excludeGguid gguid del record da escludere dal controllo
     * @param campoPrincipale campo di cui controllare il valore
     * @param campoAnnoAlternativo campo data opzionale: se valorizzato, i record con anno diverso non sono considerati duplicati
     * @return true se il valore è unico, altrimenti false
     */
    public static boolean checkValoreNonDuplicabile(Syncone synconeDatabase, String excludeGguid, SynconeCampo campoPrincipale, SynconeCampo campoAnnoAlternativo) {

        // The date field is read back only when a year rule applies.
        String[] selectFields = campoAnnoAlternativo == null ? new String[] { campoPrincipale.getNomeCampo() } :
                                                               new String[] { campoPrincipale.getNomeCampo(), campoAnnoAlternativo.getNomeCampo() };
        // The field name is inlined in backticks while the compared value is bound. Rows with a
        // non-zero eli and the excluded record are not considered.
        String selection = "gguid != ? AND `" + campoPrincipale.getNomeCampo() + "` = ? AND eli = 0";
        // campoPrincipale must hold a non-null value, since its toString is taken for the query
        // argument.
        String[] selectionArgs = new String[] { excludeGguid, campoPrincipale.getObj().toString() };

        for (ContentValues recordCp : synconeDatabase.modelForTable(campoPrincipale.getNomeTabella(), selectFields, null, selection, selectionArgs)) {

            // Without a date field, the first matching row is enough to report a duplicate.
            if (campoAnnoAlternativo == null) {
                // Senza campo anno, qualsiasi record con lo stesso valore è un duplicato
                return false;

            } else {
                // Duplicato se una delle due date manca o se l'anno coincide
                long otherCpAnnoAlternativo = SynconeCampo.objToLong(recordCp.getAsLong(campoAnnoAlternativo.getNomeCampo()));
                long thisCpAnnoAlternativo = SynconeCampo.objToLong(campoAnnoAlternativo.getObj());
                // A zero date counts as missing and makes the match a duplicate. For example, this
                // record in year A against a match in year B leaves the loop going, while a match
                // in year A returns false.
                if (otherCpAnnoAlternativo == 0 || thisCpAnnoAlternativo == 0 ||
                        SynconeUtils.getDateFromTid(otherCpAnnoAlternativo).getYear() == SynconeUtils.getDateFromTid(thisCpAnnoAlternativo).getYear()) {
                    return false;
                }
            }
        }

        // Nessun duplicato trovato
        return true;
    }

    /**
     * Ties the progress overlay to the request lifecycle: shown when the request starts and
     * dismissed when it completes.
     */
    private static abstract class RequestListenerWithProgressOverlay extends Request.EventListener<JSONObject> {

        private Context context;
        private ProgressDialog progressDialog;

        public RequestListenerWithProgressOverlay(Context c) {
            context = c;
        }

        @Override
        public void onRequest(String url) {
            progressDialog = ProgressOverlay.show(context);
        }

        @Override
        public void onComplete(String url) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException exc) {}
        }
    }

}
