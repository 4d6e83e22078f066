/*
 * Shows an email and password form and sends both as a user_login request through MasterWS,
 * storing the parsed response with UserLoginManager on success. Views are bound by ButterKnife in
 * onCreateView and released in onDestroyView, so they exist only between those two calls. The
 * signup link hands the typed credentials to the hosting activity when it implements Owner, and it
 * is hidden when the host is a WelcomeActivity. The password reset link opens a URL taken from
 * resources.
 */
package info.done.nios4.welcome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.sellavo.utils.Request;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeLoginFragment extends TransparentFragment {

    /**
     * Hosts implementing this receive the current email and password text when the signup link is
     * tapped.
     */
    public interface Owner {
        void loadSignupFragment(String email, String password);
    }

    @BindView(R.id.login_text)
    TextView loginText;

    @BindView(R.id.email)
    EditText email;

    @BindView(R.id.password)
    EditText password;

    @BindView(R.id.signup_link)
    View signupLink;

    private Unbinder unbinder;

    public static WelcomeLoginFragment newInstance() {
        return new WelcomeLoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_login, container, false);
        unbinder = ButterKnife.bind(this, view);

        loginText.setText(getString(R.string.LOGIN_WHAT_IS, getString(R.string.config_account_name)));
        // Pressing GO, DONE or SEND on the password keyboard hides the keyboard and logs in.
        // Returning true consumes the action, while false lets other actions such as NEXT get
        // their default handling.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                login();
                return true;
            }
            return false;
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so signupLink is already bound here.
        if (requireActivity() instanceof WelcomeActivity) {
            signupLink.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            ((App) getActivity().getApplication()).analyticsSendScreen("Login");
        }
    }

    @OnClick(R.id.login)
    void login() {
        // Logout runs on every attempt before the request is sent, whatever the outcome of the
        // request.
        UserLoginManager.logout(getActivity());
        MasterWS ws = new MasterWS(getActivity(), true, true, false);
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override
            public void onSuccess(String requestName, JSONObject json) {
                // The body is read again from ws.getRawResponse() and mapped by Gson, rather than
                // taken from the json argument.
                UserLoginManager.update(getActivity(), new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("email", email.getText().toString());
        params.put("password", password.getText().toString());
        // Only two entries are sent, under the keys email and password, holding the raw field
        // text.
        ws.request("user_login", params);
    }

    @OnClick(R.id.password_reset_link)
    void passwordResetLink() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_password_reset_url))));
    }

    @OnClick(R.id.signup_link)
    void signup() {
        // Does nothing when the host is not an Owner.
        if (requireActivity() instanceof Owner) {
            ((Owner) requireActivity()).loadSignupFragment(email.getText().toString(), password.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder was set in onCreateView; unbinding twice would throw.
        unbinder.unbind();
    }
}
