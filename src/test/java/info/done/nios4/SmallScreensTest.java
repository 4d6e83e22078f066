/*
 * Robolectric tests on a 360x640 dp xhdpi screen with a paused main looper that start HomeActivity
 * on the local Demo database and drive the help menu, the add-ons catalogue and the rate popup.
 * Robolectric only records the intents an activity starts, so each step takes the next started
 * intent from a shadow and builds the target activity by hand with it. After each click,
 * Fixtures.waitFor(() -> true) is called before any result is read.
 */
package info.done.nios4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import info.done.nios4.addons.AddonsActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.TutorialActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.reminders.RemindersTest;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Help menu (tutorial, support e-mail, about, guide link), add-ons, app-rate popup; no funnel or ad banner here. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SmallScreensTest {

    /**
     * Robolectric's application, shared by the database fixture, the resource strings compared
     * below and the rate popup's shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from a freshly set up local database named
        // Demo.
        Fixtures.localDemoDatabase(app, "Demo");
    }

    /**
     * Opens the help popup from help_icon, clicks the entry with the given visible label and
     * returns the next intent the home activity started, or null if it started none. Each call
     * expects its click to start exactly one activity, because any leftover intent would be
     * returned by the following call instead.
     */
    private Intent helpItem(HomeActivity home, String label) {
        home.findViewById(R.id.help_icon).performClick();
        Fixtures.waitFor(() -> true);
        RemindersTest.clickMenuItem(label);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void helpMenuOpensTutorialSupportEmailAboutAndGuide() {
        HomeActivity home = RemindersTest.home().get();
        // Funnel banners are off in this build and nothing is due for the rate popup: no dialog on start.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(home.findViewById(R.id.ad_banner_wrapper).isShown());

        // The user-guide entry starts an intent whose data string equals the configured manual URL
        // exactly.
        assertEquals(app.getString(R.string.config_manual_url), helpItem(home, "User guide").getDataString());

        // Tutorial: each tap shows the next step, the last one closes it.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, helpItem(home, "Tutorial")).setup().get();
        // The loop is capped at ten taps, so a tutorial that never closes fails the assertion
        // below instead of looping forever.
        for (int i = 0; i < 10 && !tutorial.isFinishing(); i++) {
            tutorial.findViewById(R.id.tutorial_steps).performClick();
            Fixtures.waitFor(() -> true);
        }
        assertTrue(tutorial.isFinishing());

        Intent support = helpItem(home, "Support");
        assertEquals(SupportEmailActivity.class.getName(), support.getComponent().getClassName());
        // SupportEmailActivity is already finishing after setup and has started a send intent.
        // That intent is read from its own shadow, not from the home activity's.
        Activity mail = Robolectric.buildActivity(SupportEmailActivity.class, support).setup().get();
        assertTrue(mail.isFinishing());
        Intent email = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must carry the same version text that the About screen shows below.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Version 1.5.2.202"));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, helpItem(home, "About")).setup().get();
        assertEquals("Version 1.5.2.202", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.link_licenza).performClick();
        // The licence link is read from the About activity's shadow and must carry the configured
        // licence URL as its data.
        assertEquals(app.getString(R.string.config_license_url), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void addonFromTheCatalogueInstallsIntoTheCurrentDatabase() throws Exception {
        HomeActivity home = RemindersTest.home().get();
        RemindersTest.openDrawer(home, R.id.hamburger);
        home.findViewById(R.id.addons_button).performClick();
        AddonsActivity addons = Robolectric.buildActivity(AddonsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView web = addons.findViewById(R.id.web_view);
        // The catalogue URL loaded into the WebView must name the current database through its
        // seed parameter, which is DEMO for this fixture.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("seed=DEMO"));
        // Fetches the same page directly through Fixtures.http, with null as the second argument,
        // so its HTML can be searched for the install link.
        String page = Fixtures.http(shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(page.contains("install://127.0.0.1:18090/web/package/notes.zip"));
        // The page's install:// link becomes https://, which the plain-HTTP stand-in cannot answer: the same
        // package is installed through the activity's own call with the stand-in's address.
        addons.installAddon(null, Fixtures.SERVER + "/web/package/notes.zip");
        // The install ends with the activity finishing. Only after that are the success toast and
        // the new table checked.
        Fixtures.waitFor(addons::isFinishing);
        assertEquals(app.getString(R.string.PACKAGE_SUCCESS), ShadowToast.getTextOfLatestToast());
        // A non-empty tableInfo for note_clienti shows that the package's table now exists in the
        // current database.
        assertFalse(DatabaseManager.getCurrentSynconeNN(app).tableInfo("note_clienti").isEmpty());
    }

    @Test
    public void appRatePopupAfterTenLaunchesLaterStartsCountingAgain() {
        // The app was installed two days ago and opened nine times.
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", new Date().getTime() - 2 * 86400000L)
                .putInt("android_rate_launch_times", 9).commit();
        // With nine launches already stored, this start of the home screen must bring up the rate
        // dialog.
        RemindersTest.home();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        View later = rate.findViewById(R.id.button_later);
        // Later must close the dialog and reset the stored launch count.
        later.performClick();
        assertFalse(rate.isShowing());
        // A count of 0 means the popup's launch counting starts again from zero.
        assertEquals(0, app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0));
    }
}
