/*
 * Offers the two template sources and sends each tap to the hosting CreateDatabaseActivity, which
 * it casts to, so it only works inside that activity. Views are bound in onCreateView and unbound
 * in onDestroyView. The screen is reported to analytics on every start.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;

/**
 * Wizard step choosing where the new local database's template comes from: the template web
 * page or a zip file browsed on the device.
 */
public class CreateDatabaseTemplateFragment extends TransparentFragment {

    private Unbinder unbinder;

    public static CreateDatabaseTemplateFragment newInstance() {
        return new CreateDatabaseTemplateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_database_template, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because getActivity can be null here.
        if (getActivity() != null)
            ((App) getActivity().getApplication()).analyticsSendScreen("Crea database: template");
    }

    /**
     * The web list is pushed with a back stack entry, so Back returns to this choice.
     */
    @OnClick(R.id.template_web)
    void templateWeb() {
        ((CreateDatabaseActivity) requireActivity()).loadFragment(CreateDatabaseTemplateWebFragment.newInstance());
    }

    /**
     * The activity starts the browse, because the result is delivered to its onActivityResult.
     */
    @OnClick(R.id.template_browse)
    void templateBrowse() {
        ((CreateDatabaseActivity) requireActivity()).templateBrowse();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds after the view is destroyed so the bound fields stop pointing at it.
        unbinder.unbind();
    }
}
