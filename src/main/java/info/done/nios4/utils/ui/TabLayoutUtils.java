package info.done.nios4.utils.ui;

import com.google.android.material.tabs.TabLayout;

public final class TabLayoutUtils {

    /**
     * Does nothing on every event, so a subclass overrides only the ones it needs.
     */
    public static class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        @Override public void onTabSelected(TabLayout.Tab tab) {}
        @Override public void onTabUnselected(TabLayout.Tab tab) {}
        @Override public void onTabReselected(TabLayout.Tab tab) {}
    }

}
