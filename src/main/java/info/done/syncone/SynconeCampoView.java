/*
 * Renders one SynconeCampo field inside a FrameLayout, either as a detail row or as a grid cell.
 * inflate must run first: it picks the layout from the host type, caches the child views it finds
 * and sets the default colours. configureWithEntry then registers this view as the field's
 * observer, applies colours from the field's style JSON, shows or hides the colour swatch, icons,
 * thumbnail and action tip, and writes the formatted value into the text label. objChanged and
 * setHighlightBackground both go through refresh, which reruns configureWithEntry with the current
 * field and mode. The static helpers at the end format values, numbers, dates and bitwise choice
 * lists without needing a view.
 */
package info.done.syncone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.DrawableUtils;
import info.done.nios4.utils.ui.DrawablesPresets;
import info.done.nios4.utils.ui.ViewUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SynconeCampoView extends FrameLayout implements SynconeCampo.ObjObserver {



    /**
     * These are instance fields rather than constants: inflate overwrites some of them from
     * resources for the chosen host, and configureWithEntry falls back to them whenever the style
     * JSON lacks the matching key.
     */
    public int DEFAULT_BG_COLOR = Color.WHITE;
    public int DEFAULT_BO_COLOR = Color.GRAY;
    public int DEFAULT_FG_COLOR = Color.BLACK;
    public int DEFAULT_LB_COLOR = Color.BLACK;

    /**
     * Only TEMPLATE_ROWS selects the grid layout. TEMPLATE_MODULAR_FOOTER only changes the button
     * minimum height; every other host shares the detail layout.
     */
    public enum CampoViewHost {
        STATIC, DYNAMIC,
        TEMPLATE_STATIC_HEADER, TEMPLATE_DYNAMIC_HEADER, TEMPLATE_ROWS,
        TEMPLATE_DYNAMIC_FOOTER, TEMPLATE_STATIC_FOOTER, TEMPLATE_MODULAR_FOOTER,
    }
    /**
     * FORCE_RIGHT is the only value getTextAlignment reads; inflate sets SHORT for grid rows, and
     * the mode is otherwise just stored and passed along.
     */
    public enum CampoMode { NONE, MEDIUM, SHORT, LARGE, FORCE_RIGHT }


    private View background;
    /**
     * These stay null when the grid layout is inflated, which is why every use of them is
     * null-checked.
     */
    private View border = null;
    private View content = null;
    private View pulsante = null;
    private ImageView pulsanteIcon = null;
    private TextView etichettaLabel = null;

    private View actionTip;
    private TextView actionTipLabel;
    private ImageView actionTipIcon;

    private View dividerLeft = null, dividerRight = null;
    /**
     * Holds the button's layout-defined background, taken away in inflate and put back only while
     * the field is a button, so that only buttons show click feedback.
     */
    private Drawable pulsanteClickBackground = null;


    private TextView textLabel;
    private View colorWrapper;
    private View color;
    private ImageView thumb;
    private ImageView icon;
    /**
     * When non-null this wins over both the style colour and DEFAULT_BG_COLOR.
     */
    private Integer highlightColor = null;

    private Listener listener = null;

    private SynconeCampo campo = null;
    private CampoMode campoMode = CampoMode.MEDIUM;
    private CampoViewHost campoViewHost = CampoViewHost.DYNAMIC;
    /**
     * The text written for the last configured value; it is reset at each configure and read back
     * through getValueDescription.
     */
    private String valueDescription = "";


    // REGION Initialization

    public SynconeCampoView(Context context) {
        this(context, null);
    }

    public SynconeCampoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SynconeCampoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A tap on the whole view is forwarded to the listener; with no listener set the click
        // does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.hasBeenSelected(SynconeCampoView.this);
            }
        });
    }

    public interface Listener {
        void hasBeenSelected(SynconeCampoView dcv);
    }

    /**
     * Must run before configureWithEntry, which dereferences textLabel without a null check. Grid
     * rows switch to SHORT mode and get the grid layout with both dividers hidden; every other
     * host gets the detail layout with its button, border, label, thumbnail and action tip.
     */
    public void inflate(CampoViewHost viewHost){
        campoViewHost = viewHost;
        if (viewHost == CampoViewHost.TEMPLATE_ROWS) {
            campoMode = CampoMode.SHORT;

            // In grid mode only the background default changes; the border default stays gray.
            DEFAULT_BG_COLOR = getContext().getResources().getColor(info.done.nios4.R.color.grid_cell_bg);

            LayoutInflater.from(getContext()).inflate(R.layout.item_syncone_campo_grid, this);
            dividerLeft = findViewById(R.id.divider_left);
            dividerRight = findViewById(R.id.divider_right);
            setGridDividerVisibility(Gravity.LEFT, false);
            setGridDividerVisibility(Gravity.RIGHT, false);
        }
        else {

            DEFAULT_BG_COLOR = getContext().getResources().getColor(info.done.nios4.R.color.dettaglio_bg);
            DEFAULT_BO_COLOR = getContext().getResources().getColor(info.done.nios4.R.color.dettaglio_border);

            LayoutInflater.from(getContext()).inflate(R.layout.item_syncone_campo, this);

            content = findViewById(R.id.content);
            pulsante = findViewById(R.id.pulsante);
            pulsanteIcon = findViewById(R.id.pulsante_icon);
            border = findViewById(R.id.border);
            etichettaLabel = findViewById(R.id.etichetta);
            thumb = findViewById(R.id.thumb);

            actionTip = findViewById(R.id.action_tip);
            actionTipLabel = findViewById(R.id.action_tip_label);
            actionTipIcon = findViewById(R.id.action_tip_icon);
            // The action tip starts hidden and is shown only when configureWithEntry finds one on
            // the field.
            if (actionTip != null)
                ViewUtils.setVisibility(actionTip, false);
        }

        // These ids are looked up in whichever layout was just inflated, so any of them may be
        // absent from it and left null.
        background = findViewById(R.id.background);
        textLabel = findViewById(R.id.text);
        colorWrapper = findViewById(R.id.color_wrapper);
        color = findViewById(R.id.color);
        icon = findViewById(R.id.icon);

        // also remove background from pulsante
        if (pulsante != null) {
            // The background is saved before it is cleared so that configureWithEntry can restore
            // it for button fields.
            pulsanteClickBackground = pulsante.getBackground();
            pulsante.setBackground(null);
        }

        if (colorWrapper != null)
            ViewUtils.setVisibility(colorWrapper, false);
    }


    /**
     * LEFT and START both address the left divider, and RIGHT and END the right one; any other
     * gravity is ignored. In the detail layout the dividers are null, so this does nothing there.
     */
    public void setGridDividerVisibility(int side, boolean visibility){
        switch (side) {
            case Gravity.LEFT:
            case Gravity.START:
                if (dividerLeft != null)
                    dividerLeft.setVisibility(visibility ? View.VISIBLE : View.GONE);
                break;
            case Gravity.RIGHT:
            case Gravity.END:
                if (dividerRight != null)
                    dividerRight.setVisibility(visibility ? View.VISIBLE : View.GONE);
                break;
        }
    }


    // REGION Init

    public void configureWithEntry(SynconeCampo entry, CampoMode mode) {
        Context context = getContext();

        // observing
        if (entry != campo) {
            if (campo != null) campo.removeObjObserver(this);
            if (entry != null) entry.addObjObserver(this);
            campo = entry;
        }
        campoMode = mode;


        // With no field, the type counts as TIPO_UNDEFINED and every style lookup uses the
        // defaults.
        int tipoCampo = campo == null ? SynconeCampo.TIPO_UNDEFINED : campo.getTipoCampo();
        boolean inTable = campoViewHost == CampoViewHost.TEMPLATE_ROWS;
        JSONObject jsonStile = campo != null ? campo.getJsonStile() : null;

        // Background precedence is highlight, then the style key (CCS in grid rows, CDS
        // elsewhere), then the default; for example, with no highlight and a detail host, a style
        // of {"CDS": -1} gives -1, which is opaque white.
        int colorBg = highlightColor != null ? highlightColor :
                        jsonStile != null ? jsonStile.optInt(inTable ? "CCS" : "CDS", DEFAULT_BG_COLOR) :
                        DEFAULT_BG_COLOR;
        int colorBd = jsonStile != null ?         jsonStile.optInt("CBO", DEFAULT_BO_COLOR) : DEFAULT_BO_COLOR;
        int colorFg = jsonStile != null ? jsonStile.optInt(inTable ? "CCT" : "CDT", DEFAULT_FG_COLOR) : DEFAULT_FG_COLOR;
        int colorLb = jsonStile != null ?         jsonStile.optInt("CTE", DEFAULT_LB_COLOR) : DEFAULT_LB_COLOR;

        // TF is passed directly as the Typeface style to setTypeface; 0 means normal.
        int typeface = jsonStile != null ? jsonStile.optInt("TF", 0) : 0;

        boolean isPulsante = tipoCampo == SynconeCampo.TIPO_PULSANTE;
        boolean isSetVar = tipoCampo == SynconeCampo.TIPO_TESTADESCRITTIVA;
        // Buttons and descriptive headers hide the label and border and show their etichetta as
        // the value text instead.
        boolean hideLabel = isPulsante || isSetVar; // etichetta

        // label
        if (etichettaLabel != null)
            ViewUtils.setVisibility(etichettaLabel, !hideLabel);
        if (border != null)
            ViewUtils.setVisibility(border, !hideLabel);
        if (content != null) {
            // Only buttons outside the modular footer get the taller minimum height; it is set
            // back to 0 otherwise because the same view can be reconfigured with another field.
            if (isPulsante && campoViewHost != CampoViewHost.TEMPLATE_MODULAR_FOOTER)
                content.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.dettaglio_campo_pulsante_min_height));
            else
                content.setMinimumHeight(0);
        }


        if (background != null) background.setBackgroundColor(colorBg);
        if (border != null) border.setBackgroundColor(colorBd);
        if (etichettaLabel != null) etichettaLabel.setTextColor(colorLb);
        if (textLabel != null) textLabel.setTextColor(colorFg);
        if (textLabel != null) textLabel.setTypeface(null, typeface);
        if (pulsante != null && pulsanteIcon != null) {
            // Buttons regain the saved click background, and their icon is the menu preset picked
            // by the IMAGE parameter and tinted with the text colour; an IMAGE of 0 or less hides
            // the icon.
            if (isPulsante) {
                pulsante.setBackground(pulsanteClickBackground);
                int image = campo.getJsonParametriOrEmpty().optInt("IMAGE", 0);
                pulsanteIcon.setImageResource(DrawablesPresets.getMenuIconResource(context, image, true));
                pulsanteIcon.setColorFilter(colorFg);
                pulsanteIcon.setVisibility(image > 0 ? VISIBLE : GONE);
            } else {
                pulsante.setBackground(null);
                pulsanteIcon.setVisibility(GONE);
            }
        }


        if (colorWrapper != null && color != null) {
            // The swatch is shown for three types: a colour field uses its own colour, a status
            // list looks up the item by field name, table and value, and a document status looks
            // it up in its own list; white is used when no item matches.
            if (tipoCampo == SynconeCampo.TIPO_COLORE) {
                ViewUtils.setVisibility(colorWrapper, true);
                color.setBackgroundColor(campo.getObjColore());
            }
            else if (tipoCampo == SynconeCampo.TIPO_ELENCO_STATI) {
                ViewUtils.setVisibility(colorWrapper, true);
                SynconeElencoProvider.Item elenco = SynconeElencoProvider.get().itemForElencoByValore(
                        context, campo.getNomeCampo(), campo.getNomeTabella(), campo.getObj().toString());
                color.setBackgroundColor(elenco != null ? elenco.getColor() : Color.WHITE);
            }
            else if (tipoCampo == SynconeCampo.TIPO_STATO_DOCUMENTO) {
                ViewUtils.setVisibility(colorWrapper, true);
                SynconeElencoProvider.Item elenco = SynconeElencoProvider.itemForElencoByValore(
                        SynconeElencoProvider.listForStatoDocumento(campo), campo.getObj().toString());
                color.setBackgroundColor(elenco != null ? elenco.getColor() : Color.WHITE);
            }
            else {
                ViewUtils.setVisibility(colorWrapper, false);
            }
        }

        if (icon != null) {
            // Image, file and signature fields show an icon that is dimmed to 0.3 alpha when
            // empty; image and file show an add icon when empty, while a signature keeps the
            // gesture icon in both cases.
            if (tipoCampo == SynconeCampo.TIPO_IMMAGINE || tipoCampo == SynconeCampo.TIPO_FILE || tipoCampo == SynconeCampo.TIPO_FIRMA) {
                ViewUtils.setVisibility(icon, true);
                icon.setAlpha(campo.isEmpty() ? 0.3f : 1.0f);

                if (tipoCampo == SynconeCampo.TIPO_IMMAGINE)
                    icon.setImageResource(!campo.isEmpty() ? R.drawable.ic_image_black_24dp : R.drawable.ic_add_black_24dp);
                else if (tipoCampo == SynconeCampo.TIPO_FIRMA)
                    icon.setImageResource(R.drawable.ic_gesture_black_24dp);
                else
                    icon.setImageResource(!campo.isEmpty() ? R.drawable.ic_attachment_black_24dp : R.drawable.ic_add_black_24dp);
            }
            else {
                ViewUtils.setVisibility(icon, false);
            }
        }



        if (thumb != null) {
            // The thumbnail starts hidden and replaces the icon only for a non-empty image or
            // signature whose file the current file manager can resolve; the local file is loaded
            // if it exists, otherwise the server URL.
            ViewUtils.setVisibility(thumb, false);
            if (campo != null && (tipoCampo == SynconeCampo.TIPO_IMMAGINE || tipoCampo == SynconeCampo.TIPO_FIRMA) && !campo.isEmpty()) {
                SynconeFileManager fileManager = DatabaseManager.getCurrentFileManager(context);
                if (fileManager != null) {
                    File campofile = fileManager.getFileForCampo(campo);
                    if (campofile != null) {
                        ViewUtils.setVisibility(thumb, true);
                        ViewUtils.setVisibility(icon, false);
                        if (campofile.exists())
                            Picasso.with(context).load(campofile).fit().centerInside().into(thumb);
                        else {
                            // Carica da URL
                            String url = fileManager.getServerURLForCampo(context, campo, null, false);
                            Picasso.with(context).load(url).fit().centerInside().into(thumb);
                        }
                    }
                }
            }
        }



        if (actionTip != null && actionTipLabel != null && actionTipIcon != null) {

            // A label that is not blank uses the tip colour, or a light text colour when there is
            // none. The icon's background shape takes the same tint. The container is clickable
            // and enabled only when the field supplies a click listener.
            if (campo != null && campo.hasActionTip()) {
                String label = campo.getActionTipLabel();
                Integer tint = campo.getActionTipIconColor();

                // Label

                if (StringUtils.isNotBlank(label)) {
                    actionTipLabel.setText(label);
                    actionTipLabel.setTextColor(tint != null ? tint : ContextCompat.getColor(context, R.color.text_ultra_light));
                    ViewUtils.setVisibility(actionTipLabel, true);
                }
                else {
                    ViewUtils.setVisibility(actionTipLabel, false);
                }

                // Icon

                Integer iconPngResource = campo.getActionTipIcon();
                if (iconPngResource != null && iconPngResource != 0) {
                    actionTipIcon.setImageResource(iconPngResource);
                    DrawableUtils.setShapeSolidColor(actionTipIcon.getBackground(), tint);
                    ViewUtils.setVisibility(actionTipIcon,true);
                }
                else {
                    ViewUtils.setVisibility(actionTipIcon, false);
                }

                // Container

                View.OnClickListener actionTipOnClick = campo.getActionTipOnClick();
                actionTip.setOnClickListener(actionTipOnClick);
                actionTip.setClickable(actionTipOnClick != null);
                actionTip.setEnabled(actionTipOnClick != null);
                ViewUtils.setVisibility(actionTip, true);

            }
            else {
                ViewUtils.setVisibility(actionTip, false);
            }
        }



        // Text and description are cleared first so a value from a previously shown field never
        // lingers when this one turns out to be empty.
        if (etichettaLabel != null) etichettaLabel.setText(campo != null ? campo.getEtichetta() : "");
        textLabel.setText("");
        valueDescription = "";

        // A button or header counts as not empty even when its value is empty, so it still reaches
        // the switch and gets its etichetta as text.
        boolean empty = campo == null || (campo.isEmpty() && !hideLabel);
        if (!empty) {
            Object value = campo.getObj();
            JSONObject parameters = campo.getJsonParametri();
            JSONArray choices;

            // The formatter is built for every type, but only the numeric cases below use it.
            NumberFormat format = numberFormatterForTipoCampo(tipoCampo, campo.getJsonParametri());
            switch (tipoCampo) {

                //numeric

                case SynconeCampo.TIPO_PERCENTUALE:
                    // With ND set to "1", a value of 12.345 becomes "12.3 %", using the decimal
                    // separator of the default locale.
                    valueDescription = format.format(value) + " %";
                    break;

                case SynconeCampo.TIPO_VALUTA:
                case SynconeCampo.TIPO_INTEGER:
                case SynconeCampo.TIPO_REAL:
                case SynconeCampo.TIPO_BIG_INTEGER:
                    valueDescription = format.format(value);
                    break;

                // selectable

                case SynconeCampo.TIPO_CHECK: // >> BOOL
                    valueDescription = context.getString(SynconeCampo.objToLong(value) != 0 ? R.string.YES : R.string.NO);
                    break;

                case SynconeCampo.TIPO_TENDINA_CHECK:
                    // The regex adds a space after each comma that lacks one, so "a,b, c" becomes
                    // "a, b, c".
                    valueDescription = StringUtils.defaultIfBlank(value.toString(), "").replaceAll(",(?! )", ", "); // puts a space after all commas not already followed by a space
                    break;

                case SynconeCampo.TIPO_CUSTOM_BITWISE:
                    // The field's stored number is treated as a bit mask over the "choices"
                    // parameter array.
                    valueDescription = joinCheckedChoices(campo.getJsonParametriOrEmpty().optJSONArray("choices"), SynconeCampo.objToLong(campo.getObj()));
                    break;

                case SynconeCampo.TIPO_TENDINA_INTEGER:
                    // The loop does not stop at the first hit, so the last matching entry with a
                    // non-blank label wins; with no match, a value of 7 is shown as "7 ?".
                    int id = (int) SynconeCampo.objToLong(value);
                    choices = parameters != null ? parameters.optJSONArray("values") : null;
                    String choiceFound = "";
                    if (choices != null)
                        for (int i = 0; i < choices.length(); i++) {
                            JSONObject choice = choices.optJSONObject(i);
                            if (choice != null && choice.optInt("value", -1) == id) {
                                String label = choice.optString("label");
                                if (StringUtils.isNotBlank(label))
                                    choiceFound = label;
                            }
                        }
                    if (StringUtils.isBlank(choiceFound))
                        choiceFound = value + " ?";
                    valueDescription = choiceFound;
                    break;

                // date time

                case SynconeCampo.TIPO_DATA_CALENDARIO:
                    // dtype is searched for "data"/"date" and "ora"/"time". If it holds only one
                    // of the two kinds, only that part is formatted; if it holds both or neither,
                    // date and time are both shown. For example, "dataora" gives date and time.
                    String dtype = jsonStile != null ? jsonStile.optString("dtype") : "";
                    boolean containsDate = StringUtils.containsIgnoreCase(dtype, "data") || StringUtils.containsIgnoreCase(dtype, "date");
                    boolean containsTime = StringUtils.containsIgnoreCase(dtype, "ora") || StringUtils.containsIgnoreCase(dtype, "time");
                    DateFormat df = dateAndTimeFormatForMode(mode, containsDate, containsTime);
                    valueDescription = df.format(SynconeUtils.getDateFromTid((long) value));
                    break;

                case SynconeCampo.TIPO_TESTADESCRITTIVA:
                case SynconeCampo.TIPO_PULSANTE:
                    valueDescription = campo.getEtichetta();
                    break;


                // other

                case SynconeCampo.TIPO_COLORE:
                    // An opaque colour prints as "R; G; B". Otherwise alpha comes first, so
                    // 0x80FF0000 prints as "128; 255; 0; 0".
                    int color = campo.getObjColore();
                    if (Color.alpha(color) == 0xFF) // = fully opaque!
                        valueDescription = String.format(Locale.getDefault(), "%d; %d; %d", Color.red(color), Color.green(color), Color.blue(color));
                    else
                        valueDescription = String.format(Locale.getDefault(), "%d; %d; %d; %d", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                    break;

                case SynconeCampo.TIPO_UNDEFINED:
                case SynconeCampo.TIPO_IMMAGINE:
                case SynconeCampo.TIPO_FILE:
                case SynconeCampo.TIPO_FIRMA:
                    valueDescription = "";
                    break;

                case SynconeCampo.TIPO_TESTO:
                case SynconeCampo.TIPO_NOTA:
                case SynconeCampo.TIPO_TENDINA:
                case SynconeCampo.TIPO_EMAIL:
                case SynconeCampo.TIPO_CONTATORE_GLOBALE:
                case SynconeCampo.TIPO_SOTTOTABELLA:
                case SynconeCampo.TIPO_STATO_DOCUMENTO:
                case SynconeCampo.TIPO_ALBERO:
                case SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA:
                case SynconeCampo.TIPO_LINK:
                case SynconeCampo.TIPO_TELEFONO:
                case SynconeCampo.TIPO_ELENCO_STATI:
                case SynconeCampo.TIPO_RIPARTITORE_VALORE:
                case SynconeCampo.TIPO_ELENCO_UTENTI:
                case SynconeCampo.TIPO_CUSTOM_TENDINA:
                    valueDescription = StringUtils.defaultIfBlank(value.toString(), "");
                    break;

                // other types keep an empty description
            }
            // getTextAlignment returns a Gravity constant here, which is combined with vertical
            // centring.
            textLabel.setGravity((getTextAlignment() ) | Gravity.CENTER_VERTICAL);
            textLabel.setText(valueDescription);
        }
        
        // The placeholder applies only to an empty field whose label is visible, that has no
        // action-tip label and is not an image, signature or file type. The style's "pho" text is
        // drawn in "cpho", or a light text colour by default, with normal typeface and left
        // alignment. The next configure resets these colours from the style.
        if (campo != null && !hideLabel && campo.isEmpty() &&
                StringUtils.isBlank(valueDescription) && campo.getActionTipLabel() == null
                && tipoCampo != SynconeCampo.TIPO_IMMAGINE
                && tipoCampo != SynconeCampo.TIPO_FIRMA
                && tipoCampo != SynconeCampo.TIPO_FILE
        ) { // Placeholder

            String pho = campo.getJsonStileOrEmpty().optString("pho");
            if (StringUtils.isNotBlank(pho)) {

                int cpho = campo.getJsonStileOrEmpty().optInt("cpho", ContextCompat.getColor(context, R.color.text_ultra_light));

                textLabel.setText(pho);
                textLabel.setTextColor(cpho);
                textLabel.setTypeface(null, 0);
                textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }
    }

    public void configureWithEntry(SynconeCampo entry) {
        // The mode stored by the last call is reused.
        configureWithEntry(entry, campoMode);
    }



    @Override
    public int getTextAlignment() {
        if (campo != null) {
            int tipoCampo = campo.getTipoCampo();
            if (    tipoCampo == SynconeCampo.TIPO_PERCENTUALE
                 || tipoCampo == SynconeCampo.TIPO_VALUTA
                 || tipoCampo == SynconeCampo.TIPO_BIG_INTEGER
                 || tipoCampo == SynconeCampo.TIPO_INTEGER
                 || tipoCampo == SynconeCampo.TIPO_REAL
                    ) {
                return Gravity.RIGHT;
            }
        }
        return campoMode != CampoMode.FORCE_RIGHT ? Gravity.LEFT : Gravity.RIGHT;
    }


    /**
     *
     * @param highlightColor if not null, forces background to highlight color
     */
    public void setHighlightBackground(Integer highlightColor) {
        // Passing null removes the highlight, and the background goes back to the style or default
        // colour at once through refresh.
        this.highlightColor = highlightColor;
        refresh();
    }


    public void refresh() {
        // The field is reconfigured with the mode already stored, so only the field's data and
        // highlightColor can change the result.
        configureWithEntry(campo);
    }


    @Override
    public void objChanged() {
        refresh();
    }




    // Getters & Setters

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getValueDescription() {
        return valueDescription;
    }

    public TextView getTextLabel() {
        return textLabel;
    }

    public TextView getEtichettaLabel() {
        return etichettaLabel;
    }

    public SynconeCampo getCampo() {
        return campo;
    }

    public CampoMode getCampoMode() {
        return campoMode;
    }

    public CampoViewHost getCampoViewHost() {
        return campoViewHost;
    }




    //region Static Commodities

    public static String valueDescriptionForTipoCampo(Context context, int tipoCampo, Object value, JSONObject parameters, JSONObject style) {
        // The view-free counterpart of the formatting in configureWithEntry. It converts values
        // with objToLong or objToDouble, always uses the short date mode, and returns "" for
        // buttons and descriptive headers instead of their etichetta. Types without a case fall to
        // String.valueOf, so a null value becomes "null".
        String valueDescription;
        JSONArray choices;

        switch (tipoCampo) {
            //numeric
            case SynconeCampo.TIPO_INTEGER:
            case SynconeCampo.TIPO_BIG_INTEGER:
                // Integer types are formatted from a long, so any fractional part is dropped
                // before formatting.
                return numberFormatterForTipoCampo(tipoCampo, parameters).format(SynconeCampo.objToLong(value));
            case SynconeCampo.TIPO_VALUTA:
            case SynconeCampo.TIPO_REAL:
                return numberFormatterForTipoCampo(tipoCampo, parameters).format(SynconeCampo.objToDouble(value));
            case SynconeCampo.TIPO_PERCENTUALE:
                return numberFormatterForTipoCampo(tipoCampo, parameters).format(SynconeCampo.objToDouble(value)) + " %";

            // selectable
            case SynconeCampo.TIPO_CHECK: // >> BOOL
                return context.getString(SynconeCampo.objToLong(value) != 0 ? R.string.YES : R.string.NO);

            case SynconeCampo.TIPO_UNDEFINED:
            case SynconeCampo.TIPO_IMMAGINE:
            case SynconeCampo.TIPO_TESTADESCRITTIVA:
            case SynconeCampo.TIPO_FILE:
            case SynconeCampo.TIPO_FIRMA:
            case SynconeCampo.TIPO_PULSANTE:
                return "";

            case SynconeCampo.TIPO_TENDINA_CHECK:
                // String.valueOf turns a null value into "null" before the comma spacing is
                // applied.
                return String.valueOf(value).replaceAll(",(?! )", ", "); // puts a space after all commas not already followed by a space

            case SynconeCampo.TIPO_TENDINA_INTEGER:
                int id = (int) SynconeCampo.objToLong(value);
                // Unlike the instance version, this returns the first matching entry that has a
                // non-blank label.
                choices = parameters != null ? parameters.optJSONArray("values") : null;
                if (choices != null)
                    for (int i = 0; i < choices.length(); i++) {
                        JSONObject choice = choices.optJSONObject(i);
                        if (choice != null && choice.optInt("value", -1) == id) {
                            String label = choice.optString("label");
                            if (StringUtils.isNotBlank(label))
                                return label;
                        }
                    }
                return value + " ?";

            // date time

            case SynconeCampo.TIPO_DATA_CALENDARIO:
                String dtype = style != null ? style.optString("dtype") : "";
                boolean containsDate = StringUtils.containsIgnoreCase(dtype, "data") || StringUtils.containsIgnoreCase(dtype, "date");
                boolean containsTime = StringUtils.containsIgnoreCase(dtype, "ora") || StringUtils.containsIgnoreCase(dtype, "time");
                DateFormat df = dateAndTimeFormatForMode(CampoMode.SHORT, containsDate, containsTime);
                return df.format(SynconeUtils.getDateFromTid(SynconeCampo.objToLong(value)));

            // other

            case SynconeCampo.TIPO_COLORE:
                int color = (int) SynconeCampo.objToLong(value);
                if (Color.alpha(color) == 0xFF) // = fully opaque!
                    valueDescription = String.format(Locale.getDefault(), "%d; %d; %d", Color.red(color), Color.green(color), Color.blue(color));
                else
                    valueDescription = String.format(Locale.getDefault(), "%d; %d; %d; %d", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
                return valueDescription;

            default:
                return String.valueOf(value);
        }
    }

    /**
     * Currency uses the code in CU2, defaulting to EUR; an unsupported code makes
     * Currency.getInstance throw, and EUR is used instead. Minimum and maximum fraction digits are
     * both set to the computed decimals, so REAL with ND "3" shows 2.5 as "2.500". Integer types
     * use the integer instance, and any other type gets a number instance with 0 decimals.
     */
    public static NumberFormat numberFormatterForTipoCampo(int tipoCampo, JSONObject parameters) {
        int decimals = decimalsForTipoCampo(tipoCampo, parameters);
        NumberFormat format;
        switch (tipoCampo) {
            case SynconeCampo.TIPO_VALUTA:
                format = NumberFormat.getCurrencyInstance();
                try {
                    format.setCurrency(Currency.getInstance(parameters != null ? parameters.optString("CU2", "EUR") : "EUR"));
                } catch (IllegalArgumentException e) {
                    format.setCurrency(Currency.getInstance("EUR")); // fallback
                }
                format.setMinimumFractionDigits(decimals);
                format.setMaximumFractionDigits(decimals);
                break;
            case SynconeCampo.TIPO_INTEGER:
            case SynconeCampo.TIPO_BIG_INTEGER:
                format = NumberFormat.getIntegerInstance();
                break;
            default:
                format = NumberFormat.getNumberInstance();
                format.setMinimumFractionDigits(decimals);
                format.setMaximumFractionDigits(decimals);
        }
        return format;
    }

    public static int decimalsForTipoCampo(int tipoCampo, JSONObject parameters) {
        int decimals;
        // Real-number types default to 2 decimals, and other types get 0. ND is stripped to its
        // digits before parsing, so "3 dec" gives 3; if nothing is left, the parse fails and 2 is
        // kept.
        if (SynconeCampo.isRealNumber(tipoCampo)) {
            decimals = 2; // default
            if (parameters != null && parameters.has("ND"))
                try {
                    decimals = Integer.parseInt(parameters.optString("ND", "2").replaceAll("[^0-9]", ""));
                    if (decimals < 0) decimals = 2;
                } catch (NumberFormatException e) { }
        }
        else decimals = 0;
        return decimals;
    }


    public static DateFormat dateAndTimeFormatForMode(CampoMode mode, boolean containsDate, boolean containsTime) {
        DateFormat f, df;
        SimpleDateFormat tf;

        // The date part starts from the default locale's short date, and the time part is always
        // 24-hour "HH:mm".
        df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        tf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Adjust date format length
        boolean isSimpleDateFormat = df instanceof SimpleDateFormat;
        // The year is widened to four digits, so a pattern like "d/M/yy" becomes "d/M/yyyy".
        if (isSimpleDateFormat) ((SimpleDateFormat) df).applyPattern(((SimpleDateFormat) df).toPattern().replaceAll("y+", "yyyy"));

        // A date-only flag returns the date format and a time-only flag returns "HH:mm". With both
        // flags or neither, the date pattern and time pattern are joined with a space, or the
        // locale's short date-time format is used when the date format is not a SimpleDateFormat.
        if (containsDate && !containsTime)
            f = df;
        else if (!containsDate && containsTime)
            f = tf;
        else {
            if (isSimpleDateFormat)
                f = new SimpleDateFormat(((SimpleDateFormat) df).toPattern() + " " + tf.toPattern(), Locale.getDefault());
            else
                f = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }
        return f;
    }


    public static String joinCheckedChoices(JSONArray choices, long checkValue) {
        // The labels of choices whose value shares any bit with checkValue are collected in array
        // order and joined with ", ". An entry with value 0 is kept as the label for an empty
        // selection, and the last such entry wins. With A=1, B=2, C=4 and an empty entry "none"=0,
        // a checkValue of 5 gives "A, C" and 0 gives "none". Null choices give "".
        List<String> list = new ArrayList<>();
        JSONObject choiceDefault = null;
        if (choices != null)
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (choice != null) {
                    long value = choice.optLong("value");
                    if (value == 0) {
                        // When signaled, "(value = 0)" indicates an empty selection
                        choiceDefault = choice;
                    }
                    else if ((value & checkValue) != 0) { // eg, 0100 & 1100 = 0100
                        list.add(choice.optString("label", ""));
                    }
                }
            }
        // The value-0 label is used only when no bit matched, so it never appears next to real
        // selections.
        if (list.size() == 0 && choiceDefault != null)
            list.add(choiceDefault.optString("label", ""));
        return StringUtils.join(list, ", ");
    }


    //endregion
}
