/*
 * Shows an editor for a single record field inside a shared toolbar layout. The static factory
 * picks a concrete subclass from the field's type and hands it the field, the name map and the
 * neighbouring fields. onCreateView then adds the subclass's own editor view under the title and
 * toolbar. The toolbar buttons write getCampoEditorValue() into the field, clear the field to
 * null, or ask the listener to switch to a neighbouring field or to close. From onStart to onStop
 * the window status bar takes the editor color on Lollipop and later, and the soft keyboard is
 * shown or hidden as the subclass requests.
 */
package info.done.nios4.editing.editor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.SynconeCampo;

import java.util.Map;

/**
 * Subclasses supply the editor view, the value to store and whether the keyboard is wanted, and
 * may override canClear.
 */
public abstract class CampoEditorFragment extends Fragment {

    /**
     * A null campo makes onCreateView show an empty title and disable both navigation buttons
     * instead of adding an editor view.
     */
    protected SynconeCampo campo = null;
    protected Map<String, SynconeCampo> campiPerNome = null;
    protected SynconeCampo campoPrevious = null;
    protected SynconeCampo campoNext = null;

    /**
     * While null, previous, next and close do nothing, so the buttons have no effect beyond
     * writing the value.
     */
    private Listener listener = null;
    /**
     * Only stored here through setDataSource, for subclasses to read.
     */
    protected Operazionale.DataSource dataSource = null;

    private Unbinder unbinder;
    private int originalStatusBarColor;
    /**
     * True only while originalStatusBarColor holds a color saved by onStart, so onStop restores a
     * real saved value and does so once.
     */
    private boolean originalStatusBarColorChanged = false;

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.previous)
    View previousButton;
    @BindView(R.id.next)
    View nextButton;
    @BindView(R.id.editor_view)
    ViewGroup campoEditorView;
    @BindView(R.id.action_clear)
    View buttonClear;

    // Factory

    public static CampoEditorFragment create(SynconeCampo campo, Map<String, SynconeCampo> campiPerNome, SynconeCampo campoPrevious, SynconeCampo campoNext) {
        CampoEditorFragment fragment;
        // campo must be non-null here. TIPO_INTEGER and TIPO_BIG_INTEGER share one editor,
        // TIPO_ELENCO_STATI reuses the tendina editor, and any unlisted type gets
        // CampoEditorNotImplementedFragment.
        switch (campo.getTipoCampo()) {
            case SynconeCampo.TIPO_TESTO:
                fragment = new CampoEditorTestoFragment();
                break;
            case SynconeCampo.TIPO_NOTA:
                fragment = new CampoEditorNotaFragment();
                break;
            case SynconeCampo.TIPO_IMMAGINE:
                fragment = new CampoEditorImmagineFragment();
                break;
            case SynconeCampo.TIPO_PERCENTUALE:
                fragment = new CampoEditorPercentualeFragment();
                break;
            case SynconeCampo.TIPO_CHECK:
                fragment = new CampoEditorCheckFragment();
                break;
            case SynconeCampo.TIPO_VALUTA:
                fragment = new CampoEditorValutaFragment();
                break;
            case SynconeCampo.TIPO_COLORE:
                fragment = new CampoEditorColoreFragment();
                break;
            case SynconeCampo.TIPO_INTEGER:
            case SynconeCampo.TIPO_BIG_INTEGER:
                fragment = new CampoEditorIntegerFragment();
                break;
            case SynconeCampo.TIPO_REAL:
                fragment = new CampoEditorRealFragment();
                break;
            case SynconeCampo.TIPO_TENDINA:
                fragment = new CampoEditorTendinaFragment();
                break;
            case SynconeCampo.TIPO_TENDINA_INTEGER:
                fragment = new CampoEditorTendinaIntegerFragment();
                break;
            case SynconeCampo.TIPO_CUSTOM_BITWISE:
                fragment = new CampoEditorCustomBitwiseFragment();
                break;
            case SynconeCampo.TIPO_CUSTOM_TENDINA:
                fragment = new CampoEditorCustomTendinaFragment();
                break;
            case SynconeCampo.TIPO_EMAIL:
                fragment = new CampoEditorEmailFragment();
                break;
            case SynconeCampo.TIPO_CONTATORE_GLOBALE:
                fragment = new CampoEditorContatoreFragment();
                break;
            case SynconeCampo.TIPO_DATA_CALENDARIO:
                fragment = new CampoEditorDataOraFragment();
                break;
            case SynconeCampo.TIPO_SOTTOTABELLA:
                fragment = new CampoEditorSottotabellaFragment();
                break;
            case SynconeCampo.TIPO_STATO_DOCUMENTO:
                fragment = new CampoEditorStatoDocumentoFragment();
                break;
            case SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA:
                fragment = new CampoEditorPosizioneGeograficaFragment();
                break;
            case SynconeCampo.TIPO_LINK:
                fragment = new CampoEditorLinkFragment();
                break;
            case SynconeCampo.TIPO_TELEFONO:
                fragment = new CampoEditorTelefonoFragment();
                break;
            case SynconeCampo.TIPO_ELENCO_STATI:
                fragment = new CampoEditorTendinaFragment();
                break;
            case SynconeCampo.TIPO_FILE:
                fragment = new CampoEditorFileFragment();
                break;
            case SynconeCampo.TIPO_RIPARTITORE_VALORE:
                fragment = new CampoEditorRipartitoreValoreFragment();
                break;
            case SynconeCampo.TIPO_FIRMA:
                fragment = new CampoEditorFirmaFragment();
                break;
            case SynconeCampo.TIPO_TENDINA_CHECK:
                fragment = new CampoEditorTendinaCheckFragment();
                break;
            case SynconeCampo.TIPO_ELENCO_UTENTI:
                fragment = new CampoEditorElencoUtentiFragment();
                break;
            default:
                fragment = new CampoEditorNotImplementedFragment();
                break;
        }

        // These are plain field writes, not fragment arguments, so a fragment recreated by the
        // system starts with them null and falls into the campo == null branch of onCreateView.
        fragment.campo = campo;
        fragment.campiPerNome = campiPerNome;
        fragment.campoPrevious = campoPrevious;
        fragment.campoNext = campoNext;
        return fragment;
    }

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores any Icepick-annotated state of this instance; with a null bundle there is
        // nothing to restore.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_campo_editor, container, false);
        // Binding must come first, because every step below touches the bound views. The returned
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, root);

        if (campo != null) {
            title.setText(campo.getEtichetta());
            // Re-running the setters with the stored neighbours disables whichever navigation
            // button has a null neighbour, now that the buttons exist.
            setCampoNext(campoNext);
            setCampoPrevious(campoPrevious);

            // The subclass view is added here, so it must be returned without a parent rather than
            // already attached to the container.
            campoEditorView.addView(onCreateCampoEditorView(inflater, campoEditorView, savedInstanceState));
        } else {
            title.setText("");
            disableToolbarButton(previousButton);
            disableToolbarButton(nextButton);
        }

        // This runs in both branches, so a subclass that returns false from canClear gets a
        // disabled clear button even when there is no field.
        if (!canClear()) {
            disableToolbarButton(buttonClear);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window.getStatusBarColor and setStatusBarColor exist only from API 21, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            originalStatusBarColor = getActivity().getWindow().getStatusBarColor();
            originalStatusBarColorChanged = true;

            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.editor_status_bar_color));
        }

        // Keyboard
        if (isAdded()) {
            // The keyboard is shown for, or hidden from, whatever view currently holds focus in
            // the activity; with no focused view nothing happens.
            View view = requireActivity().getCurrentFocus();
            if (view != null) {
                Context context = requireContext();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (requiresKeyboardOnStart()) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }
    }

    protected void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDataSource(Operazionale.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Called once per onCreateView with campoEditorView as the container; the result is added to
     * it.
     */
    protected abstract View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Whatever this returns becomes the field's value through setObj on every confirming action.
     */
    protected abstract Object getCampoEditorValue();

    /**
     * Read in onStart to choose between showing and hiding the soft keyboard.
     */
    protected abstract boolean requiresKeyboardOnStart();

    /**
     * Used by every confirming button before it navigates or closes; it does nothing when there is
     * no field.
     */
    protected void confirmCampoEditorValue() {
        if (campo != null) {
            campo.setObj(getCampoEditorValue());
        }
    }

    protected void clearCampoEditorValue() {
        if (campo != null) {
            campo.setObj(null);
        }
    }

    /**
     * Navigation alone does not save; callers that should keep the edit call
     * confirmCampoEditorValue first.
     */
    protected void previous() {
        if ((listener != null) && (campoPrevious != null)) {
            listener.onCampoEditorSwitch(campoPrevious);
        }
    }

    protected void next() {
        if ((listener != null) && (campoNext != null)) {
            listener.onCampoEditorSwitch(campoNext);
        }
    }

    // Toolbar button interaction

    @OnClick(R.id.previous)
    void confirmAndPrevious() {
        // The confirm comes first, so the field already holds the edited value when the listener
        // is told to switch.
        confirmCampoEditorValue();
        previous();
    }

    @OnClick(R.id.next)
    void confirmAndNext() {
        confirmCampoEditorValue();
        next();
    }

    @OnClick(R.id.action_ok)
    void confirmAndClose() {
        confirmCampoEditorValue();
        close();
    }

    @OnClick(R.id.action_clear)
    void clearAndClose() {
        // When clearing is not allowed the tap only closes and the stored value is left untouched.
        if (canClear()) {
            clearCampoEditorValue();
        }

        close();
    }

    @OnClick(R.id.action_cancel)
    void close() {
        if (listener != null) {
            listener.onCampoEditorClose();
        }
    }

    /**
     * Example: on the last field campoNext is null, so the editor closes instead of moving on.
     */
    protected void goOn() {
        if (campoNext != null) {
            // Next
            next();
        } else {
            // Close
            close();
        }
    }

    protected void confirmAndGoOn() {
        confirmCampoEditorValue();
        goOn();
    }

    // Behavior

    protected boolean canClear() {
        return true;
    }

    // Next / Previous buttons

    public void setCampoPrevious(SynconeCampo campoPrevious) {
        // The buttons must be bound when this runs, since a null neighbour disables the matching
        // toolbar button.
        this.campoPrevious = campoPrevious;

        if (campoPrevious == null) {
            disableToolbarButton(previousButton);
        }
    }

    public void setCampoNext(SynconeCampo campoNext) {
        this.campoNext = campoNext;

        if (campoNext == null) {
            disableToolbarButton(nextButton);
        }
    }

    private static void disableToolbarButton(View v) {
        v.setEnabled(false);
        // The disabled background gives the button a disabled look, in addition to blocking taps
        // through setEnabled(false).
        v.setBackgroundResource(R.drawable.editor_toolbar_button_bg_disabled);
    }

    // Lifecycle

    @Override
    public void onStop() {
        super.onStop();

        // The flag makes the restore happen only after a matching save in onStart, and resetting
        // it prevents a second restore.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && originalStatusBarColorChanged) {
            getActivity().getWindow().setStatusBarColor(originalStatusBarColor);
            originalStatusBarColorChanged = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind nulls the bound view fields and detaches the click listeners, so no button can
        // call into the fragment after its view is gone.
        unbinder.unbind();

        campoEditorView = null;
    }

    // Listener

    protected interface Listener {
        /**
         * Receives the neighbouring field that the user chose to edit next.
         */
        void onCampoEditorSwitch(SynconeCampo campo);

        void onCampoEditorClose();
    }
}
