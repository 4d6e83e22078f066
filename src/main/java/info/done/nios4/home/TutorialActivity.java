/*
 * Runs an overlay tutorial that reveals the children of tutorialSteps one at a time by fading
 * their alpha. The visible step is worked out from the alpha values rather than stored, so
 * getCurrentStep, showStep and the tap and back handlers all read the same view state. Each shown
 * step posts a ToggleSidebarRequest on the EventBus, which opens the sidebar, and possibly the
 * database list, according to the step's tag. On creation, steps and icons are trimmed by the
 * admin flag and the add-on setting.
 */
package info.done.nios4.home;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.DrawableUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.SynconeJSONUtils;

import org.greenrobot.eventbus.EventBus;

public class TutorialActivity extends AppCompatActivity {

    @BindColor(R.color.accent) int accentColor;

    @BindView(R.id.sync_icon) View syncIcon;
    @BindView(R.id.reminders_icon) View remindersIcon;
    @BindView(R.id.addons_button) View addonsButton;
    @BindView(R.id.addons_button_divider) View addonsButtonDivider;
    @BindView(R.id.tutorial_databases_expand_icon_bg) View tutorialDatabasesExpandIconBg;
    @BindView(R.id.tutorial_steps) ViewGroup tutorialSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ButterKnife.bind(this);

        // The fade-in transition runs only on first launch, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
        }

        Database currentDb = DatabaseManager.getCurrentDatabase(this);
        boolean isAdmin = currentDb != null && SynconeJSONUtils.optTruthy(currentDb.syncone(this).getUserParamsOrEmpty(), "is_admin");
        boolean syncAndRemindersElementsVisible = HomeUtils.isSyncAndRemindersIconsVisible(DatabaseManager.getCurrentDatabase(this));

        ViewUtils.setVisibility(syncIcon, syncAndRemindersElementsVisible);
        ViewUtils.setVisibility(remindersIcon, syncAndRemindersElementsVisible);

        boolean addOnsAllowed = getResources().getBoolean(R.bool.config_enable_addons);

        ViewUtils.setVisibility(addonsButton, addOnsAllowed);
        ViewUtils.setVisibility(addonsButtonDivider, addOnsAllowed);

        // Rendi visibili le voci, inizialmente trasparenti
        for (int i = 0; i < tutorialSteps.getChildCount(); i++) {
            tutorialSteps.getChildAt(i).setAlpha(0f);
            tutorialSteps.getChildAt(i).setVisibility(View.VISIBLE);
        }

        // Rimuovi la voce degli add-ons se non ammessi o se l'utente non è amministratore
        if (!isAdmin || !addOnsAllowed) {
            // Index 3 is removed before index 2 so that the admin step is still at index 2 when it
            // is removed. A non-admin user loses both steps, while an admin without add-ons loses
            // only index 3.
            tutorialSteps.removeViewAt(3);
        }

        // Rimuovi la voce riservata agli amministratori
        if (!isAdmin) {
            tutorialSteps.removeViewAt(2);
        }

        // Sistema i colori
        int accentColor = HomeUtils.getDatabaseColor(this, currentDb);
        DrawableUtils.setShapeSolidColor(tutorialDatabasesExpandIconBg.getBackground(), accentColor);

        showStep(0);
    }

    /**
     * Fades out the current step, fades in step i, then asks the sidebar to match the new step.
     */
    private void showStep(int i) {
        // Nascondi la precedente
        int currentStep = getCurrentStep();
        if (currentStep != i) {
            View current = tutorialSteps.getChildAt(currentStep);
            // Animations start only when alpha is near 0 or 1, so a tap during a cross-fade does
            // not restart it. While step k is still above 0.01, getCurrentStep returns k again,
            // and both guards skip the partly faded views.
            if (current.getAlpha() < 0.01f || current.getAlpha() > 0.99f) {
                current.animate().alpha(0f);
            }
        }

        // Fai apparire quella corrente
        View next = tutorialSteps.getChildAt(i);

        if (next.getAlpha() < 0.01f || next.getAlpha() > 0.99f) {
            next.animate().alpha(1f);
        }

        boolean sidebarVisible = sidebarRequiredUnderneath(i);
        boolean expandDbs = sidebarRequiredUnderneathDatabases(i);

        // Mostra/nascondi la sidebar
        EventBus.getDefault().post(new HomeActivity.ToggleSidebarRequest(sidebarVisible, expandDbs));
    }

    /**
     * Returns the first step whose alpha exceeds 0.01, or 0 when none does, as at startup.
     */
    private int getCurrentStep() {
        for (int i = 0; i < tutorialSteps.getChildCount(); i++) {
            View step = tutorialSteps.getChildAt(i);
            if (step.getAlpha() > 0.01f) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Steps tagged SIDEBAR or DATABASES need the sidebar open; only DATABASES also expands the
     * database list.
     */
    private boolean sidebarRequiredUnderneath(int step) {
        Object tag = tutorialSteps.getChildAt(step).getTag();
        return tag != null && (tag.equals("SIDEBAR") || tag.equals("DATABASES"));
    }

    private boolean sidebarRequiredUnderneathDatabases(int step) {
        Object tag = tutorialSteps.getChildAt(step).getTag();
        return tag != null && tag.equals("DATABASES");
    }

    /**
     * A tap on the last step closes the tutorial, and any other tap moves one step forward.
     */
    @OnClick(R.id.tutorial_ext) void nextStepOrClose() {
        int currentStep = getCurrentStep();

        if (currentStep == tutorialSteps.getChildCount() - 1) {
            close();
        } else {
            showStep(currentStep + 1);
        }
    }

    /**
     * Asks the sidebar to close before finishing with a fade-out transition.
     */
    private void close() {
        EventBus.getDefault().post(new HomeActivity.ToggleSidebarRequest(false));

        finish();
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    /**
     * Back moves one step earlier, and only on the first step does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        int currentStep = getCurrentStep();
        if (currentStep == 0) {
            super.onBackPressed();
            overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
        } else {
            showStep(currentStep - 1);
        }
    }
}
