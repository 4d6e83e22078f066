package info.done.nios4.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import info.done.nios4.R;

/**
 * Utility class to check unlock purchase status.
 */

public final class PurchaseUnlock {

    static private String SP_NAME = "puk";
    static private String SP_KEY_PURCHASED = "b";

    /**
     * Returns true if, for this version, an app unlock purchase needs to be done.
     */
    public static boolean isEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.config_enable_unlock_purchase);
    }

    /**
     * Returns true if app unlock purchase has been done.
     */
    public static boolean isPurchased(Context context) {
        return isEnabled(context) && getSharedPreferences(context).getBoolean(SP_KEY_PURCHASED, false);
    }

    /**
     * Set/reset "purchased" status. Does not actually make any purchase!
     */
    public static void setPurchased(Context context, boolean purchased) {
        getSharedPreferences(context).edit().putBoolean(SP_KEY_PURCHASED, purchased).apply();
    }

    /**
     * Get shared preferences.
     */
    static private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
