/*
 * Runs the new-database wizard as a series of fragments in one container. The template source
 * lives in three fields that survive recreation through the saved state. Every choice, whether
 * from the web page, a browse result or the launch extra, passes through choseTemplate to
 * choseLabel. choseLabel builds a Database and asks its Syncone to load the template. The outcome
 * comes back as EventBus events, handled on the main thread while the activity is started: loading
 * registers the database and moves to the settings steps, and an error deletes it and shows the
 * message.
 */
package info.done.nios4.welcome;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sellavo.utils.ProgressOverlay;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioFragment;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridFragment;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.utils.ui.FileBrowseUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import timber.log.Timber;

/**
 * New local database wizard: template (web list or browsed zip, or the "templateFileUri" extra),
 * label (asked only with the "promptLabel" extra, otherwise the template's), template loading,
 * then the settings steps. It ends on HomeActivity with the new database as current.
 */
public class CreateDatabaseActivity extends AppCompatActivity implements DettaglioFragment.Owner, GridFragment.Owner {

    /**
     * Matched in onActivityResult to tell the template pick apart from every other result.
     */
    private static final int REQUEST_TEMPLATE_FILE_BROWSE = 1;

    /**
     * Read from the launch intent on each creation, so it is not in the saved state.
     */
    private boolean promptLabel;
    // The template zip: a browsed or given file, or the URL named by the template web page
    private Uri templateFileUri;
    /**
     * The choice paths that set one of templateFileUri and templateFileUrl clear the other.
     * choseLabel uses the URL only when the URI is null.
     */
    private String templateFileUrl;
    /**
     * Set only by a web choice and handed to the name step as its first argument.
     */
    private String templateSeed;

    // Set only while its template is loading
    private Database database = null;
    /**
     * Shown on the first TemplateLoading event while a database is pending and dismissed on
     * Complete. The null check keeps a second loading event from opening another overlay.
     */
    private ProgressDialog progress = null;

    // For the editors of the info, counters and constants steps
    private CampoEditorManager editor;
    /**
     * Fragments reach it through getProgressOverlay; it is unbound in onDestroy.
     */
    private ProgressOverlayUtil progressOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_database);
        editor = new CampoEditorManager(this, savedInstanceState);
        progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));
        promptLabel = getIntent().getBooleanExtra("promptLabel", false);
        // After recreation this launch value is replaced by the saved one, which may be a later
        // browse or web choice.
        templateFileUri = getIntent().getParcelableExtra("templateFileUri");

        // Only on first creation. A given template file skips the template step. Otherwise the
        // template step is added with shuffle, so it has no back stack entry and Back from it
        // closes the activity.
        if (savedInstanceState == null) {
            // Paired with the exit animation applied in finish.
            overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
            if (templateFileUri != null)
                choseTemplate(null);
            else
                loadFragment(CreateDatabaseTemplateFragment.newInstance(), true);
        } else {
            // Restores the last choice, which can differ from the launch extra read above.
            templateFileUri = savedInstanceState.getParcelable("templateFileUri");
            templateFileUrl = savedInstanceState.getString("templateFileUrl");
            templateSeed = savedInstanceState.getString("templateSeed");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so Syncone events posted while the activity
        // is stopped reach no handler here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Template selection
    void templateBrowse() {
        // The pick comes back to onActivityResult under REQUEST_TEMPLATE_FILE_BROWSE.
        FileBrowseUtils.browseRequest(this, getString(R.string.CHOOSE_FILE), intent -> startActivityForResult(intent, REQUEST_TEMPLATE_FILE_BROWSE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TEMPLATE_FILE_BROWSE) {
            // A cancelled or empty pick leaves the current step and the previous choice untouched.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                templateFileUri = data.getData();
                templateFileUrl = null;
                // No label is given, so choseTemplate falls back to UNTITLED, or to an empty
                // preset when the name step is shown.
                choseTemplate(null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called for a single-template link. fileUrl is the zip that choseLabel loads, because the URI
     * is cleared here.
     */
    public void choseTemplateWeb(String seed, String label, String fileUrl) {
        templateSeed = seed;
        templateFileUrl = fileUrl;
        templateFileUri = null;
        choseTemplate(label);
    }

    /**
     * A link carrying a template list reopens the web page on that list as a new back stack step.
     */
    public void choseTemplateWeb(JSONArray templates) {
        loadFragment(CreateDatabaseTemplateWebFragment.newInstanceWithTemplates(templates));
    }

    /**
     * With promptLabel, the name step gets the label as its preset, with null turned into "".
     * Otherwise the label is used at once, and a blank one becomes UNTITLED: for example, "  "
     * becomes UNTITLED while "Shop" stays "Shop".
     */
    private void choseTemplate(String label) {
        if (promptLabel)
            loadFragment(CreateDatabaseNameFragment.newInstance(templateSeed, false, StringUtils.defaultString(label)));
        else
            choseLabel(StringUtils.defaultIfBlank(label, getString(R.string.UNTITLED)));
    }

    // Chosen label: create the database and load the template into it
    public void choseLabel(String label) {
        // The name is a random UUID, so TemplateLoaded is matched to this database by name.
        database = new Database();
        database.name = UUID.randomUUID().toString();
        database.label = label;
        database.local = true;
        database.admin = true;

        // The load runs through this database's Syncone, and its results arrive as the events
        // handled below.
        final Syncone syncone = database.syncone(this);
        if (templateFileUri != null) {
            // A set URI is read as a stream through FileBrowseUtils; otherwise the URL is passed
            // to Syncone.
            FileBrowseUtils.browseResult(this, templateFileUri, fileInputStream -> syncone.loadTemplate(fileInputStream, null));
        } else {
            syncone.loadTemplate(templateFileUrl);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.TemplateLoading event) {
        // Ignored when no database is pending, for example after TemplateLoaded has cleared it.
        if (database != null && progress == null) {
            progress = ProgressOverlay.show(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.TemplateLoaded event) {
        // Loaded events of any other database are ignored by comparing names.
        if (database == null || !database.name.equals(event.getDatabase().name)) return;
        // Registered only once filled, so a failed load leaves no database behind
        DatabaseManager.updateDatabases(this, Collections.singletonList(database), false, false);
        DatabaseManager.setCurrentDatabase(this, database.name);
        // Cleared so that a later Error event cannot delete the database that was just registered.
        database = null;
        // The settings steps start a new history: Back no longer returns to the template choice
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Added with shuffle on the emptied back stack, so Back from the intro closes the
        // activity.
        loadFragment(CreateDatabaseSettaggiIntroFragment.newInstance(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.Complete event) {
        // Dismissed on any Complete event, whether or not a database is pending.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeEvent(SynconeEvents.Error event) {
        // Errors are ignored once TemplateLoaded has cleared the pending database.
        if (database == null) return;
        try {
            // A failed delete is only logged; the pending database is still dropped and the
            // message is still shown.
            database.delete(this);
        } catch (IOException e) {
            Timber.e(e);
        }
        database = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(event.getErrorMessage(this));
        // OK only closes the dialog, leaving the wizard on its current step.
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }

    // Settings steps
    public void loadSettaggiInfoFragment() {
        // Each settings step is pushed with animation and a back stack entry, so Back returns to
        // the previous step.
        loadFragment(CreateDatabaseSettaggiInfoFragment.newInstance());
    }

    public void loadSettaggiContatoriFragment() {
        loadFragment(CreateDatabaseSettaggiContatoriFragment.newInstance());
    }

    public void loadSettaggiCostantiFragment() {
        loadFragment(CreateDatabaseSettaggiCostantiFragment.newInstance());
    }

    public void finishWithSuccess() {
        // The transparent variant is opened from HomeActivity, which is below it and already
        // follows the new current database. Otherwise HomeActivity starts in place of this task.
        if (!(this instanceof CreateDatabaseTransparentActivity)) {
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from
            // HomeActivity cannot return to the wizard or to whatever opened it.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }

    void loadFragment(Fragment fragment) {
        // The default form animates and adds a back stack entry.
        loadFragment(fragment, false);
    }

    /**
     * With shuffle, the fragment is swapped with no animation and no back stack entry.
     */
    void loadFragment(Fragment fragment, boolean shuffle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!shuffle) {
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
            transaction.addToBackStack(null);
        }
        // Replaces whatever is in the single container; the commit runs asynchronously.
        transaction.replace(R.id.container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open field editor first and pops a step only when no editor is open.
        if (editor.isOpen()) editor.close();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        progressOverlay.unbind();
        super.onDestroy();
    }

    @Override
    public CampoEditorManager getEditor() {
        return editor;
    }

    @Override
    public ProgressOverlayUtil getProgressOverlay() {
        return progressOverlay;
    }

    /**
     * Left empty, so the wizard does nothing on either DettaglioFragment.Owner event.
     */
    @Override
    public void onDettaglioTitle(String title) {
    }

    @Override
    public void onDettaglioDeleted() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the template choice is saved. promptLabel comes from the intent again, and a
        // pending database or progress overlay is not kept.
        outState.putParcelable("templateFileUri", templateFileUri);
        outState.putString("templateFileUrl", templateFileUrl);
        outState.putString("templateSeed", templateSeed);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including finishWithSuccess and back-press closing, and mirrors
        // the animation set in onCreate.
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }
}
