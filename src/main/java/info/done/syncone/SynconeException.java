package info.done.syncone;

import info.done.nios4.R;

/**
 * Classe di supporto per le eccezioni eventualmente sollevate in ambito di esecuzione del sistema
 * di sincronizzazione.
 */

public class SynconeException extends Exception {

    // region Costruttori

    public SynconeException(String info) {
        super(info);
    }

    public SynconeException(String info, Throwable cause) {
        super(info, cause);
    }

    // endregion

    // region Utilities

    @Override
    public String toString() {

        // The cause is appended, as in "info.done.syncone.SynconeException: msg (caused by
        // java.io.IOException: x)".
        String desc = super.toString();

        if (getCause() != null) {
            desc += " (caused by " + getCause().toString() + ")";
        }

        return desc;
    }

    // endregion

    // region Entità

    /**
     * Errore sollevato quando il pacchetto è in realtà un modello.
     */
    public static class PackageIsTemplate extends Localized {

        public PackageIsTemplate() {
            // Error.getErrorMessage shows NOT_A_PACKAGE to the user; the English text is only the
            // exception message.
            super("Loaded data is a template instead of a package", R.string.NOT_A_PACKAGE);
        }
    }

    /**
     * Errore sollevato con messaggio localizzato.
     */
    public static class Localized extends SynconeException {

        /**
         * This is the string resource shown to the user, while info remains the message used in
         * logs.
         */
        private final int localizedMessageResource;

        public Localized(String info, int localizedMessageResource) {
            super(info);
            this.localizedMessageResource = localizedMessageResource;
        }

        public int getLocalizedMessageResource() {
            return localizedMessageResource;
        }
    }

    // endregion
}
