/*
 * Shows a bundled privacy page in a WebView during signup, then creates the account and logs it
 * in. The signup button stays hidden until the page has loaded. Tapping it runs the page's
 * getPrivacyFlags script, which returns JSON through the "Android" bridge to gotPrivacyFlags. That
 * method posts user_signup, and on success onSignupConfirm logs out and sends user_login. If login
 * fails with not_logged_unconfirmed, a confirmation dialog opens, and its ConfirmEvent comes back
 * over EventBus to onSignupConfirm, which retries the login while the fragment is started.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.sellavo.utils.Request;

import icepick.Icepick;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WelcomeSignupPrivacyFragment extends TransparentFragment {
    /**
     * Both are read from the arguments in onCreate and sent unchanged in the user_signup and
     * user_login requests.
     */
    private String email;
    private String password;

    @BindView(R.id.web_view_wrapper) ViewGroup webViewWrapper;
    @BindView(R.id.web_view) WebView webView;
    @BindView(R.id.signup_button) View signupButton;

    private Unbinder unbinder;

    public WelcomeSignupPrivacyFragment() {
        super();
    }

    /**
     * The credentials go into the arguments bundle, so onCreate finds them again when the system
     * re-creates the fragment.
     */
    public static WelcomeSignupPrivacyFragment newInstance(String email, String password) {
        WelcomeSignupPrivacyFragment fragment = new WelcomeSignupPrivacyFragment();

        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        email = getArguments().getString("email");
        password = getArguments().getString("password");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_signup_privacy, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The button is shown only from onPageFinished, so the page script that signup() calls has
        // been loaded before the user can tap.
        signupButton.setVisibility(View.GONE);

        // Privacy
        webView.getSettings().setTextZoom(100);
        // JavaScript is needed for the page's own script and for the "javascript:" URL that
        // signup() loads.
        webView.getSettings().setJavaScriptEnabled(true);
        // The object is exposed to the page as window.Android, so page script can call
        // Android.gotPrivacyFlags with a JSON object string.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void gotPrivacyFlags(String json) {
                WelcomeSignupPrivacyFragment.this.gotPrivacyFlags(json);
            }
        }, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Wait layout
                if(isAdded() && webViewWrapper != null) {
                    webViewWrapper.requestLayout();
                    signupButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Any LANG value other than "it" loads the English page.
        if(getString(R.string.LANG).equals("it")) {
            webView.loadUrl("file:///android_asset/privacy/signup_it.html");
        }
        else {
            webView.loadUrl("file:///android_asset/privacy/signup_en.html");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fragment is registered only between onStart and onStop, so a ConfirmEvent from the
        // dialog reaches onSignupConfirm only in that window.
        EventBus.getDefault().register(this);

        // Analytics
        if(getActivity() != null)
            ((App) getActivity().getApplication()).analyticsSendScreen("Registrazione: privacy");
    }

    @OnClick(R.id.signup_button) void signup() {
        // The flags do not come back as a return value. They arrive later through the bridge's
        // gotPrivacyFlags callback.
        webView.loadUrl("javascript:window.getPrivacyFlags()");
    }

    private void gotPrivacyFlags(String json) {
        MasterWS ws = new MasterWS(getActivity(), true, true, false);
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override
            public void onSuccess(String text, JSONObject response) {
                // The response is ignored, and login follows at once with a null event, which
                // onSignupConfirm never reads.
                if(isAdded() && getActivity() != null)
                    onSignupConfirm(null);
            }
        });

        // Build post data as JSONObject
        try {
            JSONObject data = new JSONObject();

            data.put("email", email);
            data.put("password", password);
            // The bridge string must parse as a JSON object. Otherwise the JSONException is logged
            // and no signup request is sent.
            data.put("privacy_flags", new JSONObject(json));
            data.put("no_email_confirmation", true);

            data.put("system", getString(R.string.config_system));
            data.put("dos", "Android");
            data.put("dmodel", App.getDeviceName());
            data.put("locale", Locale.getDefault().toString());

            ws.request("user_signup", null, data);
        }
        catch(JSONException e) {
            Timber.e(e);
        }
    }

    /* Actions */

    @Subscribe public void onSignupConfirm(WelcomeSignupConfirmationDialogFragment.ConfirmEvent event) {
        // Logout
        UserLoginManager.logout(getActivity());

        // Login
        final MasterWS ws = new MasterWS(getActivity(), true, true, false);
        // Gson parses the raw response text into a LoginResponse instead of reading the JSONObject
        // it was handed.
        ws.addEventListener(new Request.EventListener<JSONObject>() {
            @Override
            public void onSuccess(String text, JSONObject response) {
                Gson gson = new Gson();

                UserLoginManager.LoginResponse loginResponse = gson.fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class);
                UserLoginManager.update(getActivity(), loginResponse);
            }
        });
        // Only the not_logged_unconfirmed error opens the confirmation dialog. Confirming it sends
        // a ConfirmEvent that runs this method again.
        ws.addErrorMessageDismissListener(new MasterWS.ErrorMessageDismissListener() {
            @Override
            public void onErrorMessageDismiss(String error, String message) {
                if(error.equals("not_logged_unconfirmed")) {
                    WelcomeSignupConfirmationDialogFragment.newInstance(email).show(getChildFragmentManager(), null);
                }
            }
        });

        // Login sends only the two credentials, as a plain map rather than a JSON body.
        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        ws.request("user_login", data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // No field here carries an Icepick annotation, so the credentials survive through the
        // arguments bundle, not through this state.
        Icepick.saveInstanceState(this, savedInstanceState);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views, which is why the page-finished callback checks webViewWrapper
        // for null.
        unbinder.unbind();
    }
}
