/*
 * Exercises reminders end to end under Robolectric with a paused looper. It covers the right-hand
 * drawer on local and cloud demo databases, and the save, edit and delete cycle of
 * ReminderEditorActivity, checked against the so_notifications table. It also checks that tapping
 * a notification from PushNotificationService switches the current database. The public static
 * helpers at the end start HomeActivity, slide a drawer open by drawing frames, tap popup menu
 * items and fill panel fields. PurchaseUnlockTest also calls them, and after each tap they drain
 * pending work with Fixtures.waitFor.
 */
package info.done.nios4.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;

import com.google.firebase.messaging.RemoteMessage;

import info.done.nios4.AboutActivity;
import info.done.nios4.Fixtures;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.syncone.SynconeCampoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reminders drawer and editor; a push notification opening its database. Also holds helpers for the other screen tests. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemindersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<ContentValues> reminders(Database db) {
        // Reads every stored reminder through db's syncone model; the tests check the title column
        // notificationtitle and the row count.
        return db.syncone(app).modelForTable("so_notifications", null, null, null, null);
    }

    @Test
    public void localDatabaseDrawerOffersTheCloudInsteadOfReminders() {
        // A local database has no reminders, so the drawer hides its list and offers a link to the
        // cloud purchase instead.
        Fixtures.localDemoDatabase(app, "Demo");
        HomeActivity home = home().get();
        View drawer = openDrawer(home, R.id.reminders_icon);
        assertFalse(drawer.findViewById(R.id.reminders_wrapper).isShown());
        drawer.findViewById(R.id.unavailable_link).performClick();
        assertEquals(PurchaseCloudActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newEditAndDeleteReminderFromTheDrawer() throws Exception {
        Database db = Fixtures.cloudDemoDatabase(app);
        ActivityController<HomeActivity> controller = home();
        HomeActivity home = controller.get();
        View drawer = openDrawer(home, R.id.reminders_icon);
        drawer.findViewById(R.id.new_insertion).performClick();
        // Home is paused and stopped while the editor runs; the later restart().resume() is what
        // brings the new reminder into the drawer list.
        controller.pause().stop();
        // The editor is built from the intent that the drawer's new button recorded on the home
        // screen.
        ReminderEditorActivity editor = Robolectric.buildActivity(ReminderEditorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Title and description are mandatory.
        editor.findViewById(R.id.save_btn).performClick();
        // Saving with empty mandatory fields shows an alert titled with EMPTY_MANDATORY_FIELD and
        // stores nothing.
        assertEquals(app.getString(R.string.EMPTY_MANDATORY_FIELD), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(reminders(db).isEmpty());
        edit(editor, "Title", "Call Rossi");
        edit(editor, "Description", "About the order");
        editor.findViewById(R.id.save_btn).performClick();
        // Drains the asynchronous save so that the success toast and the database row exist before
        // they are checked.
        Fixtures.waitFor(() -> true);
        assertEquals(app.getString(R.string.SAVE_SUCCESS), ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.action_close_btn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Call Rossi", reminders(db).get(0).getAsString("notificationtitle"));

        // Back on the home screen the drawer lists it under its day; a tap opens it for editing.
        controller.restart().resume();
        ListView list = drawer.findViewById(R.id.list);
        // There are two adapter rows: the day header at position 0 and the reminder at position 1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Call Rossi", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Clicking position 1 with id 1 opens that reminder in a new editor, whose intent is
        // captured next.
        list.performItemClick(row, 1, 1);
        editor = Robolectric.buildActivity(ReminderEditorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        edit(editor, "Title", "Call Rossi back");
        editor.findViewById(R.id.save_btn).performClick();
        Fixtures.waitFor(() -> true);
        // Still one row after saving, so an opened reminder is updated in place and no second row
        // is added.
        assertEquals(1, reminders(db).size());
        assertEquals("Call Rossi back", reminders(db).get(0).getAsString("notificationtitle"));

        // action_flag2_btn opens the editor's popup menu, where Delete is chosen and then
        // confirmed with the alert's positive button.
        editor.findViewById(R.id.action_flag2_btn).performClick();
        clickMenuItem(app.getString(R.string.DELETE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(() -> true);
        assertTrue(editor.isFinishing());
        assertTrue(reminders(db).isEmpty());
    }

    @Test
    public void tappedPushNotificationOpensItsDatabase() {
        Database a = Fixtures.localDemoDatabase(app, "A");
        // Two databases exist so that the test can show the tap selects the one named in the
        // message's db field.
        Fixtures.localDemoDatabase(app, "B");
        // The message carries only data fields: db, title and body, which become the
        // notification's title and text.
        Robolectric.setupService(PushNotificationService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .setMessageId("m1").addData("db", a.name).addData("title", "Call Rossi").addData("body", "About the order").build());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Call Rossi", shadowOf(n).getContentTitle().toString());
        assertEquals("About the order", shadowOf(n).getContentText().toString());

        // A screen open on top closes itself and hands the event on to the home screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Starts home from the intent saved in the notification's PendingIntent, the intent a tap
        // would deliver.
        home(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(about.isFinishing());
        assertEquals(a.name, DatabaseManager.getCurrentDatabase(app).name);
        // Once handled, the sticky notification event is gone from the bus, so it is not delivered
        // again.
        assertNull(PushNotificationService.getNotificationEventBus().getStickyEvent(PushNotificationService.NotificationEvent.class));
    }

    // --- helpers, also used by the other screen tests

    /** HomeActivity as the launcher starts it. */
    public static ActivityController<HomeActivity> home() {
        return home(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static ActivityController<HomeActivity> home(Intent intent) {
        // Clicks are re-armed first; otherwise a debounce left over from an earlier test could
        // swallow the next tap.
        clicksEnabled();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        // Drains the looper so that startup work posted by setup has run before the caller looks
        // at views.
        Fixtures.waitFor(() -> true);
        return c;
    }

    /** ButterKnife's click debounce is a static flag re-armed by a posted runnable, which the end of a test can drop. */
    public static void clicksEnabled() {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // The field is static, so setBoolean takes a null target.
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked reflection failure in an unchecked exception, so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the icon and lets the drawer slide open (drawn frame by frame); returns the drawer. */
    public static View openDrawer(Activity home, int iconId) {
        home.findViewById(iconId).performClick();
        // 720x1280 pixels equals the configured w360dp-h640dp at xhdpi (2x), so the bitmap covers
        // the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms advance the clock by 960 ms, and the window is drawn after each step
        // so the slide animation runs frame by frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            home.getWindow().getDecorView().draw(canvas);
        }
        Fixtures.waitFor(() -> true);
        // Any icon other than reminders_icon is taken to open the left sidebar; for example,
        // R.id.hamburger returns sidebar_left.
        return home.findViewById(iconId == R.id.reminders_icon ? R.id.sidebar_right : R.id.sidebar_left);
    }

    /** Taps the item with this label in the menu popup last shown. */
    public static void clickMenuItem(String label) {
        // Only looks in list_a of the latest popup window, unlike ReportTest.clickMenu, which also
        // tries list_b.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // contentEquals compares the label with the CharSequence text without converting it to
            // a String.
            if (label.contentEquals(((TextView) row.findViewById(R.id.label)).getText())) {
                list.performItemClick(row, i, i);
                Fixtures.waitFor(() -> true);
                return;
            }
        }
        // Reached only when no row of the list carries the label.
        fail("no menu item " + label);
    }

    /** Opens the field labelled label of a panel screen, types text and confirms. */
    public static void edit(Activity a, String label, String text) {
        RecyclerView list = a.findViewById(R.id.panel_content_list);
        // A 720 px width and a height of up to 20000 px let the RecyclerView bind every field row
        // as a child, since it only creates rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 20000);
        SynconeCampoView field = null;
        // Stops after the first row holding a match; inside that row a later matching field would
        // replace an earlier one.
        for (int i = 0; i < list.getChildCount() && field == null; i++) {
            ViewGroup row = list.getChildAt(i).findViewById(R.id.container);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Every child of a row's container is cast to SynconeCampoView, so any other view
                // type there throws ClassCastException.
                SynconeCampoView v = (SynconeCampoView) row.getChildAt(j);
                // Hidden fields are skipped, so a visible field wins over a hidden one with the
                // same label.
                if (v.getVisibility() == View.VISIBLE && label.contentEquals(((TextView) v.findViewById(R.id.etichetta)).getText())) field = v;
            }
        }
        if (field == null) fail("no field " + label);
        // Tapping the field opens the shared editor_content pane; its value box gets the text and
        // action_ok confirms it.
        field.performClick();
        Fixtures.waitFor(() -> true);
        ((EditText) a.findViewById(R.id.editor_content).findViewById(R.id.value)).setText(text);
        a.findViewById(R.id.editor_content).findViewById(R.id.action_ok).performClick();
        Fixtures.waitFor(() -> true);
    }
}
