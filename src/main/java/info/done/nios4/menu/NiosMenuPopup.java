package info.done.nios4.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import info.done.nios4.R;

import java.util.List;

/**
 * Shows a NiosMenuView in a focusable popup window below an anchor, or above it when
 * anchorToBottom is set. The constructor opens the popup before loading the items, then measures
 * and places it; the view calls onNiosMenuListResize when a submenu slide starts and ends, which
 * repeats that measuring. fixPosition caps the height at the space the window manager reports for
 * the anchor minus a 10 dp margin, and checkPosition moves the popup above the anchor again if its
 * content ended up lower.
 */
public class NiosMenuPopup extends PopupWindow implements NiosMenuView.Listener {

    private View contentView;
    private NiosMenuView menuView;
    private View anchor;
    private boolean anchorToBottom;
    private int availableHeightMargin;


    public NiosMenuPopup(Context context, List<NiosMenuItem> items, View anchor, float width, boolean anchorToBottom) {
        super(context);

        // -- Popup
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_nios_menu, null);
        menuView = contentView.findViewById(R.id.menu);
        menuView.setListener(this);
        setContentView(contentView);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width argument is in dp and is converted to pixels here.
        setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // -- Open
        this.anchor = anchor;
        this.anchorToBottom = anchorToBottom;
        showAsDropDown(anchor);

        // -- Menu Items
        menuView.setMenuItems(items);
        // 10 dp kept free below the available height when measuring.
        availableHeightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        resizeMeasuringList();
    }


    public boolean isEmpty() {
        return menuView != null && menuView.isEmpty();
    }

    /**
     * Measures the available height and sets it as maximum height
     */
    private void resizeMeasuringList() {
        // From API 24 the size and position are fixed right away; on every version the posted
        // check runs again after the next layout pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) fixPosition();
        contentView.post(new Runnable() {
            @Override
            public void run() {
                checkPosition();
            }
        });

    }

    private void fixPosition() {
        // Measure height and subtract any fixed positioning offsets to set as maximum
        contentView.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getMaxAvailableHeight(anchor) - availableHeightMargin, View.MeasureSpec.AT_MOST));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        // Example: with a 48 px anchor and a measured height of 300 px, anchorToBottom gives a y
        // offset of -348 from the drop-down position, so the popup's bottom edge meets the
        // anchor's top.
        update(anchor, 0, anchorToBottom ? 0 - anchor.getHeight() - height : 0, width, height);
    }

    private void checkPosition() {
        if (anchorToBottom) {
            int[] contentLoc = new int[2];
            int[] anchorLoc = new int[2];
            contentView.getLocationOnScreen(contentLoc);
            anchor.getLocationOnScreen(anchorLoc);

            // A larger screen y means the content starts below the anchor's top, so the popup is
            // not above the anchor and is placed again.
            if (contentLoc[1] > anchorLoc[1]) {
                fixPosition();
            }
        }
    }


// -- NiosMenuView listener

    @Override
    public void onNiosMenuDismiss() {
        dismiss();
    }

    @Override
    public void onNiosMenuListChanged(int itemsCount) {
    }

    @Override
    public void onNiosMenuListResize() {
        resizeMeasuringList();
    }

}
