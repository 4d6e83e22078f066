/*
 * Shows a form of editable fields supplied by a script and reports back how the user closed it.
 * The activity reads its uid from the intent while it is started. It takes the matching sticky
 * ScriptLibrary.DataForm from EventBus and lists that form's fields through a PannelloAdapter.
 * Selecting a field opens the CampoEditorManager, whose owner callbacks move through the same
 * fields in list order. Confirm, close and back all go through onBackPressed, which removes the
 * sticky form and posts a DismissEvent with the uid and a flag for closing with X.
 */
package info.done.nios4.script;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.Pannello;
import info.done.nios4.editing.dettaglio.PannelloAdapter;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScriptDataFormActivity extends PushNotificationReceiverActivity implements SynconeCampoView.Listener, CampoEditorManager.Owner {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.list)
    RecyclerView list;

    private String dataFormUID;
    /**
     * Defaults to true, so dismissing with the system back button counts as closing with X. Only
     * confirm sets it to false.
     */
    private boolean closeWithX = true;

    private CampoEditorManager editor;
    private ScriptLibrary.DataForm dataForm = null;
    private ListOrderedMap<String, SynconeCampo> fields = null;
    private PannelloAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_script_data_form);
        ButterKnife.bind(this);

        if (savedInstanceState == null) {
            // The fade-in plays on first creation only, not when the activity is recreated.
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
        }

        // This uid is the only link to the form. onDataForm ignores sticky forms with any other
        // uid.
        dataFormUID = getIntent().getStringExtra("dataFormUID");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ActivityUtils.lockCurrentOrientation(this);
        }

        // The editor is given the saved state so it can restore itself after recreation.
        editor = new CampoEditorManager(this, savedInstanceState);

        list.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers any pending sticky DataForm at once, so onDataForm can run during
        // onStart.
        EventBus.getDefault().register(this);
    }

    /**
     * Every sticky DataForm reaches every open form, so only the one with this uid is taken, once
     * per instance. It stays sticky until the form is dismissed, so a recreated form finds it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDataForm(ScriptLibrary.DataForm dataForm) {
        if (this.dataForm == null && dataForm.getUid().equals(dataFormUID)) {
            this.dataForm = dataForm;
            title.setText(StringUtils.defaultIfBlank(dataForm.getTitle(), ""));
            fields = dataForm.getFields();
            // All fields go into a single Pannello in the map's insertion order. The editor's
            // previous and next navigation follows the same order.
            adapter = new PannelloAdapter(new Pannello(fields.valueList()), 1, SynconeCampoView.CampoViewHost.DYNAMIC, this);
            list.setAdapter(adapter);
        }
    }

    @Override
    public void hasBeenSelected(SynconeCampoView view) {
        editorOpen(view.getCampo());
    }

    @Override
    public Operazionale.DataSource editorGetDataSource() {
        // No data source is provided for evaluating expressions in this form.
        return null;
    }

    @Override
    public void editorOpen(SynconeCampo campo) {
        if (campo != null) {
            editor.open(campo, this);
        } else {
            editor.close();
        }
    }

    @Override
    public SynconeCampo editorGetPreviousCampo(SynconeCampo campo) {
        return editorFindPreviousOrNext(campo, false);
    }

    @Override
    public SynconeCampo editorGetNextCampo(SynconeCampo campo) {
        return editorFindPreviousOrNext(campo, true);
    }

    private SynconeCampo editorFindPreviousOrNext(SynconeCampo campo, boolean next) {
        // fields is null until the form arrives. For fields [a, b, c], next from c gives index 3
        // and previous from a gives -1, and both return null. A field not in the form also returns
        // null.
        List<SynconeCampo> list = fields.valueList();
        if (list.contains(campo)) {
            int i = list.indexOf(campo) + (next ? 1 : -1);
            if (i >= 0 && i < list.size()) {
                return list.get(i);
            }
        }
        return null;
    }

    @Override
    public Map<String, SynconeCampo> editorGetCampiPerNome(SynconeCampo campo) {
        // Returns every form field by name, whatever campo is passed.
        return fields;
    }

    @OnClick(R.id.ok)
    void confirm() {
        closeWithX = false;
        onBackPressed();
    }

    @OnClick(R.id.close)
    void close() {
        closeWithX = true;
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // After finishing, the sticky form is removed so that no later instance picks it up again.
        // The DismissEvent is posted even when no form ever arrived.
        super.onBackPressed();
        if (dataForm != null) {
            EventBus.getDefault().removeStickyEvent(dataForm);
        }
        EventBus.getDefault().post(new ScriptLibrary.DataForm.DismissEvent(dataFormUID, closeWithX));
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    @Override
    protected void onStop() {
        // Sticky forms posted while the activity is stopped are delivered when it registers again
        // in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The adapter exists only if a form arrived, and it is unloaded and dropped when the
            // activity is destroyed.
            adapter.unload();
            adapter = null;
        }
    }

    @Override
    protected void notificationGoRequest(Callback callback) {
        // The form is dismissed first, which posts its DismissEvent, and then the notification's
        // callback runs.
        onBackPressed();
        callback.go(this);
    }

}
