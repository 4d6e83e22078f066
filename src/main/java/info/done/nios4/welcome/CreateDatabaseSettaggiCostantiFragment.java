/*
 * The closing step of the creation flow. It hosts a CostantiEditorFragment as a child fragment
 * inside a scrolling page. On first creation onActivityCreated creates and adds the editor; on
 * restore it finds the existing child by container id, which keeps the field in step with the live
 * child. proceed saves pending edits, runs itself again from the save callback, and, once there is
 * nothing left to save, tells the host CreateDatabaseActivity to finish with success.
 */
package info.done.nios4.welcome;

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
import info.done.nios4.settaggi.CostantiEditorFragment;

public class CreateDatabaseSettaggiCostantiFragment extends TransparentFragment {

    public static CreateDatabaseSettaggiCostantiFragment newInstance() {
        return new CreateDatabaseSettaggiCostantiFragment();
    }

    @BindView(R.id.main_scroll) NestedScrollView mainScroll;
    private Unbinder unbinder;

    /**
     * Null before onActivityCreated, and also null after a restore if the container holds no
     * fragment; in that case proceed skips saving.
     */
    private CostantiEditorFragment costantiEditorFragment;

    public CreateDatabaseSettaggiCostantiFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_database_settaggi_costanti, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First creation adds a fresh editor. After a restore the child already exists, and
        // replacing it would lose the restored instance.
        if (savedInstanceState == null) {
            // Fragment init
            costantiEditorFragment = CostantiEditorFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, costantiEditorFragment)
                    .commit();
        }
        else {
            // Fragment restore
            costantiEditorFragment = (CostantiEditorFragment) getChildFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scrolls to the top immediately, and once more after layout through post. The null check
        // skips the posted scroll if the view was unbound in the meantime.
        mainScroll.fullScroll(View.FOCUS_UP);
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                if (mainScroll != null)
                    mainScroll.fullScroll(View.FOCUS_UP);
            }
        });

        if (getActivity() != null)
            ((App)getActivity().getApplication()).analyticsSendScreen("Crea database: settaggio costanti");
    }

    @OnClick(R.id.proceed)
    void proceed() {
        // Unsaved edits are written before finishing. When the save reports back, proceed runs
        // again, checks hasChanges again, and only then reaches finishWithSuccess.
        if (costantiEditorFragment != null && costantiEditorFragment.hasChanges()) {
            costantiEditorFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
                @Override
                public void onSaved() {
                    proceed();
                }
            });
        }
        else {
            ((CreateDatabaseActivity) requireActivity()).finishWithSuccess();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings, so mainScroll is null from here until onCreateView runs
        // again.
        unbinder.unbind();
    }

}
