/*
 * A step of the creation flow that edits the record of the "info" table through an embedded
 * DettaglioFragment and then routes onward. On first creation it queries the current database for
 * info rows. It opens the first row's gguid for editing, or opens a new-record form when the table
 * is empty, with tabs, the bottom toolbar and inner list scrolling turned off. proceed saves
 * pending edits. It then loads the Contatori step unless SettaggiActivity.contatoriIsEmpty says
 * otherwise, falls back to the Costanti step on the same kind of test, and otherwise finishes.
 */
package info.done.nios4.welcome;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.settaggi.SettaggiActivity;

import java.util.List;

public class CreateDatabaseSettaggiInfoFragment extends TransparentFragment {

    public static CreateDatabaseSettaggiInfoFragment newInstance() {
        return new CreateDatabaseSettaggiInfoFragment();
    }

    @BindView(R.id.main_scroll) NestedScrollView mainScroll;
    private Unbinder unbinder;

    private DettaglioFragment dettaglioFragment;

    public CreateDatabaseSettaggiInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_database_settaggi_info, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            // Fragment init
            List<ContentValues> records = DatabaseManager.getCurrentSynconeNN(requireContext()).modelForTable("info", null, null, null, null);
            // An empty info table gets a new-record form instead of an edit form.
            if (records.size() > 0)
                dettaglioFragment = DettaglioFragment.newInstanceForEditing("info", records.get(0).getAsString("gguid"));
            else
                dettaglioFragment = DettaglioFragment.newInstanceForNew("info", null, null);
            // These settings are applied before the fragment is added. Turning off the panel's
            // list scrolling, tabs and bottom toolbar leaves scrolling to this page's mainScroll.
            dettaglioFragment.setTabsVisibility(false);
            dettaglioFragment.setPanelContentListScrollable(false);
            dettaglioFragment.setToolbarBottomVisibility(false);
            dettaglioFragment.setForceSchemesPhone(true);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, dettaglioFragment)
                    .commit();
        }
        else {
            // Fragment restore
            dettaglioFragment = (DettaglioFragment) getChildFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scrolls to the top right away, and again after the next layout pass, since the embedded
        // detail content may grow once it is measured.
        mainScroll.fullScroll(View.FOCUS_UP);
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                if (mainScroll != null)
                    mainScroll.fullScroll(View.FOCUS_UP);
            }
        });

        if (getActivity() != null)
            ((App)getActivity().getApplication()).analyticsSendScreen("Crea database: settaggio info");
    }

    @OnClick(R.id.proceed)
    void proceed() {
        // The order of checks sets the route: unsaved edits first, then Contatori, then Costanti,
        // then finish. For example, with no contatori but some costanti, the Contatori step is
        // skipped and loadSettaggiCostantiFragment runs.
        if (dettaglioFragment != null && dettaglioFragment.hasChanges()) {
            dettaglioFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
                @Override
                public void onSaved() {
                    proceed();
                }
            });
        }
        else if (!SettaggiActivity.contatoriIsEmpty(requireContext())) {
            ((CreateDatabaseActivity)requireActivity()).loadSettaggiContatoriFragment();
        }
        else if (!SettaggiActivity.costantiIsEmpty(requireContext())) {
            ((CreateDatabaseActivity)requireActivity()).loadSettaggiCostantiFragment();
        }
        else {
            ((CreateDatabaseActivity) requireActivity()).finishWithSuccess();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound mainScroll; the posted scroll runnable checks for null because of this.
        unbinder.unbind();
    }

}
