/*
 * Shows a menu in a dialog fragment by hosting a NiosMenuView from its layout and acting as that
 * view's listener. Items can be set before or after the view exists: setMenuItems stores them and
 * passes them on only if the view is bound, and onActivityCreated passes stored items once the
 * view is ready. The view's callbacks close the dialog or adjust the list margins, and onStart
 * closes a dialog that has nothing to show.
 */
package info.done.nios4.menu;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4.R;

import java.util.List;

public class NiosMenuDialog extends DialogFragment implements NiosMenuView.Listener {

    private List<NiosMenuItem> items = null;

    @BindDimen(R.dimen.menu_vertical_padding)
    int verticalPadding;
    @BindView(R.id.menu)
    NiosMenuView menuView = null;
    private Unbinder unbinder;


    public void setMenuItems(List<NiosMenuItem> items) {
        this.items = items;
        // menuView is null until onCreateView binds it, so items set earlier are only stored here
        // and applied in onActivityCreated.
        if (menuView != null) menuView.setMenuItems(items);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_nios_menu, container);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCancelable(true);
        menuView.setListener(this);
        if (items != null) menuView.setMenuItems(items);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isEmpty()) dismiss(); // When there is no content, closing the dialog
    }

    public boolean isEmpty() {
        // Empty when no list was ever set, when the list has no entries, or when the bound view
        // reports an empty root level.
        return (items == null || items.isEmpty() || (menuView != null && menuView.isEmpty()));
    }

// -- NiosMenuView listener

    @Override
    public void onNiosMenuDismiss() {
        dismiss();
    }

    @Override
    public void onNiosMenuListResize() {
    }

    @Override
    public void onNiosMenuListChanged(int itemsCount) {
        if (menuView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuView.getLayoutParams();
            // Example: with 3 items both margins become verticalPadding; with 4 or more they
            // become 0.
            int margins = (itemsCount < 4) ? verticalPadding : 0;
            if (margins != params.topMargin || margins != params.bottomMargin) { // Sets margins, so the menu keeps a center y position if it has less then 4 items
                params.bottomMargin = margins;
                params.topMargin = margins;
                menuView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinding sets menuView back to null, so a later setMenuItems call only stores the list.
        unbinder.unbind();
        super.onDestroyView();
    }

}
