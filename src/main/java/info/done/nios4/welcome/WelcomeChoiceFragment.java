/*
 * Sets up the welcome choices. The guest choice is hidden according to a config flag, and the
 * login and signup texts are filled with the configured account name. Guest starts the database
 * wizard as a separate activity. Login and signup are pushed as steps in the hosting
 * WelcomeActivity, which it casts to, so the login and signup taps only work inside that activity.
 */
package info.done.nios4.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;

/**
 * Welcome choice: go on as a guest with a new local database, log in, or sign up.
 */
public class WelcomeChoiceFragment extends TransparentFragment {

    @BindView(R.id.choice_guest) View choiceGuest;
    @BindView(R.id.guest_title) TextView guestTitle;
    @BindView(R.id.guest_text) TextView guestText;
    @BindView(R.id.login_title) TextView loginTitle;
    @BindView(R.id.login_text) TextView loginText;
    @BindView(R.id.signup_title) TextView signupTitle;
    @BindView(R.id.signup_text) TextView signupText;

    private Unbinder unbinder;

    public static WelcomeChoiceFragment newInstance() {
        return new WelcomeChoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_choice, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The guest choice creates a local database, so it is offered only when those are enabled
        ViewUtils.setVisibility(choiceGuest, getResources().getBoolean(R.bool.config_enable_local_dbs));
        // The account name fills the format argument of each text, so the same strings serve any
        // configured account name.
        loginText.setText(getString(R.string.LOGIN_WHAT_IS, getString(R.string.config_account_name)));
        signupText.setText(getString(R.string.SIGNUP_WHAT_IS, getString(R.string.config_account_name)));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because getActivity can be null here; the screen is reported on every start.
        if (getActivity() != null)
            ((App) getActivity().getApplication()).analyticsSendScreen("Welcome: scelta");
    }

    @OnClick(R.id.choice_guest)
    void choiceGuest() {
        // No promptLabel: the database takes the label of the chosen template
        startActivity(new Intent(getActivity(), CreateDatabaseActivity.class));
    }

    /**
     * Pushed with a back stack entry, so Back returns to the choice.
     */
    @OnClick(R.id.choice_login)
    void choiceLogin() {
        ((WelcomeActivity) requireActivity()).loadFragment(WelcomeLoginFragment.newInstance());
    }

    @OnClick(R.id.choice_signup)
    void choiceSignup() {
        ((WelcomeActivity) requireActivity()).loadFragment(WelcomeSignupFragment.newInstance());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds after the view is destroyed so the bound fields stop pointing at it.
        unbinder.unbind();
    }
}
