/*
 * Shows the login fragment and pushes each signup step on the back stack in the content view. It
 * closes itself when a login change event finds a user logged in. It listens on EventBus only
 * while started, and pairs its popup animations in onCreate and finish.
 */
package info.done.nios4.welcome;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.nios4.master.UserLoginManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login screen (with its signup link) for a user who is not logged in. It closes, back to the
 * caller, as soon as a user is logged.
 */
public class LoginActivity extends AppCompatActivity implements WelcomeLoginFragment.Owner, WelcomeSignupFragment.Owner {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the current step
        // and its back stack.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
            // Added without a back stack entry, so Back from the login step closes the activity.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, WelcomeLoginFragment.newInstance()).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
        // The current login state is checked, so an event that leaves no user logged in keeps the
        // screen open.
        if (UserLoginManager.isLogged(this)) finish();
    }

    @Override
    public void loadSignupFragment(String presetEmail, String presetPassword) {
        loadFragment(WelcomeSignupFragment.newInstance(presetEmail, presetPassword));
    }

    @Override
    public void loadSignupPrivacyFragment(String presetEmail, String presetPassword) {
        loadFragment(WelcomeSignupPrivacyFragment.newInstance(presetEmail, presetPassword));
    }

    private void loadFragment(Fragment fragment) {
        // Animated and added to the back stack, so Back returns to the previous step.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit)
                .addToBackStack(null)
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public void finish() {
        super.finish();
        // Mirrors the enter animation set in onCreate.
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }
}
