/*
 * Checks the sidebar's two-level database menu and the silent re-login that Home performs at start
 * and on each drawer open, using accounts created on the master server through WelcomeTest.master.
 * Each test signs up a fresh user, stores a login reply in UserLoginManager, adds a local Shop
 * database and builds HomeActivity. It then steps through the menu fragments, using until to
 * advance the main looper between checks. Which fragment fills menu_container tells which menu
 * level is showing, and texts reads back what a user would see.
 */
package info.done.nios4.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.home.sidebar.PasswordEnterDialogFragment;
import info.done.nios4.home.sidebar.SidebarCustomizeFragment;
import info.done.nios4.home.sidebar.SidebarDatabasesFragment;
import info.done.nios4.home.sidebar.SidebarFragment;
import info.done.nios4.home.sidebar.SidebarMenuFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.welcome.WelcomeTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sidebar's database menu and the re-login on each drawer open, for a logged user with a local database. */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        // Started once for the whole class, since both tests call the master server.
        Fixtures.startServer();
    }

    @Test
    public void drawerOpenReloginsAndMenuListsDatabasesCustomizesAndLogsOut() throws Exception {
        String email = "m" + UUID.randomUUID() + "@example.com";
        WelcomeTest.master("user_signup", "", "{\"email\":\"" + email + "\",\"password\":\"pw\",\"no_email_confirmation\":true}");
        // loginInApp stores the reply and returns its token, which the later master calls pass to
        // act as the same user.
        String token = loginInApp(WelcomeTest.master("user_login", "&email=" + email + "&password=pw", null).toString());
        // A cloud database made elsewhere after this login arrives with the silent login at start
        String cloud = WelcomeTest.master("db_create_cloud_zero", "&token=" + token, "{\"seed\":\"DEMO\",\"options\":{\"dblabel\":\"Remote\"}}")
                .getJSONObject("db").getString("name");
        Fixtures.localDemoDatabase(app, "Shop");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The cloud database was made after the stored login, so its appearance shows that the
        // silent login at start fetched the list again.
        until(() -> DatabaseManager.getDatabasesCloud(app).containsKey(cloud));

        // ... and a rename made elsewhere with the one of the next drawer open
        WelcomeTest.master("db_rename", "&token=" + token + "&db=" + cloud + "&label=Renamed", null);
        // Opening the drawer triggers another silent login, which carries the rename; until
        // rereads the label on every poll.
        openDrawer(home);
        until(() -> DatabaseManager.getDatabase(app, cloud).label.equals("Renamed"));

        SidebarFragment sidebar = home.getSidebarFragment();
        home.findViewById(R.id.database_button).performClick();
        until(() -> menu(sidebar) instanceof SidebarMenuFragment);
        // The top level shows both database sections, Customize, Logout and the account's email,
        // in the depth-first order in which texts walks the views.
        assertEquals(List.of(s(R.string.LOCAL_SISTEMI_SECTION), s(R.string.SYNCED_SISTEMI_SECTION), s(R.string.SIDEBAR_MENU_CUSTOMIZE),
                s(R.string.SIDEBAR_MENU_LOGOUT), email), texts(menu(sidebar).getView()));

        // Picking a section swaps menu_container to a SidebarDatabasesFragment; its back button
        // restores SidebarMenuFragment.
        WelcomeTest.clickMenuItem(menuList(sidebar), s(R.string.SYNCED_SISTEMI_SECTION));
        until(() -> menu(sidebar) instanceof SidebarDatabasesFragment);
        assertTrue(texts(menu(sidebar).getView()).contains("Renamed"));
        menu(sidebar).getView().findViewById(R.id.back).performClick();
        until(() -> menu(sidebar) instanceof SidebarMenuFragment);
        WelcomeTest.clickMenuItem(menuList(sidebar), s(R.string.LOCAL_SISTEMI_SECTION));
        until(() -> menu(sidebar) instanceof SidebarDatabasesFragment);
        assertTrue(texts(menu(sidebar).getView()).contains("Shop"));
        // The local section shows Shop but not the cloud database, so each section lists only its
        // own kind.
        assertFalse(texts(menu(sidebar).getView()).contains("Renamed"));
        menu(sidebar).getView().findViewById(R.id.back).performClick();
        until(() -> menu(sidebar) instanceof SidebarMenuFragment);

        WelcomeTest.clickMenuItem(menuList(sidebar), s(R.string.SIDEBAR_MENU_CUSTOMIZE));
        until(() -> menu(sidebar) instanceof SidebarCustomizeFragment);
        menu(sidebar).getView().findViewById(R.id.back).performClick();
        until(() -> menu(sidebar) instanceof SidebarMenuFragment);

        WelcomeTest.clickMenuItem(menuList(sidebar), s(R.string.SIDEBAR_MENU_LOGOUT));
        // The condition is already true, but the poll still runs one 100 ms idle, letting the work
        // posted by the logout run.
        until(() -> true);
        assertFalse(UserLoginManager.isLogged(app));
        // Logout drops the cloud databases and removes the synced section, Logout and the email
        // from the menu, while Home stays open on the local database.
        assertFalse(DatabaseManager.getDatabasesCloud(app).containsKey(cloud));
        assertEquals(List.of(s(R.string.LOCAL_SISTEMI_SECTION), s(R.string.SIDEBAR_MENU_CUSTOMIZE)), texts(menu(sidebar).getView()));
        assertFalse(home.isFinishing());
    }

    @Test
    public void refusedSilentLoginOffersThePasswordDialog() throws Exception {
        String email = "p" + UUID.randomUUID() + "@example.com";
        WelcomeTest.master("user_signup", "", "{\"email\":\"" + email + "\",\"password\":\"pw\",\"no_email_confirmation\":true}");
        // The token the app keeps is no longer valid on the master
        loginInApp("{\"user\":{\"id\":1,\"token\":\"stale\",\"email\":\"" + email + "\"},\"db\":[]}");
        Fixtures.localDemoDatabase(app, "Shop");
        // The flag is static and outlives a test, so it is reset before Home starts; otherwise a
        // value left over from an earlier test would satisfy the wait below.
        SidebarFragment.silentLoginNotLogged = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openDrawer(home);
        // The master rejects the stale token during the drawer's silent login, and that sets the
        // flag.
        until(() -> SidebarFragment.silentLoginNotLogged);

        SidebarFragment sidebar = home.getSidebarFragment();
        home.findViewById(R.id.database_button).performClick();
        until(() -> menu(sidebar) instanceof SidebarMenuFragment);
        // While the flag is set, the menu offers SIDEBAR_MENU_PASSWORD, which adds a
        // PasswordEnterDialogFragment as a child of the sidebar.
        WelcomeTest.clickMenuItem(menuList(sidebar), s(R.string.SIDEBAR_MENU_PASSWORD));
        until(() -> dialog(home) != null);
        // The dialog's views are in its own window, so they are looked up from that window's decor
        // view.
        View dialog = dialog(home).getDialog().getWindow().getDecorView();
        assertEquals(email, ((TextView) dialog.findViewById(R.id.email)).getText().toString());
        ((EditText) dialog.findViewById(R.id.password)).setText("pw");
        dialog.findViewById(R.id.confirm).performClick();

        // Once the typed password logs in, the dialog is removed, the flag clears, and the stored
        // token equals the one a fresh master login returns.
        until(() -> dialog(home) == null);
        assertFalse(SidebarFragment.silentLoginNotLogged);
        assertEquals(WelcomeTest.master("user_login", "&email=" + email + "&password=pw", null).getJSONObject("user").getString("token"),
                UserLoginManager.getUser(app).token);
        // With the login restored, the password entry is no longer in the menu.
        assertFalse(texts(menu(sidebar).getView()).contains(s(R.string.SIDEBAR_MENU_PASSWORD)));
    }

    /** Waits with the clock running, so that animations end. */
    private static void until(BooleanSupplier condition) {
        Fixtures.waitFor(() -> {
            // Each poll advances the main looper by 100 ms before testing, so conditions that wait
            // on animations or delayed posts can become true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Taps the menu icon; drawing moves the drawer, which Robolectric's window never draws itself. */
    private static void openDrawer(HomeActivity home) {
        home.findViewById(R.id.hamburger).performClick();
        View decor = home.getWindow().getDecorView();
        // The bitmap matches the decor view's size and is reused on every poll, with the whole
        // window drawn into it until isSidebarOpen returns true.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> {
            decor.draw(canvas);
            return home.isSidebarOpen();
        });
    }

    /** Stores a login reply as the app's login screens do; returns the token. */
    private String loginInApp(String reply) throws Exception {
        // The reply is parsed into UserLoginManager.LoginResponse for storage, and the token is
        // read separately from the raw JSON at user.token.
        UserLoginManager.update(app, new Gson().fromJson(reply, UserLoginManager.LoginResponse.class));
        return new JSONObject(reply).getJSONObject("user").getString("token");
    }

    private static PasswordEnterDialogFragment dialog(HomeActivity home) {
        // Returns the first password dialog among the sidebar's child fragments, or null once it
        // has been dismissed and removed.
        for (Fragment f : home.getSidebarFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof PasswordEnterDialogFragment) return (PasswordEnterDialogFragment) f;
        }
        return null;
    }

    private static Fragment menu(SidebarFragment sidebar) {
        // The menu level on screen is whichever fragment the sidebar's child manager holds in
        // menu_container.
        return sidebar.getChildFragmentManager().findFragmentById(R.id.menu_container);
    }

    private static ListView menuList(SidebarFragment sidebar) {
        return menu(sidebar).getView().findViewById(R.id.list_a);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static List<String> texts(View v) {
        List<String> r = new ArrayList<>();
        // A view that is not shown is skipped together with all its children, so GONE entries are
        // not counted; TextViews with empty text add nothing.
        if (!v.isShown()) return r;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return r;
    }
}
