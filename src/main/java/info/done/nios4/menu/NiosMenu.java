package info.done.nios4.menu;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility builder to show a context menu with a list of items (visualized as dialog, popup or other type of views)
 */
public class NiosMenu {
// -- Menu creation

    private List<NiosMenuItem> items = new ArrayList<>();


    /**
     * Fluent builder: each add method returns this so calls can be chained.
     */
    public static NiosMenu create() {
        return new NiosMenu();
    }

    public NiosMenu addItem(NiosMenuItem item) {
        this.items.add(item);
        return this;
    }

    public NiosMenu addItems(List<NiosMenuItem> items) {
        this.items.addAll(items);
        return this;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }


    /**
     * Returns the live list, so changes made by the caller alter this menu.
     */
    public List<NiosMenuItem> getItems() {
        return items;
    }

// -- Menu displaying

    /**
     * Displays the menu as a popup anchored to an anchor view
     *
     * @param context
     * @param anchor         View to anchor the popup to
     * @param width          Width in DP
     * @param anchorToBottom If true, the menu is placed above the anchor
     * @return
     */
    public NiosMenuPopup showAsPopup(Context context, View anchor, float width, boolean anchorToBottom) {
        // The popup constructor already shows the popup; no separate show call is needed.
        return new NiosMenuPopup(context, items, anchor, width, anchorToBottom);
    }

    /**
     * Displays the menu as a dialog
     *
     * @param fragmentManager
     * @return
     */
    public NiosMenuDialog showAsDialog(FragmentManager fragmentManager) {
        // Shown with a null fragment tag.
        return showAsDialog(fragmentManager, null);
    }

    public NiosMenuDialog showAsDialog(FragmentManager fragmentManager, String tag) {
        NiosMenuDialog dialog = new NiosMenuDialog();
        // The dialog keeps the same list instance, not a copy.
        dialog.setMenuItems(items);
        dialog.show(fragmentManager, tag);
        return dialog;
    }

}
