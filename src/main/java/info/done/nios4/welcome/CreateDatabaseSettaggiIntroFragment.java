/*
 * Shows the intro step of the database settings wizard and sends the user on to the next settings
 * step. onAttach reads three flags from SettaggiActivity before the view exists. onCreateView uses
 * two of them to show or hide the tips. The skip and proceed handlers use them to choose which
 * CreateDatabaseActivity step to load, or whether to finish. ButterKnife binds the views in
 * onCreateView and unbinds them in onDestroyView.
 */
package info.done.nios4.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.settaggi.SettaggiActivity;
import info.done.nios4.utils.ui.ViewUtils;

public class CreateDatabaseSettaggiIntroFragment extends TransparentFragment {

    /**
     * Holds the binding made in onCreateView; onDestroyView releases it, so the bound view fields
     * are only usable between those two calls.
     */
    private Unbinder unbinder;

    @BindView(R.id.main_scroll) ScrollView mainScroll;

    @BindView(R.id.tip_info) View tipInfo;
    @BindView(R.id.tip_contatori) View tipContatori;

    private boolean infoExists;
    private boolean contatoriIsEmpty;
    private boolean costantiIsEmpty;

    public static CreateDatabaseSettaggiIntroFragment newInstance() {
        return new CreateDatabaseSettaggiIntroFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The flags are read here, before onCreateView, because the view setup and both click
        // handlers depend on them.
        infoExists = SettaggiActivity.infoExists(context);
        contatoriIsEmpty = SettaggiActivity.contatoriIsEmpty(context);
        costantiIsEmpty = SettaggiActivity.costantiIsEmpty(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_database_settaggi_intro, container, false);
        unbinder = ButterKnife.bind(this, view);

        ViewUtils.setVisibility(tipInfo, infoExists);
        ViewUtils.setVisibility(tipContatori, !contatoriIsEmpty);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Scrolls to the top now and again after the next layout pass, since a scroll before
        // layout may not reach the top; the posted null check covers the binding having been
        // cleared in the meantime, which sets mainScroll to null.
        mainScroll.fullScroll(View.FOCUS_UP);
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                if (mainScroll != null) {
                    mainScroll.fullScroll(View.FOCUS_UP);
                }
            }
        });

        if (getActivity() != null) {
            ((App)getActivity().getApplication()).analyticsSendScreen("Crea database: intro settaggi");
        }
    }

    @OnClick(R.id.skip)
    void skip() {
        // Skipping goes straight to the costanti step when there are costanti, otherwise it ends
        // the wizard.
        if (!costantiIsEmpty) {
            ((CreateDatabaseActivity)requireActivity()).loadSettaggiCostantiFragment();
        } else {
            ((CreateDatabaseActivity)requireActivity()).finishWithSuccess();
        }
    }

    @OnClick(R.id.proceed)
    void proceed() {
        // Picks the first step that has content, in the order info, contatori, costanti; for
        // example infoExists false with non-empty contatori loads the contatori step, and with
        // nothing at all the wizard ends with success.
        if (infoExists) {
            ((CreateDatabaseActivity)requireActivity()).loadSettaggiInfoFragment();
        } else if (!contatoriIsEmpty) {
            ((CreateDatabaseActivity)requireActivity()).loadSettaggiContatoriFragment();
        } else if (!costantiIsEmpty) {
            ((CreateDatabaseActivity)requireActivity()).loadSettaggiCostantiFragment();
        } else {
            ((CreateDatabaseActivity)requireActivity()).finishWithSuccess();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views and click listeners; a second unbind would throw, so this must
        // stay paired with the single bind in onCreateView.
        unbinder.unbind();
    }
}
