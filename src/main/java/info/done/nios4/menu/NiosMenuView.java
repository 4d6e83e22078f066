package info.done.nios4.menu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.utils.ui.AnimatorUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Shows a menu with nested submenus using two list views that swap roles at each level. A deque
 * holds one item list per level, and the depth of the last level modulo the number of lists picks
 * the list and adapter that show it. Moving forward or back changes the deque, loads the new level
 * into its list, and slides the old and new lists sideways. Clicks and the back key drive
 * navigation, and a Listener lets the host close the menu, react to item counts, or resize during
 * slides.
 */
public class NiosMenuView extends FrameLayout implements View.OnKeyListener {

    @BindViews({R.id.list_a, R.id.list_b})
    ListView[] lists = null;
    @BindView(R.id.lists_wrapper)
    ViewGroup listsWrapper;
    private NiosMenuItemAdapter[] adapters;

    /**
     * The first element is the root menu; each forward step appends a submenu list and each back
     * step removes the last one.
     */
    private Deque<List<NiosMenuItem>> items = new ArrayDeque<>();
    private Listener listener = null;
    @BindInt(R.integer.menu_slide_duration)
    int animationSlideDuration;


    @SuppressWarnings("unused")
    public NiosMenuView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public NiosMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
    public NiosMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static NiosMenuView create(Context context) {
        return new NiosMenuView(context);
    }

    private void init() {
        // -- Inflate view
        inflate(getContext(), R.layout.view_nios_menu, this);
        // Binding must follow the inflate, because the bound lists and wrapper exist only after
        // it.
        ButterKnife.bind(this);


        // -- Lists
        adapters = new NiosMenuItemAdapter[lists.length];
        for (int i = 0; i < lists.length; i++) {
            adapters[i] = new NiosMenuItemAdapter(getContext());
            lists[i].setAdapter(adapters[i]);
            lists[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < lists.length; i++) {
            lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NiosMenuItem item = (NiosMenuItem) parent.getAdapter().getItem(position);

                    // The click callback runs before any navigation, so an item with both a
                    // listener and a submenu triggers both; an item without a submenu closes the
                    // menu.
                    if (item.onClickListener != null) item.onClickListener.onClick(position, item.tag);

                    if (item.subMenuGetter != null) {
                        navigateForward(position);
                    } else if (listener != null) {
                        listener.onNiosMenuDismiss();
                    }
                }
            });
        }

        // -- Handling BACK button in navigation
        setFocusable(true);
        // Focus in touch mode lets the key listener receive the back key.
        setFocusableInTouchMode(true);
        setOnKeyListener(this);
        requestFocus();

    }

// -- Setters and Getters

    /**
     * Sets main menu items (replacing already loaded ones)
     *
     * @param mainMenuItems
     */
    public void setMenuItems(List<NiosMenuItem> mainMenuItems) {
        items.clear();
        items.add(mainMenuItems);
        refreshList();
    }

    /**
     * Registers listener (replacing previous ones)
     *
     * @param listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

// -- Navigation and Listeners

    public boolean isEmpty() {
        // Empty when no level exists or the root level has no items.
        return items.isEmpty() || items.getFirst().isEmpty();
    }


    public int getNavigationDepth() {
        return items.size() - 1;
    }

    public void navigateForward(int position) {
        // The position refers to the level on screen, which is always the last one in the deque.
        NiosMenuItem item = items.getLast().get(position);
        if (item.subMenuGetter != null) {
            items.add(item.subMenuGetter.getSubMenuItems());
            refreshList();
            slide(true);
        }
    }

    public void navigateBack() {
        if (items.size() > 1) {
            items.removeLast();
            refreshList();
            slide(false);
        } else if (listener != null) {
            listener.onNiosMenuDismiss();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed on both press and release, but navigation runs only on
            // release, so one press moves one level.
            if (event.getAction() == KeyEvent.ACTION_UP) navigateBack();
            return true;
        }
        return false;
    }

// -- Adapter and Animation

    private void refreshList() {
        if (adapters == null || items.isEmpty()) return;
        // Example: depth 0 uses list 0, depth 1 list 1, depth 2 list 0 again.
        int index = getNavigationDepth() % adapters.length;
        adapters[index].setItems(items.getLast());
        if (lists != null) lists[index].setSelection(0);
        if (listener != null) {
            listener.onNiosMenuListChanged(adapters[index].getCount());
        }
    }

    private void slide(final boolean forward) {
        if (listsWrapper == null || lists == null) return;
        final int width = listsWrapper.getWidth();
        // Runs after the deque changed, so indexNext is the outgoing list and indexPrevious the
        // incoming one. Example: forward from depth 0 to 1 slides list 0 out to the left and list
        // 1 in from the right; back from 1 to 0 slides list 1 out to the right and list 0 in from
        // the left.
        final int indexNext = (getNavigationDepth() + (forward ? -1 : 1)) % lists.length;
        final int indexPrevious = getNavigationDepth() % lists.length;
        ObjectAnimator aNext = ObjectAnimator.ofFloat(lists[indexNext], "translationX", 0, forward ? 0 - width : width);
        ObjectAnimator aPrevious = ObjectAnimator.ofFloat(lists[indexPrevious], "translationX", forward ? width : 0 - width, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(animationSlideDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(aNext, aPrevious);
        set.addListener(new AnimatorUtils.Listener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both lists are visible while sliding; at the end the outgoing list is hidden,
                // leaving only the current level.
                lists[indexNext].setVisibility(VISIBLE);
                lists[indexPrevious].setVisibility(VISIBLE);
                if (listener != null) listener.onNiosMenuListResize();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lists[indexNext].setVisibility(View.GONE);
                if (listener != null) listener.onNiosMenuListResize();
            }
        });
        set.start();
    }


// -- Classes/Interfaces


    public interface Listener {
        void onNiosMenuListChanged(int itemsCount); // For NiosMenuDialog to keep children vertically-centered when it has fewer than 4 items

        void onNiosMenuDismiss();

        void onNiosMenuListResize(); // Reposition NiosMenuPopup within container
    }


}
