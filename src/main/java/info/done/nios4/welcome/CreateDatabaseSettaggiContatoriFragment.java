/*
 * A step of the database creation flow that hosts a ContatoriEditorFragment inside a scrolling
 * page and decides which step comes next. onActivityCreated adds the editor as a child fragment on
 * first creation, and after a restore it finds the existing child instead, so the field always
 * points at the live instance. proceed first saves any pending editor changes. It then asks the
 * host CreateDatabaseActivity to load the costanti step when SettaggiActivity reports costanti are
 * present, and otherwise to finish with success.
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
import info.done.nios4.settaggi.ContatoriEditorFragment;
import info.done.nios4.settaggi.SettaggiActivity;

public class CreateDatabaseSettaggiContatoriFragment extends TransparentFragment {

    public static CreateDatabaseSettaggiContatoriFragment newInstance() {
        return new CreateDatabaseSettaggiContatoriFragment();
    }

    @BindView(R.id.main_scroll) NestedScrollView mainScroll;
    private Unbinder unbinder;

    /**
     * Set in onActivityCreated and null before that; proceed checks for null before using it.
     */
    private ContatoriEditorFragment contatoriEditorFragment;

    public CreateDatabaseSettaggiContatoriFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_database_settaggi_contatori, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null state means first creation. Otherwise the child fragment manager has already
        // restored the editor into the container, and replacing it here would throw away the
        // restored instance.
        if (savedInstanceState == null) {
            // Fragment init
            contatoriEditorFragment = ContatoriEditorFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, contatoriEditorFragment)
                    .commit();
        }
        else {
            // Fragment restore
            contatoriEditorFragment = (ContatoriEditorFragment) getChildFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scrolls to the top now, and again after the next layout pass through post, because the
        // child content may not be measured yet. The null check covers the view being unbound
        // before the posted runnable runs.
        mainScroll.fullScroll(View.FOCUS_UP);
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                if (mainScroll != null)
                    mainScroll.fullScroll(View.FOCUS_UP);
            }
        });

        if (getActivity() != null)
            ((App)getActivity().getApplication()).analyticsSendScreen("Crea database: settaggio contatori");
    }

    @OnClick(R.id.proceed)
    void proceed() {
        // Saves first and calls proceed again from onSaved, so navigation waits until the save
        // reports back and then checks hasChanges a second time.
        if (contatoriEditorFragment != null && contatoriEditorFragment.hasChanges()) {
            contatoriEditorFragment.save(new FragmentSaveableWithChanges.SaveCallback() {
                @Override
                public void onSaved() {
                    proceed();
                }
            });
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
        unbinder.unbind();
    }

}
