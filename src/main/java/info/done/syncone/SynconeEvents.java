package info.done.syncone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import info.done.nios4.R;
import info.done.nios4.master.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Classe di supporto contenente le classi utilizzate per notificare risultati
 * e stati di avanzamento, utilizzando l'EventBus.
 */

public class SynconeEvents {

    // region Avvio sincronizzazione

    /**
     * Richiede l'avvio del processo di sincronizzazione
     */
    public static class Start {

        private boolean silent;

        public Start() {
            this(false);
        }

        public Start(boolean silent) {
            this.silent = silent;
        }

        public boolean isSilent() {
            return this.silent;
        }
    }

    /**
     * Segnala il completamento del processo di sincronizzazione
     */
    public static class Complete {

    }

    // endregion

    // region Esito sincronizzazione

    /**
     * Segnala che la sincronizzazione è andata a buonfine
     */
    public static class Success {

        private final Database database;

        /**
         * These lists are returned as is, so callers read and change the same instances the event
         * holds.
         */
        protected List<Pair<String, String>> dataInsert = new ArrayList<>();
        protected List<Pair<String, String>> dataUpdate = new ArrayList<>();
        protected List<Pair<String, String>> dataDelete = new ArrayList<>();

        public Success(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }

        public List<Pair<String, String>> getDataInsert() {
            return dataInsert;
        }

        public List<Pair<String, String>> getDataUpdate() {
            return dataUpdate;
        }

        public List<Pair<String, String>> getDataDelete() {
            return dataDelete;
        }
    }

    /**
     * Segnala gli errori riscontrati durante la sincronizzazione.
     *
     * Gli errori possono essere segnalati dal server, tramite un codice di errore,
     * oppure avvenire in locale, tramite un'eccezione.
     */
    public static class Error {

        private final int error_code;
        private final Exception exception;

        public Error(int error_code) {
            this(error_code, null);
        }

        public Error(Exception e) {
            // A local error always carries code 0. isServerError depends only on the exception
            // being null, so Error((Exception) null) counts as a server error with code 0.
            this(0, e);
        }

        private Error(int error_code, Exception exception) {
            this.error_code = error_code;
            this.exception = exception;
        }

        public boolean isServerError() {
            return exception == null;
        }

        public boolean isLocalError() {
            return !isServerError();
        }

        public int getErrorCode() {
            return error_code;
        }

        public Exception getException() {
            return exception;
        }

        public String getErrorMessage(Context context) {

            // Server codes other than 401, 413 and 420 fall through to the generic message below.
            if (isServerError()) {
                switch (getErrorCode()) {
                    case 401:
                        return context.getString(R.string.INVALID_CREDENTIALS);
                    case 413:
                        return context.getString(R.string.LIMITE_TABELLE_SYNC_ERROR);
                    case 420:
                        return context.getString(R.string.DB_SCADUTO_SYNC_ERROR);
                }
            }
            else {

                if (getException() instanceof SynconeException.Localized) {
                    return context.getString(((SynconeException.Localized)getException()).getLocalizedMessageResource());
                }
                else if (getException() instanceof IOException) {
                    // For I/O failures the message depends on connectivity. An active or
                    // connecting network gives the "unable to connect" text. No network, or no
                    // ConnectivityManager, gives the "not connected" text.
                    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
                    return context.getString(
                        (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                            ? R.string.ERR_UNABLE_TO_CONNECT
                            : R.string.ERR_NOT_CONNECTED);
                }
            }

            return context.getString(R.string.GENERIC_ERROR_MSG);
        }
    }

    /**
     * Classe di supporto per segnalare lo stato di avanzamento della sincronizzazione.
     */
    public static class Progress {

        /**
         * Rappresenta le fasi del processo di sincronizzazione.
         */
        public enum Step {

            /**
             * Richiesta costruita
             */
            REQUEST_BUILT,
            /**
             * Richiesta inviata al server
             */
            REQUEST_SENT,
            /**
             * Ricezione della risposta
             */
            REQUEST_RECEIVING,
            /**
             * Sincronizzazione tabelle
             */
            SYNC_TABLES,
            /**
             * Sincronizzazione campi
             */
            SYNC_FIELDS,
            /**
             * Sincronizzazione records
             */
            SYNC_RECORDS,
            /**
             * Sincronizzazione file
             */
            SYNC_FILES
        }

        private Step step;
        private long progress = 0;
        private long total = 0;

        public Progress(Step step, long progress, long total) {

            this.step = step;
            this.progress = progress;
            // A negative total is stored as 0, so the bar treats that step as complete.
            this.total = total < 0 ? 0 : total;
        }

        public Progress(Step step) {
            this(step, 0, 0);
        }

        public Step getStep() {
            return step;
        }

        public long getProgress() {
            return progress;
        }

        public long getTotal() {
            return total;
        }

        /**
         * Each step fills its own band of the bar: built 0.1, sent 0.2, receiving 0.2 to 0.3,
         * tables 0.3 to 0.4, fields 0.4 to 0.5, and records 0.5 to 1.0. SYNC_FILES restarts at 0
         * and uses the whole bar. For example, SYNC_RECORDS at 30 of 60 gives 0.5 + 0.5 * 0.5 =
         * 0.75.
         */
        public float getProgressBar() {

            float value = 0.0f;

            // Ogni singolo step avanza la barra di una certa quantità;
            // per i file viene utilizzata l'intera barra in percentuale.

            switch (step) {
                case REQUEST_BUILT:
                    value = 0.1f;
                    break;
                case REQUEST_SENT:
                    value = 0.2f;
                    break;
                case REQUEST_RECEIVING:
                    // The ratio is computed in double, because long division would truncate to 0.
                    // A total of 0 counts as a finished step (ratio 1), and progress above total
                    // is clamped to 1.
                    value = 0.2f + (0.1f * clampZeroOne(total != 0 ? (float) ((double) progress / (double) total) : 1));
                    break;
                case SYNC_TABLES:
                    value = 0.3f + (0.1f * clampZeroOne(total != 0 ? (float) ((double) progress / (double) total) : 1));
                    break;
                case SYNC_FIELDS:
                    value = 0.4f + (0.1f * clampZeroOne(total != 0 ? (float) ((double) progress / (double) total) : 1));
                    break;
                case SYNC_RECORDS:
                    value = 0.5f + (0.5f * clampZeroOne(total != 0 ? (float) ((double) progress / (double) total) : 1));
                    break;
                case SYNC_FILES:
                    value = clampZeroOne(total != 0 ? (float) ((double) progress / (double) total) : 1);
                    break;
            }

            // Clamped again, so no step can report more than a full bar.
            return clampZeroOne(value);
        }

        private static float clampZeroOne(float value) {
            return Math.min(Math.max(value, 0.0f), 1.0f);
        }
    }

    /**
     * Tiene traccia delle tabelle aggiornate
     */
    public static class DidUpdate {

        protected Set<String> tablesNames = new HashSet<>();
        protected List<SynconeException> errors = new ArrayList<>();

        /**
         * Le tabelle impattate dalla sincronizzazione che hanno riportato modifiche.
         *
         * @return
         */
        public Set<String> getTablesNames() {
            return tablesNames;
        }
        
        public List<SynconeException> getErrors() {
            return errors;
        }

        public boolean didUpdateTable(String nometabella) {
            // A null name always answers false, even if null was added to the set.
            return nometabella != null && tablesNames.contains(nometabella);
        }

        public boolean hasUpdates() {
            return !tablesNames.isEmpty();
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        private static final int LOG_LIMIT = 10;

        protected void log() {
            if (hasUpdates()) {
                log("Tables", tablesNames, true);
            }
            if (hasErrors()) {
                log("Errors", errors, false);
            }
        }

        protected static void log(String type, Collection<?> collection, boolean limited) {
            if (!collection.isEmpty()) {
                Timber.v("DidUpdate " + type + ":");
                int i = 0;
                for (Object item : collection) {
                    // Only the table list is limited. With 14 tables, ten lines are printed and
                    // then " - 4 more...". Errors are always printed in full.
                    if (i >= LOG_LIMIT && limited) {
                        Timber.v(" - " + (collection.size() - LOG_LIMIT) + " more...");
                        break;
                    }
                    Timber.v(" - " + item.toString());
                    i++;
                }
            }
        }
    }

    // endregion

    // region Esito reperimento pacchetto o template app

    /**
     * Segnala che l'operazione di caricamento di un pacchetto è iniziata in modo esplicito.
     */
    public static class PackageLoading {

    }

    /**
     * Segnala il fatto che il pacchetto remoto richiesto
     * è pronto con relativo {@link Database}
     */
    public static class PackageLoaded {

        private final Database database;

        public PackageLoaded(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }
    }

    /**
     * Segnala che l'operazione di caricamento di un template è iniziata in modo esplicito.
     */
    public static class TemplateLoading {

    }

    /**
     * Segnala il fatto che il template remoto richiesto
     * è pronto con relativo {@link Database}
     */
    public static class TemplateLoaded {

        private final Database database;

        public TemplateLoaded(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }
    }

    // endregion
}
