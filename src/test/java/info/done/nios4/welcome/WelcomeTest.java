/*
 * Exercises the first start, login, signup and the login screen that My Nios opens for a
 * logged-out user, against a server started once for the class before the app's onCreate runs.
 * Users are created on the master directly with master(), which sends synchronous GET or POST
 * requests. openWelcome starts Home as the launcher does and follows it to WelcomeActivity;
 * openChoice goes on to the choice fragment. shown and find locate a view only if it is visible,
 * and waitDialogMessage reads and dismisses the next AlertDialog. The push token checks read the
 * App's private request field through reflection and wait for a request other than the one seen
 * before, together with its reply.
 */
package info.done.nios4.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.sellavo.utils.Request;

import info.done.nios4.App;
import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.MyNiosActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.UserLoginManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, log in, sign up, and the login screen Home opens for a logged-out user. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once for the whole class, before the application object is built for the first test.
     */
    @BeforeClass
    public static void server() {
        // Before App.onCreate, which sends the device token to the master
        Fixtures.startServer();
    }

    @Test
    public void startWithNoDatabaseAndNoUserShowsSlidesThenChoiceAndUnsetsThePushToken() throws Exception {
        WelcomeActivity welcome = openWelcome();
        ViewPager pager = welcome.findViewById(R.id.content);
        // Three slides; jumping to the last one without animation is what makes proceed lead on to
        // the choice fragment.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        Fixtures.waitFor(() -> true);
        shown(welcome, R.id.proceed).performClick();
        Fixtures.waitFor(() -> welcome.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WelcomeChoiceFragment);
        // Once the choice fragment is shown, the slide pager is hidden.
        assertEquals(View.GONE, pager.getVisibility());
        assertNotNull(shown(welcome, R.id.choice_guest));
        assertNotNull(shown(welcome, R.id.choice_login));
        assertNotNull(shown(welcome, R.id.choice_signup));

        // App.onCreate: not logged, so the device token is unset on the master, which accepted it
        assertEquals("OK", pushTokenReply(null).getString("result"));
    }

    @Test
    public void loginStoresUserAndCloudDatabasesThenOpensHome_badCredentialsShowError() throws Exception {
        // The account and a cloud database seeded from DEMO are set up on the master first; the
        // database name returned is checked later in the stored cloud list.
        String email = signupOnServer();
        JSONObject login = master("user_login", "&email=" + email + "&password=secret1", null);
        String token = login.getJSONObject("user").getString("token");
        String db = master("db_create_cloud_zero", "&token=" + token, "{\"seed\":\"DEMO\"}").getJSONObject("db").getString("name");

        WelcomeActivity welcome = openChoice();
        // Waits for the unset request sent at app start to get its reply and keeps that request,
        // so pushTokenReply(unset) later waits for a different request, the one sent after login.
        pushTokenReply(null);
        Object unset = pushTokenRequest();
        shown(welcome, R.id.choice_login).performClick();
        Fixtures.waitFor(() -> welcome.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WelcomeLoginFragment);
        assertNull(shown(welcome, R.id.signup_link));

        ((EditText) shown(welcome, R.id.email)).setText(email);
        ((EditText) shown(welcome, R.id.password)).setText("wrong");
        shown(welcome, R.id.login).performClick();
        // A wrong password shows INVALID_CREDENTIALS and leaves the user logged out.
        assertEquals(app.getString(R.string.INVALID_CREDENTIALS), waitDialogMessage());
        assertFalse(UserLoginManager.isLogged(app));

        ((EditText) shown(welcome, R.id.password)).setText("secret1");
        shown(welcome, R.id.login).performClick();
        // A successful login finishes the welcome activity and starts Home, with the user, the
        // token and the cloud database stored.
        Fixtures.waitFor(welcome::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, UserLoginManager.getUser(app).email);
        assertEquals(token, UserLoginManager.getUser(app).token);
        assertTrue(DatabaseManager.getDatabasesCloud(app).containsKey(db));

        // The login change sends the device token to the master for this user
        assertEquals("OK", pushTokenReply(unset).getString("result"));
    }

    @Test
    public void signupChecksTheFormThenPrivacyThenLogsIn() throws Exception {
        WelcomeActivity welcome = openChoice();
        shown(welcome, R.id.choice_signup).performClick();
        Fixtures.waitFor(() -> welcome.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WelcomeSignupFragment);

        String email = "s" + UUID.randomUUID() + "@example.com";
        shown(welcome, R.id.proceed).performClick();
        // The checks come in order: an empty form gives FIELD_VALIDATION_ERROR, then mismatched
        // passwords give CONFIRM_PASSWORD_ERROR, then the unchecked age box gives
        // SIGNUP_MAGGIORENNE_VALIDATION; only after all three does the privacy step open.
        assertEquals(app.getString(R.string.FIELD_VALIDATION_ERROR), waitDialogMessage());
        ((EditText) shown(welcome, R.id.email)).setText(email);
        ((EditText) shown(welcome, R.id.password)).setText("secret2");
        ((EditText) shown(welcome, R.id.password_repeat)).setText("secret3");
        shown(welcome, R.id.proceed).performClick();
        assertEquals(app.getString(R.string.CONFIRM_PASSWORD_ERROR), waitDialogMessage());
        ((EditText) shown(welcome, R.id.password_repeat)).setText("secret2");
        shown(welcome, R.id.proceed).performClick();
        assertEquals(app.getString(R.string.SIGNUP_MAGGIORENNE_VALIDATION), waitDialogMessage());
        ((CheckBox) shown(welcome, R.id.maggiorenne)).setChecked(true);
        shown(welcome, R.id.proceed).performClick();
        Fixtures.waitFor(() -> welcome.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WelcomeSignupPrivacyFragment);

        WebView web = welcome.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/privacy/signup_en.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("privacy/signup_en.html"));
        // The signup button is hidden until the WebViewClient gets onPageFinished, which the test
        // calls itself here.
        assertNull(shown(welcome, R.id.signup_button));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shown(welcome, R.id.signup_button).performClick();
        // Clicking the button asks the page for its flags by loading a javascript: URL.
        assertEquals("javascript:window.getPrivacyFlags()", shadowOf(web).getLastLoadedUrl());
        // The page answers through the bridge, on the WebView's own thread
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // setAccessible lets reflection call the method even when the bridge's class is not
        // public.
        Method got = bridge.getClass().getMethod("gotPrivacyFlags", String.class);
        got.setAccessible(true);
        // The join makes sure the bridge call has returned before the test waits for the activity
        // to finish.
        Thread page = new Thread(() -> {
            try {
                got.invoke(bridge, "{\"privacy\":1,\"marketing\":0}");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        page.start();
        page.join();

        Fixtures.waitFor(welcome::isFinishing);
        assertEquals(email, UserLoginManager.getUser(app).email);
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The account exists on the master with that password
        assertEquals(email, master("user_login", "&email=" + email + "&password=secret2", null).getJSONObject("user").getString("email"));
    }

    @Test
    public void myNiosWhenLoggedOutOpensLoginWhichClosesOnceLoggedIn() throws Exception {
        // Both the account and a local database exist, so Home opens normally instead of finishing
        // as it does in openWelcome.
        String email = signupOnServer();
        Fixtures.localDemoDatabase(app, "Shop");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fixtures.waitFor(() -> true);
        home.findViewById(R.id.help_icon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The My Nios entry is found by the title the activity itself reports, so the test does
        // not depend on the wording.
        clickMenuItem(popup.getContentView().findViewById(R.id.list_a), MyNiosActivity.getTitle(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(shown(login, R.id.signup_link));
        ((EditText) shown(login, R.id.email)).setText(email);
        ((EditText) shown(login, R.id.password)).setText("secret1");
        shown(login, R.id.login).performClick();
        Fixtures.waitFor(login::isFinishing);
        assertEquals(email, UserLoginManager.getUser(app).email);
        // Logging in closes only LoginActivity; Home stays open underneath.
        assertFalse(home.isFinishing());
    }

    // The program's start, as the launcher does it, up to WelcomeActivity
    private WelcomeActivity openWelcome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // With no database and no user, Home finishes at once and starts WelcomeActivity.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
    }

    private WelcomeActivity openChoice() {
        WelcomeActivity welcome = openWelcome();
        shown(welcome, R.id.proceed).performClick();
        Fixtures.waitFor(() -> welcome.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WelcomeChoiceFragment);
        return welcome;
    }

    /** The shown view with that id, or null. */
    private static View shown(Activity a, int id) {
        return find(a.getWindow().getDecorView(), id);
    }

    private static View find(View v, int id) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped entirely; the search is depth-first and returns the first match.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the menu row showing that label. */
    public static void clickMenuItem(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position,
            // which is then matched on its label text.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(label)) {
                // Clicks the row with its position also given as the item id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No menu item " + label);
    }

    private static String waitDialogMessage() {
        // The request's progress overlay is a dialog too
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        // Lets the dismissal settle before the next step, since the next call waits for a new
        // AlertDialog that is showing.
        Fixtures.waitFor(() -> true);
        return text;
    }

    private static String signupOnServer() throws Exception {
        // A random address keeps every run's account new on the server; the password secret1 is
        // the one the login tests type.
        String email = "u" + UUID.randomUUID() + "@example.com";
        master("user_signup", "", "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"no_email_confirmation\":true}");
        return email;
    }

    public static JSONObject master(String action, String query, String body) throws Exception {
        // The query is appended right after the action; a null body sends a GET, any other body a
        // POST carrying that body.
        return Request.JSON.requestJSONObjectSync(Fixtures.SERVER + "/master?action=" + action + query, null, body == null ? "GET" : "POST", body);
    }

    private Request<?> pushTokenRequest() {
        try {
            // Reads the App's private field holding its latest device token request; null until
            // the first one is made.
            Field f = App.class.getDeclaredField("pnUpdateDeviceTokenOnServerRequest");
            f.setAccessible(true);
            return (Request<?>) f.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The master's reply to the App's pn_token_set / pn_token_unset sent after the previous one. */
    private JSONObject pushTokenReply(Object previous) throws Exception {
        // The check on previous is by identity, so with null any request qualifies; the raw
        // response must be there before it is parsed as JSON.
        Fixtures.waitFor(() -> pushTokenRequest() != null && pushTokenRequest() != previous && pushTokenRequest().getRawResponse() != null);
        return new JSONObject(pushTokenRequest().getRawResponse());
    }
}
