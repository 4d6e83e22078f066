/*
 * Runs the report flow in three steps: the list of reports, then a report's parameters, then its
 * table or script output. The layout decides the mode: when it holds a container_parameters view,
 * the list stays in container and later steps go to that second pane or to separate activities.
 * With one pane, each step replaces container with an animation and a back stack entry. A shared
 * field editor is kept here for the fragments, and a back press closes it before anything else. A
 * keyboard listener hides the parameters bottom toolbar while the keyboard is shown.
 */
package info.done.nios4.report;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import info.done.nios4.Ads;
import info.done.nios4.R;
import info.done.nios4.editing.editor.CampoEditorManager;

import java.util.HashMap;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ReportActivity extends ReportBaseActivity {

    private CampoEditorManager editor;
    private boolean hasDoubleContainer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        ButterKnife.bind(this);
        // Two-pane mode is detected from the inflated layout, so this has to run after
        // setContentView.
        hasDoubleContainer = (findViewById(R.id.container_parameters) != null);

        // Built with the saved state so an editor that was open survives recreation; fragments
        // reach it through getEditor.
        editor = new CampoEditorManager(this, savedInstanceState);

        // After recreation the fragment manager restores the fragments itself, so adding the list
        // again would stack a second copy.
        if (savedInstanceState == null) {
            loadFragment(ReportListFragment.newInstance(), true);
        }

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                // Looks in whichever container holds the parameters fragment in the current mode.
                Fragment fragment = getSupportFragmentManager().findFragmentById(hasDoubleContainer ? R.id.container_parameters : R.id.container);
                if (fragment != null && fragment instanceof ReportParametersFragment) {
                    ((ReportParametersFragment) fragment).setToolbarBottomVisibility(!keyboardVisible);
                }
            }
        });

        Ads.setupBanner(this);
    }

    public void startReport(String gguid) {
        loadFragment(ReportParametersFragment.newInstance(gguid));
    }

    /**
     * In two-pane mode the table opens as its own activity, so the parameters pane stays in place.
     */
    public void startReportTable(String reportgguid, HashMap<String, Object> parameters) {
        if (hasDoubleContainer) {
            ReportTableActivity.startActivity(this, reportgguid, parameters);
        } else {
            loadFragment(ReportTableFragment.newInstance(reportgguid, parameters));
        }
    }

    public void startReportScript(String table) {
        if (hasDoubleContainer) {
            ReportScriptTableActivity.startActivity(this, table);
        } else {
            loadFragment(ReportScriptTableFragment.newInstance(table));
        }
    }

    public CampoEditorManager getEditor() {
        return editor;
    }

    public boolean hasDoubleContainer() {
        return hasDoubleContainer;
    }

    private void loadFragment(Fragment fragment) {
        loadFragment(fragment, false);
    }

    /**
     * With first set, the fragment always goes into container with no back stack entry. Otherwise,
     * in two-pane mode startReport puts it into container_parameters without a back stack entry,
     * so each new report replaces the previous parameters. In one-pane mode it replaces container
     * and is added to the back stack, so back returns to the list.
     */
    private void loadFragment(Fragment fragment, boolean first) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!first && !hasDoubleContainer) {
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
            transaction.addToBackStack(null);
        }
        transaction.replace((!first && hasDoubleContainer) ? R.id.container_parameters : R.id.container, fragment).commit();
    }

    /**
     * Optional because some layouts have no close view; clicking it does the same as back.
     */
    @OnClick(R.id.close)
    @Optional
    void close() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An open editor takes the back press for itself and leaves the screen as it is.
        if (editor.isOpen()) {
            editor.close();
            return;
        }
        super.onBackPressed();
    }
}
