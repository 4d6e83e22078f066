/*
 * Edits one row of so_notifications as a form of fields. onCreate loads the field model and turns
 * three integer columns into dropdowns. It builds the field map from defaults for a new reminder
 * or from the stored row otherwise, reapplies edits made before a state restore, and lays the
 * fields out in a Pannello shown by a RecyclerView. Taps go through editorOpen to a
 * CampoEditorManager, and didChangeObject records each edit and shows or hides the extra email
 * field. save checks mandatory fields and then writes; delete kills the row. Both open the
 * database only if it was closed and sync after success.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ArrayRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sellavo.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.Pannello;
import info.done.nios4.editing.dettaglio.PannelloAdapter;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.utils.ui.PopupActivity;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReminderEditorActivity
        extends PopupActivity
        implements SynconeCampoView.Listener,
        CampoEditorManager.Owner,
        SynconeCampo.Owner
{
    /**
     * Blank in the intent means a new reminder. The restore in onCreate runs after the intent is
     * read, so a recreated activity keeps the gguid generated on its first run.
     */
    @State String gguid = null;
    @State boolean isNew;

    /**
     * Table and id of a linked record. They come from the intent, are replaced from the stored
     * param JSON when editing, and are written back only for operation type 3.
     */
    private String paramTAP = null;
    private String paramGGUIDP = null;

    private Syncone syncone;

    @BindView(R.id.panel_content_list) RecyclerView panelContentList;
    @BindView(R.id.toolbar_bottom) View toolbarBottom;

    /**
     * Holds every field keyed by name, including the email field, which exists only in memory and
     * is removed before writing.
     */
    private Map<String, SynconeCampo> fieldsByName = new HashMap<>();

    private CampoEditorManager editor;

    /**
     * Set only in onSaveInstanceState; onCreate reopens the editor on this field after recreation.
     */
    @State String editorOpenedFieldName = null;
    /**
     * Current value of each field changed through didChangeObject. onCreate reapplies these values
     * over the rebuilt fields, and they are cleared after a successful save.
     */
    @State HashMap<String, Object> editedValues = new HashMap<>();

    /**
     * This name has no column; its value is stored inside the param JSON under MAIL.
     */
    private static final String FIELD_PARAM_MAIL = "_param_email";
    /**
     * getCampoStile parses a new object from this string on each call, so changing one field's
     * style never touches another.
     */
    private static final String FIELD_STYLE_DEFAULT = "{\"L\":1,\"TF\":0,\"CDT\":-16777216,\"CDS\":-1,\"CTE\":-12490271,\"CCT\":-16777216,\"CCS\":-1,\"CBO\":-4144960}";

    private Pannello panel;

    public static void startActivityForNewForRecord(Context c, String tap, String gguidp, String tapSearch, String gguidpSearch) {
        startActivityForNewForRecord(c, tap, gguidp, tapSearch, gguidpSearch, null);
    }
    /**
     * The search pair becomes paramTAP/paramGGUIDP. The template travels as a JSON string, and
     * onCreate reads its CDATA, CTITLE and CDESC keys.
     */
    public static void startActivityForNewForRecord(Context c, String tap, String gguidp, String tapSearch, String gguidpSearch, JSONObject template) {
        Intent i = new Intent(c, ReminderEditorActivity.class);
        i.putExtra("tap", tap);
        i.putExtra("gguidp", gguidp);
        i.putExtra("paramTAP", tapSearch);
        i.putExtra("paramGGUIDP", gguidpSearch);
        if (template != null) { i.putExtra("template", template.toString()); }
        c.startActivity(i);
    }
    /**
     * No linked record is passed, so operation type 3 is removed from the choices unless it is
     * already set.
     */
    public static void startActivityForNew(Context c) {
        c.startActivity(new Intent(c, ReminderEditorActivity.class));
    }
    public static void startActivityForEdit(Context c, String gguid) {
        Intent i = new Intent(c, ReminderEditorActivity.class);
        i.putExtra("gguid", gguid);
        c.startActivity(i);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_editor);
        ButterKnife.bind(this);

        // The intent decides gguid and isNew first; the Icepick restore below may overwrite both.
        gguid = getIntent().getStringExtra("gguid");
        isNew = StringUtils.isBlank(gguid);

        String tap = getIntent().getStringExtra("tap");
        String gguidp = getIntent().getStringExtra("gguidp");
        this.paramTAP = getIntent().getStringExtra("paramTAP");
        this.paramGGUIDP = getIntent().getStringExtra("paramGGUIDP");

        // Runs after the intent reads so that saved values win. For example, after a successful
        // save isNew is restored as false and the row is loaded from the database.
        Icepick.restoreInstanceState(this, savedInstanceState);

        editor = new CampoEditorManager(this, savedInstanceState);

        syncone = DatabaseManager.getCurrentSynconeNN(this);
        // opened is true only if this call opened the database, so the close in this method is
        // skipped when someone else holds it open.
        boolean opened = syncone.openDatabase();

        // Field definitions of so_notifications that are not marked eliminated (eli == 0).
        List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, true, "tablename LIKE ? AND eli == 0", new String[] { "so_notifications" });
        for (ContentValues field : fields) {
            String fieldName = field.getAsString("fieldname");
            // These three integer columns become dropdowns whose value is the array index. For
            // example, labels ["A","B"] give values 0 and 1. The result is stored as the string
            // {"values":[...]} in the field's param.
            if (StringUtils.equalsAny(fieldName, "remindertype", "notificationtype", "repeat")) {
                field.put("fieldtype", SynconeCampo.TIPO_TENDINA_INTEGER);
                JSONArray values = null;
                switch (fieldName) {
                    case "remindertype":
                        values = getCampoTendinaIntegerValuesFromStringArray(R.array.REMINDERS_TYPE);
                        break;
                    case "notificationtype":
                        values = getCampoTendinaIntegerValuesFromStringArray(R.array.REMINDERS_EDITOR_OPERATION_TYPES);
                        break;
                    case "repeat":
                        values = getCampoTendinaIntegerValuesFromStringArray(R.array.REMINDERS_REPEAT_OPTIONS);
                        break;
                }
                if (values != null) {
                    try {
                        JSONObject p = new JSONObject();
                        p.put("values", values);
                        field.put("param", p.toString());
                    } catch (JSONException e) {

                    }
                }
            }
        }

        ContentValues record = null;
        if (isNew) {
            // A new gguid is generated only if the restore did not already supply one.
            if (gguid == null) { gguid = SynconeUtils.randomGguid(); }
            Map<String, Object> defaultValues = new HashMap<String, Object>();
            defaultValues.put("tap", StringUtils.defaultIfBlank(tap, ""));
            defaultValues.put("gguidp", StringUtils.defaultIfBlank(gguidp, ""));
            // The reminder date defaults to now unless the template's master record gives one.
            defaultValues.put("noticedate", SynconeUtils.getTidFromDate(new Date()));
            try {
                // Any exception while reading the template or the master record is swallowed, so
                // the defaults above remain.
                JSONObject template = new JSONObject(getIntent().getStringExtra("template"));
                ContentValues masterRecord = syncone.modelForTable(tap, gguidp);
                if (masterRecord != null) {
                    // CDATA names a column of the master record whose value becomes noticedate. A
                    // missing column gives null and keeps the current time.
                    Long tid = masterRecord.getAsLong(template.optString("CDATA", ""));
                    if (tid != null) {
                        defaultValues.put("noticedate", tid);
                    }
                    String title = template.optString("CTITLE", "");
                    String desc = template.optString("CDESC", "");
                    try {
                        // Title and description are resolved against the master record's values,
                        // and the unresolved templates are kept in ttitle and tdescription.
                        defaultValues.put("notificationtitle", Operazionale.stringByReplacingVariableDescription(this, title, masterRecord, null, null));
                        defaultValues.put("notificationdescription", Operazionale.stringByReplacingVariableDescription(this, desc, masterRecord, null, null));
                        defaultValues.put("ttitle", title);
                        defaultValues.put("tdescription", desc);
                    } catch (Exception ignored) {

                    }
                }
            } catch (Exception ignored) {
            }
            fieldsByName = SynconeUtils.buildRecord(gguid, fields, defaultValues, this, false, null);
        }
        else {
            record = syncone.modelForTable("so_notifications", gguid);
            // A missing row yields an empty ContentValues, so the fields are built without values
            // instead of failing.
            if (record == null) { record = new ContentValues(); }
            fieldsByName = SynconeUtils.buildRecord(gguid, fields, record, this);
            SynconeCampo param = fieldsByName.get("param");
            if (param != null) {
                try {
                    // On an existing reminder, the stored link overrides whatever the intent
                    // passed; keys absent from the JSON become empty strings.
                    JSONObject json = new JSONObject(param.getObj().toString());
                    paramTAP = json.optString("TAP", "");
                    paramGGUIDP = json.optString("GGUIDP", "");
                } catch (JSONException ignored) {
                }
            }
        }

        // Without a linked record, operation type 3 is offered only if already selected
        if (
                StringUtils.isBlank(this.paramTAP) &&
                3 != (int)SynconeCampo.objToLong(fieldsByName.get("notificationtype").getObj())
        ) {
            // Rebuilds the dropdown choices without value 3. For example, with blank paramTAP and
            // type 0 selected, choices 0,1,2,3 become 0,1,2.
            removeCampoTendinaIntegerValueFromParams(fieldsByName.get("notificationtype"), 3);
        }

        String email = null;
        try {
            SynconeCampo param = fieldsByName.get("param");
            if (param != null) {
                JSONObject json = new JSONObject(param.getObj().toString());
                // email stays null when param is missing, is not JSON, or has no MAIL key.
                email = json.optString("MAIL", null);
            }
        }
        catch (JSONException ignored) {
        }
        // The email field is optional, one column wide, and built on each create, so its original
        // value comes from the stored param.
        SynconeCampo emailField = creaCampo(FIELD_PARAM_MAIL, getString(R.string.REMINDERS_EDITOR_OPERATION_EMAIL_EMAIL), 14, false, 1, email);
        fieldsByName.put(emailField.getNomeCampo(), emailField);

        // Re-set fields that had some changes
        for (String fieldName : editedValues.keySet()) {
            if (fieldsByName.containsKey(fieldName)) {
                // Names that no longer exist in the rebuilt map are skipped.
                fieldsByName.get(fieldName).setObj(editedValues.get(fieldName));
            }
        }

        // The order rows are added sets both the display order and the previous/next navigation
        // order of the editor.
        panel = new Pannello();

        panel.rows.add(creaCampoSeparatore(getString(R.string.REMINDERS_EDITOR_DATE_SEPARATOR)));
        // Only the reminder date gets hasTime true, which makes its style dtype "dataora" instead
        // of "data".
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("noticedate"), getString(R.string.REMINDERS_EDITOR_DATE), true, 1, true));
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("remindertype"), getString(R.string.REMINDERS_EDITOR_ALERT_ADVANCE), true, 1, false));

        panel.rows.add(creaCampoSeparatore(getString(R.string.REMINDERS_EDITOR_EVENT_SEPARATOR)));
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("notificationtitle"), getString(R.string.REMINDERS_EDITOR_EVENT_TITLE), true, 1, false));
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("notificationdescription"), getString(R.string.REMINDERS_EDITOR_EVENT_DESCRIPTION), true, 1, false));

        panel.rows.add(creaCampoSeparatore(getString(R.string.REMINDERS_EDITOR_OPERATION_SEPARATOR)));
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("notificationtype"), getString(R.string.REMINDERS_EDITOR_OPERATION_TYPE), true, 1, false));
        panel.rows.add(emailField);
        // The email row stays in rows but is hidden unless the type is 2; hidden fields are
        // skipped by navigation, by the mandatory check and by editorOpen.
        if (SynconeCampo.objToLong(fieldsByName.get("notificationtype").getObj()) != 2L) {
            panel.hidden.add(FIELD_PARAM_MAIL);
        }

        panel.rows.add(creaCampoSeparatore(getString(R.string.REMINDERS_EDITOR_REPEAT_SEPARATOR)));
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("repeat"), getString(R.string.REMINDERS_EDITOR_REPEAT_REPEAT), true, 1, false));
        // datestop is the only existing column added as not mandatory.
        panel.rows.add(modificaCampoEsistente(fieldsByName.get("datestop"), getString(R.string.REMINDERS_EDITOR_REPEAT_UNTIL), false, 1, false));

        PannelloAdapter adapter = new PannelloAdapter(panel, 8, SynconeCampoView.CampoViewHost.DYNAMIC, this);
        panelContentList.setLayoutManager(new LinearLayoutManager(this));
        panelContentList.setAdapter(adapter);

        if (editorOpenedFieldName != null) {
            // A field name restored from state may no longer be in the map; editorOpen closes the
            // editor on null.
            editorOpen(fieldsByName.get(editorOpenedFieldName));
        }

        if (opened) { syncone.closeDatabase(); }

        // The bottom toolbar is hidden whenever the soft keyboard is visible.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override public void onVisibilityChanged(boolean isOpen) {
                ViewUtils.setVisibility(toolbarBottom, !isOpen);
            }
        });

        // Padding is applied only when the activity shows as a popup; otherwise it is zero.
        int horizontalPadding = isPopup() ? getResources().getDimensionPixelSize(R.dimen.default_padding) : 0;
        int verticalPadding = isPopup() ? getResources().getDimensionPixelSize(R.dimen.default_padding_vertical) : 0;
        panelContentList.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    @Override protected void onStart() {
        super.onStart();
        ((App)getApplication()).analyticsSendScreen(String.format("Dettaglio: %s", getString(R.string.REMINDERS_EDITOR_TITLE)));
    }

    private JSONArray getCampoTendinaIntegerValuesFromStringArray(@ArrayRes int descriptionsRes) {
        return getCampoTendinaIntegerValuesFromStringArray(getResources().getStringArray(descriptionsRes));
    }
    /**
     * Keeps only the JSON-object entries whose "value" differs from the given one. An entry with
     * no value reads as -1 and is kept unless -1 is the value being removed.
     */
    private void removeCampoTendinaIntegerValueFromParams(SynconeCampo notificationtype, int value) {
        JSONArray values = notificationtype.getJsonParametriOrEmpty().optJSONArray("values");
        JSONArray newValues = new JSONArray();
        if (values != null) {
            for (int i=0; i<values.length(); i++) {
                JSONObject kv = values.optJSONObject(i);
                if (kv != null && kv.optInt("value", -1) != value) {
                    newValues.put(kv);
                }
            }
        }
        try {
            notificationtype.getJsonParametriOrEmpty().put("values", newValues);
        } catch (JSONException e) {
        }
    }
    /**
     * Each label's array index becomes its value, so the order of the resource array fixes the
     * stored integers.
     */
    private JSONArray getCampoTendinaIntegerValuesFromStringArray(String[] descriptions) {
        JSONArray values = new JSONArray();
        for (int i=0; i<descriptions.length; i++) {
            try {
                String description = descriptions[i];
                JSONObject json = new JSONObject();
                json.put("value", i);
                json.put("label", description);
                values.put(json);
            }
            catch (JSONException ignored) {
            }
        }
        return values;
    }

    /**
     * Each separator takes the next number, giving distinct names sep_1, sep_2 and so on, since
     * the panel and editor look fields up by name.
     */
    private int creaCampoEtichettaCounter = 1;
    private SynconeCampo creaCampoSeparatore(String etichetta) {
        // Separators get no value and no edit permission, and they take an uppercased label.
        SynconeCampo campo = new SynconeCampo("sep_" + (creaCampoEtichettaCounter++), SynconeCampo.TIPO_TESTADESCRITTIVA, null, this, null);
        campo.setEtichetta(etichetta.toUpperCase());
        campo.setPermessiEditazione(0L);
        campo.setJsonStile(getCampoStile(false));
        try {
            campo.getJsonStileOrEmpty().put("L", 1);
            campo.getJsonStileOrEmpty().put("CDT", 0xFF37495B); // Colore testo
            campo.getJsonStileOrEmpty().put("CDS", 0xFFDADFE6);	// Colore sfondo
        }
        catch (JSONException e) {
        }
        return campo;
    }
    private SynconeCampo creaCampo(String nomeCampo, String etichetta, int tipo, boolean obbligatorio, int colonne, Object obj) {
        // Fields made here are fully editable and hold obj as their starting value.
        SynconeCampo campo = new SynconeCampo(nomeCampo, tipo, obj, this, null);
        campo.setEtichetta(etichetta);
        campo.setObbligatorio(obbligatorio);
        campo.setPermessiEditazione(Syncone.DEFAULT_MAX_BITMASK);
        campo.setJsonStile(getCampoStile(false));
        try {
            campo.getJsonStileOrEmpty().put("L", colonne);
        }
        catch (JSONException e) {
        }

        return campo;
    }
    /**
     * @return Lo stesso campo passato in input, modificato per il pannello, quindi editabile, il tipo e l'oggetto non vengono cambiati
     */
    private SynconeCampo modificaCampoEsistente(SynconeCampo campo, String etichetta, boolean obbligatorio, int colonne, boolean hasTime) {
        // campo must not be null, so every column named in onCreate has to exist in the so_fields
        // model.
        campo.setEtichetta(etichetta);
        campo.setObbligatorio(obbligatorio);
        campo.setPermessiEditazione(Syncone.DEFAULT_MAX_BITMASK);
        campo.setJsonStile(getCampoStile(hasTime));
        try {
            campo.getJsonStileOrEmpty().put("L", colonne);
        }
        catch (JSONException e) {
        }
        return campo;
    }
    /**
     * Returns the default style with dtype added, or an empty object if parsing fails.
     */
    private JSONObject getCampoStile(boolean hasTime) {
        try {
            JSONObject json = new JSONObject(FIELD_STYLE_DEFAULT);
            json.put("dtype", hasTime ? "dataora" : "data");
            return json;
        }
        catch (JSONException e) {
        }
        return new JSONObject();
    }

    @OnClick(R.id.save_btn) void saveButton() { save(); }
    /**
     * Returns true only if the mandatory check passes and the write succeeds. A mandatory failure
     * shows its own dialog; a write failure shows a generic error.
     */
    public boolean save() {
        if (checkObbligatori()) {
            if (saveChanges()) {
                ToastQueue.enqueue(this, R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
                return true;
            }
            else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.GENERIC_ERROR);
                alert.setMessage(R.string.GENERIC_ERROR_MSG);
                alert.setPositiveButton(R.string.OK, null);
                alert.show();
            }
        }
        return false;
    }

    public boolean hasChanges() {
        // An unsaved new reminder always counts as changed, so leaving it always prompts.
        // Otherwise only visible editable fields are compared.
        if (isNew) { return true; }
        List<SynconeCampo> campi = getFieldsEditable();
        for (SynconeCampo campo : campi) {
            if (campo.isChanged()) { return true; }
        }
        return false;
    }

    /**
     * Stops at the first mandatory field that is empty, in panel order, and shows its label.
     * Hidden fields are not checked.
     */
    private boolean checkObbligatori() {
        List<SynconeCampo> campi = getFieldsEditable();
        for (SynconeCampo campo : campi) {
            if (campo.isObbligatorio() && campo.isEmpty()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.EMPTY_MANDATORY_FIELD);
                alert.setMessage(campo.getEtichetta());
                alert.setPositiveButton(R.string.OK, null);
                alert.show();
                return false;
            }
        }
        return true;
    }

    private boolean saveChanges() {
        boolean opened = syncone.openDatabase();

        if (isNew) {
            // Imposto l'indice
            SynconeCampo indice = fieldsByName.get("ind");
            // The index is assigned only if the field exists and is still empty.
            if (indice != null && indice.isEmpty()) { indice.setObj(SynconeUtils.getNextInd(syncone, "so_notifications")); }
        }

        SynconeCampo paramCampo = fieldsByName.get("param");
        if (paramCampo == null) {
            // A text field for param is created if the model lacks one, so the JSON below always
            // has a place to go.
            paramCampo = new SynconeCampo("param", SynconeCampo.TIPO_TESTO, null, null, null);
            fieldsByName.put("param", paramCampo);
        }
        JSONObject param;
        // Existing keys are kept, and content that is not JSON is replaced by an empty object.
        // Keys not rewritten below, such as MAIL after leaving type 2, remain.
        try { param = new JSONObject(paramCampo.getObj().toString()); }
        catch (JSONException e) { param = new JSONObject(); }
        try {
            long notificationType = SynconeCampo.objToLong(fieldsByName.get("notificationtype").getObj());
            // Type 2 stores the typed email, and type 3 stores the linked record. Other types
            // change nothing here.
            if (notificationType == 2L) {
                param.put("MAIL", fieldsByName.get(FIELD_PARAM_MAIL).getObj().toString());
            }
            else if (notificationType == 3L) {
                param.put("TAP", StringUtils.defaultIfBlank(this.paramTAP, ""));
                param.put("GGUIDP", StringUtils.defaultIfBlank(this.paramGGUIDP, ""));
            }
        }
        catch (JSONException e) {
        }
        paramCampo.setObj(param.toString());

        // The copy lets the email field be dropped from the write without removing it from the
        // form.
        Map<String, SynconeCampo> fields = new HashMap<>(fieldsByName);
        fields.remove(FIELD_PARAM_MAIL);

        // The read flag is reset to 0 on every save.
        fields.get("read").setObj(0L);

        // Importo alcuni campi automaticamente
        if (isNew) {
            ContentValues user = syncone.getUserInfo();
            // Only a new reminder gets the current user's id, stored as a string in uta.
            fields.get("uta").setObj(String.valueOf(user.getAsLong("id")));
        }

        long tid = SynconeCampo.objToLong(fields.get("noticedate").getObj());
        int reminderType = (int) SynconeCampo.objToLong(fields.get("remindertype").getObj());
        // dateb is noticedate moved earlier by ReminderUtils.tidAnticipate according to the
        // remindertype choice.
        Long dateb = ReminderUtils.tidAnticipate(tid, reminderType);
        fields.get("dateb").setObj(dateb);

        ContentValues record = SynconeUtils.recordToContentValues(fields.values());
        // notificationsystem is set from the config string resource on every save.
        record.put("notificationsystem", getString(R.string.config_system));
        boolean success = syncone.updateRecords("so_notifications", Collections.singletonList(record));
        if (success) {
            syncone.flagAutoSync();
            Timber.i("Record saved.");
            // After success the row is no longer new, and each field's original value matches its
            // current one, so hasChanges becomes false until the next edit.
            isNew = false;
            for (SynconeCampo campo : fieldsByName.values()) {
                campo.setOriginalObj(campo.getObj());
            }
            // reset editedValues
            editedValues.clear();
        }

        // The database is closed before syncing, and the sync runs only if the write succeeded.
        if (opened) { syncone.closeDatabase(); }
        if (success) { syncone.sync(true); }
        return success;
    }

    private boolean delete() {
        // An unsaved reminder has no row, so this reports success and the caller simply closes.
        if (isNew) { return true; }

        boolean opened = syncone.openDatabase();

        boolean success;
        ContentValues record = SynconeUtils.recordToContentValues(fieldsByName.values());
        // The row to kill is built from every field in the map, the email field included.
        success = syncone.killRecords("so_notifications", Collections.singletonList(record));
        if (success) {
            syncone.flagAutoSync();
            Timber.i("Record killed.");
        }

        if (opened) { syncone.closeDatabase(); }
        if (success) { syncone.sync(true); }
        return success;
    }

    @OnClick(R.id.action_flag2_btn) void showActions(View btn) {
        NiosMenu menu = NiosMenu.create();

        // Delete is the only action and is offered only for a saved reminder. For a new one the
        // menu is empty, and a "no actions" dialog is shown instead.
        if (!isNew) {
            menu.addItem(new NiosMenuItem()
                        .label(getString(R.string.DELETE))
                        .icon(R.drawable.cancel_72)
                        .click(new NiosMenuItem.OnClickListener() {
                            @Override public void onClick(int index, Object data) {
                                AlertDialog.Builder deleteAlert = new AlertDialog.Builder(ReminderEditorActivity.this);
                                deleteAlert.setTitle(R.string.DELETE_GENERIC_TTL);
                                deleteAlert.setMessage(R.string.DELETE_GENERIC_MSG);
                                deleteAlert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        if (delete()) {
                                            // Calling the parent's onBackPressed skips this
                                            // class's pending-changes prompt.
                                            ReminderEditorActivity.super.onBackPressed();
                                        }
                                        else {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(ReminderEditorActivity.this);
                                            alert.setTitle(R.string.GENERIC_ERROR);
                                            alert.setMessage(R.string.GENERIC_ERROR_MSG);
                                            alert.setPositiveButton(R.string.OK, null);
                                            alert.show();
                                        }
                                    }
                                });
                                deleteAlert.setNegativeButton(R.string.NO, null);
                                deleteAlert.show();
                            }
                        })
            );
        }

        if (menu.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.DETTAGLIO_ACTIONS_NONE);
            alert.setPositiveButton(R.string.OK, null);
            alert.show();
        }
        else {
            menu.showAsPopup(this, btn, 240.0f, true);
        }
    }

    @Override public void editorOpen(SynconeCampo campo) {
        boolean isHidden = campo != null && panel != null && panel.hidden.contains(campo.getNomeCampo());
        // Separators, hidden fields and a null field close the editor instead of opening it.
        if (campo == null || campo.getTipoCampo() == SynconeCampo.TIPO_TESTADESCRITTIVA || isHidden) {
            editor.close();
        }
        else {
            editor.open(campo, this);
        }
    }

    @Override public SynconeCampo editorGetPreviousCampo(SynconeCampo campo) {
        return editorFindPreviousOrNext(campo, false);
    }
    @Override public SynconeCampo editorGetNextCampo(SynconeCampo campo) {
        return editorFindPreviousOrNext(campo, true);
    }
    /**
     * Looks up neighbours among visible editable fields. Returns null at either end or when campo
     * is not listed. For example, the next field after noticedate is remindertype, and the field
     * before it is null.
     */
    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campo, boolean next) {
        List<SynconeCampo> editabili = getFieldsEditable();
        if (editabili.contains(campo)) {
            int index = editabili.indexOf(campo);
            index += next ? 1 : -1;
            if (index >= 0 && index < editabili.size()) { return editabili.get(index); }
        }
        return null;
    }

    /**
     * Lists panel rows in order, without separators or hidden fields. The list is empty before the
     * panel exists.
     */
    public List<SynconeCampo> getFieldsEditable() {
        List<SynconeCampo> editable = new ArrayList<>();
        if (panel != null) {
            for (SynconeCampo campo : panel.rows) {
                if (campo.getTipoCampo() != SynconeCampo.TIPO_TESTADESCRITTIVA && !panel.hidden.contains(campo.getNomeCampo())) {
                    editable.add(campo);
                }
            }
        }
        return editable;
    }

    @Override public Operazionale.DataSource editorGetDataSource() {
        return null;
    }
    @Override public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
        return fieldsByName;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a field that is a panel row is remembered; otherwise the name is cleared before
        // Icepick saves the state fields.
        editorOpenedFieldName = null;
        SynconeCampo openedCampo = editor.getOpenedCampo();
        if (panel != null && openedCampo != null && panel.rows.contains(openedCampo)) {
            editorOpenedFieldName = openedCampo.getNomeCampo();
        }

        Icepick.saveInstanceState(this, outState);
    }

    @OnClick({ R.id.action_previous_btn, R.id.action_close_btn }) void close() {
        onBackPressed();
    }

    @Override public void onBackPressed() {
        // An open field editor is closed first. Only a second back press checks for unsaved
        // changes and prompts to save.
        if (editor.isOpen()) { editor.close(); }
        else {
            if (hasChanges()) {
                AlertDialog.Builder saveAlert = new AlertDialog.Builder(this);
                saveAlert.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
                saveAlert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (save()) {
                            ReminderEditorActivity.super.onBackPressed();
                        }
                    }
                });
                saveAlert.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        ReminderEditorActivity.super.onBackPressed();
                    }
                });
                saveAlert.setNeutralButton(R.string.CANCEL, null);
                saveAlert.show();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override public void didChangeObject(SynconeCampo campo, Object obj) {
        // obj is the previous value and campo holds the new one. The new value is what gets
        // recorded for restoring.
        this.editedValues.put(campo.getNomeCampo(), campo.getObj());

        if (campo.getNomeCampo().equals("notificationtype") && panel != null) {
            boolean wasEmail = SynconeCampo.objToLong(obj) == 2L;
            boolean isEmail = SynconeCampo.objToLong(campo.getObj()) == 2L;
            // The list is rebuilt only when the email visibility flips. For example, a change from
            // 0 to 2 makes wasEmail false and isEmail true, so the email row is shown. The open
            // editor then gets its previous and next fields again, because the visible list
            // changed.
            if (wasEmail != isEmail) {
                if (isEmail) {
                    panel.hidden.remove(FIELD_PARAM_MAIL);
                }
                else {
                    panel.hidden.add(FIELD_PARAM_MAIL);
                }
                PannelloAdapter adapter = new PannelloAdapter(panel, 8, SynconeCampoView.CampoViewHost.DYNAMIC, this);
                panelContentList.setAdapter(adapter);
                if (editor.getEditorFragment() != null) {
                    editor.getEditorFragment().setCampoPrevious(editorGetPreviousCampo(editor.getOpenedCampo()));
                    editor.getEditorFragment().setCampoNext(editorGetNextCampo(editor.getOpenedCampo()));
                }
            }
        }
    }

    @Override public void shouldOpenAsDocument(SynconeCampo campo) {
        // Do nothing, non ci sono allegati
    }

    @Override public void hasBeenSelected(SynconeCampoView fieldView) {
        editorOpen(fieldView.getCampo());
    }

    @Override protected void notificationGoRequest(final PushNotificationReceiverActivity.Callback callback) {
        // Same save prompt as onBackPressed. This activity is finished before the callback runs,
        // and choosing YES proceeds only if save succeeds.
        if (hasChanges()) {
            AlertDialog.Builder saveAlert = new AlertDialog.Builder(this);
            saveAlert.setMessage(R.string.PENDING_CHANGES_TTL_SAVE);
            saveAlert.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (save()) {
                        finish();
                        callback.go(ReminderEditorActivity.this);
                    }
                }
            });
            saveAlert.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    finish();
                    callback.go(ReminderEditorActivity.this);
                }
            });
            saveAlert.setNeutralButton(R.string.CANCEL, null);
            saveAlert.show();
        }
        else {
            finish();
            callback.go(ReminderEditorActivity.this);
        }
    }
}
