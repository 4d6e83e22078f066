/*
 * Describes one menu entry through chained setters that each store a value and return the same
 * item, so an entry is built in one expression; the adapter and menu view read the fields
 * directly.
 */
package info.done.nios4.menu;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NiosMenuItem {

    protected String label = "";
    protected String tip = null;
    protected int iconResource = 0;
    protected Integer iconTintColor = null;
    protected boolean labelBold = false;
    protected Integer labelColor = null;
    protected Object tag = null;
    protected OnClickListener onClickListener = null;
    protected SubMenuGetter subMenuGetter = null;

// -- Setters

    public NiosMenuItem label(String label) {
        // Null or blank labels are stored as empty text, so the label is never null.
        this.label = StringUtils.defaultIfBlank(label, "");
        return this;
    }

    public NiosMenuItem tip(String tip) {
        // Blank tips become null, and the adapter then hides the tip view.
        this.tip = StringUtils.defaultIfBlank(tip, null);
        return this;
    }

    /**
     * Zero means no icon; the adapter checks for this value.
     */
    public NiosMenuItem icon(int iconResource) {
        this.iconResource = iconResource;
        return this;
    }

    public NiosMenuItem iconTint(Integer colorInt) {
        this.iconTintColor = colorInt;
        return this;
    }

    public NiosMenuItem bold(boolean bold) {
        this.labelBold = bold;
        return this;
    }

    public NiosMenuItem color(Integer colorInt) {
        this.labelColor = colorInt;
        return this;
    }

    public NiosMenuItem tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public NiosMenuItem click(OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }

    /**
     * A non-null getter makes the entry open a submenu when clicked and shows an arrow on its row.
     */
    public NiosMenuItem subMenu(SubMenuGetter subMenuGetter) {
        this.subMenuGetter = subMenuGetter;
        return this;
    }


// -- Listeners

    public interface OnClickListener {
        void onClick(int position, Object tag);
    }

    public interface SubMenuGetter {
        List<NiosMenuItem> getSubMenuItems();
    }


}
