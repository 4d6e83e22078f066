/*
 * Collects an email, a password, a repeated password and the maggiorenne checkbox, checks them
 * locally and then sends the email alone as a user_signup_precheck request. On success the hosting
 * activity, if it implements Owner, receives the email and password to open the privacy step.
 * signupEmail and signupPassword are seeded from the arguments, survive recreation through Icepick
 * and prefill the inputs when the view is built.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.Request;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.MasterWS;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WelcomeSignupFragment extends TransparentFragment {

    /**
     * Called only after a successful precheck, with the values typed at that moment.
     */
    public interface Owner {
        void loadSignupPrivacyFragment(String email, String password);
    }

    @BindView(R.id.maggiorenne)
    CheckBox maggiorenne;

    @BindView(R.id.signup_text)
    TextView signupText;

    @BindView(R.id.email)
    EditText email;

    @BindView(R.id.password)
    EditText password;

    @BindView(R.id.password_repeat)
    EditText passwordRepeat;

    private Unbinder unbinder;

    /**
     * Set from the arguments, from saved state, or by a successful precheck; a null value leaves
     * the input empty.
     */
    @State
    String signupEmail = null;

    @State
    String signupPassword = null;

    @SuppressWarnings("unused")
    public static WelcomeSignupFragment newInstance() {
        return new WelcomeSignupFragment();
    }

    /**
     * Stores the values under initialEmail and initialPassword for onCreate to copy into the state
     * fields.
     */
    public static WelcomeSignupFragment newInstance(String email, String password) {
        WelcomeSignupFragment fragment = new WelcomeSignupFragment();
        Bundle args = new Bundle();
        args.putString("initialEmail", email);
        args.putString("initialPassword", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("initialEmail")) {
                signupEmail = getArguments().getString("initialEmail");
            }
            if (getArguments().containsKey("initialPassword")) {
                signupPassword = getArguments().getString("initialPassword");
            }
        }

        // Runs after the arguments are read, so saved state from a recreation overrides the
        // initial values.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_welcome_signup, container, false);
        unbinder = ButterKnife.bind(this, view);

        signupText.setText(getString(R.string.SIGNUP_WHAT_IS, getString(R.string.config_account_name)));
        email.setText(signupEmail);
        password.setText(signupPassword);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            ((App) getActivity().getApplication()).analyticsSendScreen("Registrazione");
        }
    }

    @OnClick(R.id.proceed)
    void signup() {
        // The checks run in order and stop at the first failure, showing only its message. isBlank
        // treats whitespace-only text as empty, while the repeat check compares exactly, so
        // password x with repeat "x " fails the second check.
        if (StringUtils.isBlank(email.getText().toString()) || StringUtils.isBlank(password.getText().toString())) {
            showErrorMessage(R.string.FIELD_VALIDATION_ERROR);
            return;
        }
        if (!password.getText().toString().equals(passwordRepeat.getText().toString())) {
            showErrorMessage(R.string.CONFIRM_PASSWORD_ERROR);
            return;
        }
        if (!maggiorenne.isChecked()) {
            showErrorMessage(R.string.SIGNUP_MAGGIORENNE_VALIDATION);
            return;
        }

        MasterWS ws = new MasterWS(getActivity(), true, true, false);
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override
            public void onSuccess(String requestName, JSONObject json) {
                // The response can arrive after the fragment has left its activity, or under a
                // host that is not an Owner; in either case nothing happens.
                if (!isAdded() || getActivity() == null || !(getActivity() instanceof Owner)) {
                    return;
                }

                signupEmail = email.getText().toString();
                signupPassword = password.getText().toString();
                ((Owner) getActivity()).loadSignupPrivacyFragment(signupEmail, signupPassword);
            }
        });
        try {
            JSONObject params = new JSONObject();
            params.put("email", email.getText().toString());
            // Only the email is sent here; the password stays local until the Owner receives it.
            ws.request("user_signup_precheck", null, params);
        } catch (JSONException e) {
            // A failure to build the parameters is only logged, and no request is sent.
            Timber.e(e);
        }
    }

    private void showErrorMessage(int stringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(stringId);

        // Set up the buttons
        builder.setPositiveButton(R.string.OK, null);
        // The OK button has no listener and simply dismisses the dialog.
        builder.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes signupEmail and signupPassword so that onCreate can restore them.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
