package info.done.nios4.master;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import info.done.syncone.SynconeAutoSync;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Handles Nios user and related workspace list and storage
 */
public final class UserLoginManager {

    /**
     * All login state lives in this one private preferences file, which logout clears as a whole.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("USER_LOGIN_MANAGER", Context.MODE_PRIVATE);
    }

    /**
     * @param context
     * @return true if a user is logged in
     */
    public static boolean isLogged(Context context) {
        return getUser(context) != null;
    }

    /**
     * @param context
     * @return logged user info
     */
    public static User getUser(Context context) {
        String userString = getSharedPreferences(context).getString("user", null);
        // A missing or blank stored value counts as logged out.
        if (StringUtils.isBlank(userString)) return null;
        User user = new Gson().fromJson(userString, User.class);
        // A stored user without a token or an email also counts as logged out, so isLogged stays
        // false for partial records.
        if (StringUtils.isBlank(user.token) || StringUtils.isBlank(user.email)) return null;
        return user;
    }

    /**
     * Updates stored user/workspace data with information received from a login response
     *
     * @param context
     * @param loginResponse
     */
    public static void update(Context context, LoginResponse loginResponse) {
        update(context, loginResponse, false);
    }

    /**
     * Updates stored user/workspace data with information received from a login response
     *
     * @param context
     * @param loginResponse
     */
    public static void update(Context context, LoginResponse loginResponse, boolean installDemo) {
        // Read before the overwrite below so the previous user can be compared with the new one.
        User oldUser = getUser(context);
        getSharedPreferences(context).edit().putString("user", new Gson().toJson(loginResponse.user)).apply();
        DatabaseManager.updateDatabases(context, loginResponse.db, true, true, false, true);
        // Uses User.equals. A first login (no previous user) always counts as a change.
        boolean userChanged = (oldUser == null || !oldUser.equals(loginResponse.user));
        if (userChanged) {
            // Auto-sync is reset and UserLoginChanged posted only when the user differs, not on
            // every refresh of the same login.
            SynconeAutoSync.reset();
            EventBus.getDefault().post(new UserLoginChanged());
        }

        Crashlytics.setUserIdentifier(loginResponse.user.email);
        Crashlytics.setUserName(loginResponse.user.email);
        Crashlytics.setUserEmail(loginResponse.user.email);

        // Posted on every update, after UserLoginChanged when the user changed.
        EventBus.getDefault().post(new DatabaseManager.DatabasesUpdated(installDemo));
    }

    /**
     * Logs the user out, clearing all stored workspace data
     *
     * @param context
     */
    public static void logout(Context context) {
        // Clears every key in this file, not just "user".
        getSharedPreferences(context).edit().clear().apply();
        Crashlytics.setUserIdentifier(null);
        Crashlytics.setUserName(null);
        Crashlytics.setUserEmail(null);
        SynconeAutoSync.reset();
        // Called with an empty list so that no workspace remains for the logged-out state.
        DatabaseManager.updateDatabases(context, new ArrayList<>(), false, true);
        DatabaseManager.clearFlaggedAsRemovedDatabases(context);
        EventBus.getDefault().post(new UserLoginChanged());
    }

    /**
     * Container class for results returned by a login call
     */
    public static class LoginResponse implements Serializable {
        protected User user;
        protected ArrayList<Database> db;

        public User getUser() {
            return user;
        }

        public ArrayList<Database> getDBs() {
            return db;
        }
    }

    public static class UserLoginChanged {

    }
}
