/*
 * Drives the unlock purchase through the real screens under Robolectric with a paused main looper.
 * Each test starts HomeActivity over a local demo database and reaches PurchaseUnlockActivity
 * either from the sidebar button or from the help menu's restore item. It captures the started
 * intent and builds that activity itself. Whether the store already owns the unlock is controlled
 * through BillingClient's static test purchases, which storeOwnsUnlock adds and tearDown clears.
 * Results are read from the latest dialog or toast and from PurchaseUnlock.isPurchased.
 */
package info.done.nios4.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.reminders.RemindersTest;

import org.junit.After;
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

/** Unlock purchase from the sidebar and restore from the help menu, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseUnlockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() {
        // Seeds a local database named Demo before the home screen is built, so HomeActivity opens
        // on it.
        Fixtures.localDemoDatabase(app, "Demo");
        // RemindersTest.home also re-enables ButterKnife clicks and drains the looper, so the
        // sidebar can be tapped at once.
        home = RemindersTest.home().get();
    }

    @After
    public void tearDown() {
        // Test purchases live in static state, so without this a purchase added by one test would
        // still be owned in the next.
        BillingClient.clearTestPurchases();
    }

    private Intent unlockFromSidebar() {
        // The button does not really start the activity under Robolectric; the shadow only records
        // the intent, which each test then builds into an activity.
        RemindersTest.openDrawer(home, R.id.hamburger).findViewById(R.id.sidebar_purchase_unlock_button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String message(Dialog d) {
        // Reads the standard alert message view, so it only works for dialogs that put their text
        // in android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void storeOwnsUnlock() throws Exception {
        // Registers one owned purchase of unlock_full, so a later purchase or restore finds the
        // unlock already bought.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"unlock_full\",\"purchaseToken\":\"t1\"}", "sig"));
    }

    @Test
    public void unpaidUnlockEndsInThePurchaseError() {
        PurchaseUnlockActivity unlock = Robolectric.buildActivity(PurchaseUnlockActivity.class, unlockFromSidebar()).setup().get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Unlock the full version of Business Database", ((TextView) info.findViewById(R.id.use_unlock)).getText().toString());
        info.findViewById(R.id.proceed).performClick();
        // A condition that is always true just drains pending work, letting the billing flow reach
        // its error dialog.
        Fixtures.waitFor(() -> true);
        assertEquals(app.getString(R.string.PURCHASE_ERROR), message(ShadowDialog.getLatestDialog()));
        assertFalse(PurchaseUnlock.isPurchased(app));
        // On the purchase error the activity is left open rather than finished.
        assertFalse(unlock.isFinishing());
    }

    @Test
    public void storePurchaseUnlocksAndHidesTheSidebarButton() throws Exception {
        storeOwnsUnlock();
        Intent intent = unlockFromSidebar();
        PurchaseUnlockActivity unlock = Robolectric.buildActivity(PurchaseUnlockActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        // Both the finish and the toast arrive after asynchronous billing work, so the wait covers
        // both.
        Fixtures.waitFor(() -> unlock.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.UNLOCK_PURCHASE_PURCHASED), ShadowToast.getTextOfLatestToast());
        assertTrue(PurchaseUnlock.isPurchased(app));
        // Delivers the result home gets when the unlock screen closes; even with RESULT_CANCELED
        // the home screen hides the button, because the purchased flag is now set.
        shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertFalse(home.findViewById(R.id.sidebar_purchase_unlock_button).isShown());
    }

    @Test
    public void restoreFindsNothingUnpaidAndRestoresAStorePurchase() throws Exception {
        home.findViewById(R.id.help_icon).performClick();
        Fixtures.waitFor(() -> true);
        RemindersTest.clickMenuItem(app.getString(R.string.RESTORE_PURCHASE));
        // The same restore intent is used twice below: once with nothing owned, then after
        // storeOwnsUnlock, so one test covers both restore outcomes.
        Intent restore = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(PurchaseUnlockActivity.class, restore).setup();
        Fixtures.waitFor(() -> true);
        assertEquals(app.getString(R.string.RESTORE_PURCHASE_FAIL), message(ShadowDialog.getLatestDialog()));
        assertFalse(PurchaseUnlock.isPurchased(app));

        // Only the store state changes between the two runs, so the differing dialogs come from
        // the billing query alone.
        storeOwnsUnlock();
        Robolectric.buildActivity(PurchaseUnlockActivity.class, restore).setup();
        Fixtures.waitFor(() -> true);
        assertEquals(app.getString(R.string.RESTORE_PURCHASE_OK), message(ShadowDialog.getLatestDialog()));
        assertTrue(PurchaseUnlock.isPurchased(app));
    }
}
