package info.done.nios4.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.UserLoginManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First screen when there is no database and no user: the slides, then the choice between guest,
 * login and signup. The choice and the following steps are loaded over the slides, which are then
 * hidden. A successful login or signup opens HomeActivity.
 */
public class WelcomeActivity extends AppCompatActivity implements WelcomeLoginFragment.Owner, WelcomeSignupFragment.Owner {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = new ViewPager(this);
        pager.setId(R.id.content);
        setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return WelcomeSlideFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 3;
            }
        });

        // After recreation the choice (or a later step) is still loaded over the slides
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
            pager.setVisibility(View.GONE);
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

    public void start() {
        pager.setVisibility(View.GONE);
        loadFragment(WelcomeChoiceFragment.newInstance(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
        // Logout, which every login starts with, posts this too: only a logged user goes on
        if (UserLoginManager.isLogged(this)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public void loadSignupFragment(String presetEmail, String presetPassword) {
        loadFragment(WelcomeSignupFragment.newInstance(presetEmail, presetPassword));
    }

    @Override
    public void loadSignupPrivacyFragment(String presetEmail, String presetPassword) {
        loadFragment(WelcomeSignupPrivacyFragment.newInstance(presetEmail, presetPassword));
    }

    void loadFragment(Fragment fragment) {
        loadFragment(fragment, false);
    }

    /**
     * With shuffle, the fragment is swapped with no animation and no back stack entry.
     */
    void loadFragment(Fragment fragment, boolean shuffle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!shuffle) {
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
            transaction.addToBackStack(null);
        }
        transaction.replace(android.R.id.content, fragment).commit();
    }
}
