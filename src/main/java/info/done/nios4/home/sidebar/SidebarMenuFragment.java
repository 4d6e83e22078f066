/*
 * Builds the sidebar's root menu from the current login state and rebuilds it when a login change
 * or a database update arrives while the fragment is started. Local databases and customize are
 * always listed; cloud databases and logout appear only with a logged-in user, and password entry
 * only when SidebarFragment.silentLoginNotLogged is also set. Items that open a page hand it
 * through loadMenuFragment to the parent SidebarFragment. The EventBus registration spans onStart
 * to onStop, so events sent while stopped are not delivered and onStart rebuilds the menu instead.
 */
package info.done.nios4.home.sidebar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.menu.NiosMenuView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Root of the sidebar's database menu: local and cloud database lists, customize page, password
 * re-entry when the silent login was refused, and logout. Pages open inside the hosting
 * SidebarFragment.
 */
public class SidebarMenuFragment extends Fragment {

    /**
     * Created in onCreateView; refreshMenu writes into it, so it may only run once the view
     * exists, which onStart guarantees.
     */
    private NiosMenuView menuView;

    public static Fragment newInstance() {
        return new SidebarMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuView = NiosMenuView.create(inflater.getContext());
        // Without focus the view leaves BACK to the host, which pops or closes the menu
        menuView.setFocusable(false);
        return menuView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before the first refresh means a login change that lands right after is
        // still delivered and triggers another rebuild.
        EventBus.getDefault().register(this);
        refreshMenu();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring onStart, so no event reaches a stopped
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void refreshMenu() {
        // A refresh posted from OnDatabasesUpdated can run after the fragment is detached, where
        // getString and requireContext would throw.
        if (!isAdded()) return;
        // Items keep this order: local, cloud, password, customize, logout. With no user that is 2
        // items; with a user and a refused silent login it is 5.
        List<NiosMenuItem> items = new ArrayList<>();
        items.add(new NiosMenuItem()
                .label(getString(R.string.LOCAL_SISTEMI_SECTION))
                .color(Color.WHITE)
                .icon(R.drawable.db_local)
                .click((position, tag) -> loadMenuFragment(SidebarDatabasesFragment.newInstanceForLocal())));
        // A null user means nobody is logged in, which hides every cloud-related item below.
        final User user = UserLoginManager.getUser(requireContext());
        if (user != null) {
            items.add(new NiosMenuItem()
                    .label(getString(R.string.SYNCED_SISTEMI_SECTION))
                    .color(Color.WHITE)
                    .icon(R.drawable.db_cloud)
                    .click((position, tag) -> loadMenuFragment(SidebarDatabasesFragment.newInstanceForCloud())));
            if (SidebarFragment.silentLoginNotLogged) {
                items.add(new NiosMenuItem()
                        .label(getString(R.string.SIDEBAR_MENU_PASSWORD))
                        .color(Color.WHITE)
                        .icon(R.drawable.edit)
                        .click((position, tag) -> PasswordEnterDialogFragment.newInstance().show(getParentFragmentManager(), null)));
            }
        }
        items.add(new NiosMenuItem()
                .label(getString(R.string.SIDEBAR_MENU_CUSTOMIZE))
                .color(Color.WHITE)
                .icon(R.drawable.info)
                .click((position, tag) -> loadMenuFragment(SidebarCustomizeFragment.newInstance())));
        if (user != null) {
            items.add(new NiosMenuItem()
                    .label(getString(R.string.SIDEBAR_MENU_LOGOUT))
                    .color(Color.WHITE)
                    .tip(user.email)
                    .icon(R.drawable.power_button)
                    .click((position, tag) -> UserLoginManager.logout(requireContext())));
        }
        menuView.setMenuItems(items);
    }

    /**
     * When the parent is not a SidebarFragment the click does nothing.
     */
    private void loadMenuFragment(Fragment fragment) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SidebarFragment) {
            ((SidebarFragment) parentFragment).loadMenuFragment(fragment);
        }
    }

    /**
     * Delivered on the main thread because refreshMenu touches the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
        refreshMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnDatabasesUpdated(DatabaseManager.DatabasesUpdated event) {
        // Posted: a password re-login clears silentLoginNotLogged only after this event
        menuView.post(this::refreshMenu);
    }
}
