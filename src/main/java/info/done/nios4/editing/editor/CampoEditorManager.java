/*
 * Hosts one field editor fragment at a time in the activity's editor popup. open builds the
 * fragment from the owner's data, puts it into editor_content and shows the popup. close hides the
 * popup, removes the fragment and hides the keyboard. After the activity is recreated, the
 * constructor captures the state of any editor fragment that survived, and the next open applies
 * it, so edits survive rotation. As the fragment's listener, the manager passes switch requests to
 * owner.editorOpen and handles close requests by calling close.
 */
package info.done.nios4.editing.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.SynconeCampo;

import java.util.Map;

public class CampoEditorManager implements CampoEditorFragment.Listener {

    private FragmentActivity activity;

    private View popup;
    private View overlay;

    private boolean opened;
    private Owner owner = null;
    private CampoEditorFragment fragment = null;
    private Fragment.SavedState fragmentInitialState = null;

    /**
     * The owner supplies the neighbouring fields, the name lookup and the expression data source,
     * and reopens the editor on another field.
     */
    public interface Owner {
        Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo);
        SynconeCampo editorGetNextCampo(SynconeCampo campo);
        SynconeCampo editorGetPreviousCampo(SynconeCampo campo);
        void editorOpen(SynconeCampo campo);
        Operazionale.DataSource editorGetDataSource();
    }

    public CampoEditorManager(FragmentActivity activity, Bundle savedInstanceState) {

        this.activity = activity;

        popup = activity.findViewById(R.id.editor_popup);
        overlay = activity.findViewById(R.id.editor_overlay);

        opened = false;
        popup.setVisibility(View.GONE);

        // Tapping the overlay outside the popup closes the editor.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Eventually restore the saved fragment state so we can rotate screen without loss of data.
        if (savedInstanceState != null) {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.editor_content);
            if (f instanceof CampoEditorFragment) {
                // The captured state is used by the next open, whichever field that open is for.
                fragmentInitialState = activity.getSupportFragmentManager().saveFragmentInstanceState(f);
            }
        }

    }

    public void open(SynconeCampo campo, Owner owner) {

        this.owner = owner;
        fragment = CampoEditorFragment.create(
                campo,
                owner.editorGetCampiPerNome(campo),
                owner.editorGetPreviousCampo(campo),
                owner.editorGetNextCampo(campo));
        fragment.setListener(this);
        fragment.setDataSource(owner.editorGetDataSource());
        // setInitialSavedState only works before the fragment is added, so it runs before the
        // transaction and is then consumed.
        if (fragmentInitialState != null) {
            // This gets defined when the activity is restored while the editor was open.
            fragment.setInitialSavedState(fragmentInitialState);
            fragmentInitialState = null;
        }
        // commit throws IllegalStateException after the activity has saved its state. The popup
        // then stays hidden and opened stays false, though the fragment field is already set.
        try {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.editor_content, fragment)
                    .commit();
            popup.setVisibility(View.VISIBLE);
            opened = true;
        } catch (IllegalStateException ignore) { } // Just don't open

    }

    public void close() {

        // These are reset before the transaction, so the manager counts as closed even if the
        // removal fails.
        opened = false;
        popup.setVisibility(View.GONE);
        if (fragment != null) {
            try {
                activity.getSupportFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            } catch (IllegalStateException ignore) { } // Just don't remove
            fragment = null;
        }

        // Eventually kill the keyboard
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

    }

    public boolean isOpen() {
        return opened;
    }

    @Nullable
    public SynconeCampo getOpenedCampo() {
        // Returns null whenever the manager is closed, including after an open whose commit
        // failed.
        if (isOpen() && fragment != null) {
            return fragment.campo;
        } else {
            return null;
        }
    }

    @Override
    public void onCampoEditorSwitch(@Nullable SynconeCampo campo) {
        // A null target field, or having no owner, ends editing instead of switching.
        if (campo != null && owner != null) {
            owner.editorOpen(campo);
        } else {
            close();
        }
    }

    @Override
    public void onCampoEditorClose() {
        close();
    }

    @Nullable
    public CampoEditorFragment getEditorFragment() {
        return fragment;
    }
}
