/*
 * Drives the purchase of a cloud database from an activity: creating a new one, upgrading an
 * existing cloud one, or migrating a local one to the cloud. startCreateZero shows the cloud
 * terms, builds a request with the seed and options, and either sends it or stores it as a
 * suspended request while login is shown. A later login event, or a new label after a duplicate,
 * resumes the suspended request. Sending checks label duplicates for logged-in local databases,
 * then calls the master web service, whose success caches the returned database and branches on
 * new, local or cloud. Migration progress, success and error arrive as EventBus events, which are
 * received only between onStart and onStop.
 */
package info.done.nios4.purchase;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.sellavo.utils.Request;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterStat;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.welcome.CreateDatabaseCloudTermsDialogFragment;
import info.done.nios4.welcome.CreateDatabaseNameFragment;
import info.done.nios4.welcome.CreateDatabaseTemplateWebFragment;
import info.done.nios4.welcome.WelcomeLoginFragment;
import info.done.nios4.welcome.WelcomeSignupFragment;
import info.done.nios4.welcome.WelcomeSignupPrivacyFragment;
import info.done.syncone.SynconeMigrateLocalToCloud;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseCloudBaseActivity extends AppCompatActivity implements WelcomeLoginFragment.Owner, WelcomeSignupFragment.Owner {

    // Associated DB
    protected Database database = null;

    // Purchase seed sent to the master WS
    @State String purchaseSeed = null;

    // For new cloud databases: label (displayed name)
    @State String purchaseDatabaseLabel = null;

    // Suspended purchase request, when not logged-in or when the database label is a duplicate
    @State String suspendedMasterWSRequestAction = null;
    /**
     * The action and the body are set together and cleared together; the body is kept as JSON text
     * so it can be stored in the saved Bundle.
     */
    @State String suspendedMasterWSRequestBody = null;

    /**
     * Set by showCloudTerms and read by acceptCloudTerms; it is not saved, so after recreation it
     * is null and acceptance does nothing.
     */
    protected CloudTermsListener cloudTermsListener = null;
    /**
     * The two dialogs are handled separately: progress is closed by dismissProgress, while
     * progressDialog shows the order request and the migration bar; both are closed on errors.
     */
    protected ProgressDialog progress = null;
    protected ProgressDialog progressDialog = null;

    // Standard events
    @Override public void onStart() {
        super.onStart();
        // Subscribers only receive login and migration events while the activity is started.
        EventBus.getDefault().register(this);
    }
    @Override public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Template selection from Web
    public void choseTemplateWeb(String purchaseSeed, String purchaseLabel) {
        // The seed is stored so that a later startCreateZero or error report uses it.
        this.purchaseSeed = purchaseSeed;
        loadFragment(CreateDatabaseNameFragment.newInstance(purchaseSeed, true, purchaseLabel));
    }
    public void choseTemplateWeb(JSONArray purchaseTemplates) {
        loadFragment(CreateDatabaseTemplateWebFragment.newInstanceWithTemplates(purchaseTemplates));
    }

    // Chosen DB label
    public void choseLabel(String label) {
        // The label is only sent by startCreateZero when there is no associated database and the
        // label is not blank.
        purchaseDatabaseLabel = label;
    }
    public void choseLabelForSuspendedPurchase(String label) {
        // Resends only when a request was suspended: the stored body is parsed, options.dblabel is
        // replaced, and the request goes out without a new duplicate check; a parse failure is
        // silently dropped.
        if(suspendedMasterWSRequestAction!=null && suspendedMasterWSRequestBody!=null) {
            purchaseDatabaseLabel = label;
            try {
                JSONObject json = new JSONObject(suspendedMasterWSRequestBody);
                json.getJSONObject("options").put("dblabel",label);
                // Passing true makes a demo-limit error pop the top back-stack entry.
                sendPurchaseWithoutChecksToMasterWS(suspendedMasterWSRequestAction, json, true);
            } catch (JSONException ignored) {}
        } else {
            choseLabel(label);
        }
    }

    // Cloud Terms dialog
    protected void showCloudTerms(CloudTermsListener listener) {
        cloudTermsListener = listener;
        CreateDatabaseCloudTermsDialogFragment.newInstance().show(getSupportFragmentManager(), null);
    }
    public void acceptCloudTerms() {
        if(cloudTermsListener !=null)
            cloudTermsListener.onAccepted();
    }

    /*
     * Start creating a cloud database (new or upgrade of the current one): show cloud terms,
     * then send the request, or suspend it until the user logs in
     */
    public void startCreateZero(String purchaseSeed) {
        this.purchaseSeed = purchaseSeed;
        showCloudTerms(new CloudTermsListener() {
            @Override public void onAccepted() {
                try {
                    JSONObject msg = new JSONObject();
                    msg.putOpt("seed", PurchaseCloudBaseActivity.this.purchaseSeed);
                    JSONObject options = new JSONObject();
                    // New database: dblabel is sent only if chosen and non-blank. Existing
                    // database: its own label plus the upgrade flag, e.g. options
                    // {"dblabel":"Shop","upgrade":true}.
                    if(database==null) {
                        if(StringUtils.isNotBlank(purchaseDatabaseLabel)) options.put("dblabel", purchaseDatabaseLabel);
                    } else {
                        options.put("dblabel", database.label);
                        options.put("upgrade", true);
                    }
                    msg.put("options", options);
                    // When not logged in, the request is stored and login is shown;
                    // OnUserLoginChanged resends it once a login event arrives with the user
                    // logged in.
                    if(UserLoginManager.isLogged(PurchaseCloudBaseActivity.this)) {
                        sendPurchaseToMasterWS("db_create_cloud_zero", msg, false);
                    } else {
                        suspendedMasterWSRequestAction = "db_create_cloud_zero";
                        suspendedMasterWSRequestBody = msg.toString();
                        loadFragment(WelcomeLoginFragment.newInstance());
                    }
                } catch (JSONException e) {
                    finishWithError(e.getMessage());
                }
            }
        });
    }

    /*
     * Send the purchase request; for local databases, check first for label duplicates
     */
    protected void sendPurchaseToMasterWS(final String action, final JSONObject requestBody, final boolean afterLogin) {
        // The duplicate check runs only for a local database with a logged-in user; new databases,
        // cloud databases and logged-out users go straight to sending.
        if(database!=null && database.local && UserLoginManager.isLogged(this)) {
            PurchaseUtils.checkDatabaseLabelDuplicate(this, database.label, purchaseSeed, new PurchaseUtils.DatabaseLabelDuplicate() {
                @Override public void onProceed() {
                    sendPurchaseWithoutChecksToMasterWS(action, requestBody, afterLogin);
                }
                @Override public void onDuplicate() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseCloudBaseActivity.this);
                    builder.setMessage(R.string.CREATE_DATABASE_LABEL_EXISTS);
                    builder.setPositiveButton(R.string.OK, null);
                    builder.show();
                    // afterLogin is true when resumed from OnUserLoginChanged, so the top
                    // back-stack entry is popped before the name fragment is loaded.
                    if(afterLogin) getSupportFragmentManager().popBackStack();
                    // The request is suspended again so that choseLabelForSuspendedPurchase can
                    // resend it with the label the user picks.
                    suspendedMasterWSRequestAction = action;
                    suspendedMasterWSRequestBody = requestBody.toString();
                    loadFragment(CreateDatabaseNameFragment.newInstance(purchaseSeed, true, database.label, true));
                }
            });
        } else {
            sendPurchaseWithoutChecksToMasterWS(action, requestBody, afterLogin);
        }
    }

    protected void sendPurchaseWithoutChecksToMasterWS(final String action, final JSONObject requestBody, final boolean afterLoginOrRename) {
        // onRequest opens a non-cancelable progress dialog, onSuccess passes the JSON to
        // onSendPurchaseToMasterWSSuccess, onError treats the demo limit separately, and
        // onComplete clears the suspended request.
        new MasterWS(this, false, false, true).addEventListener(new Request.EventListener<JSONObject>() {
            @Override public void onRequest(String method) {
                // Any earlier dialog is closed first, so the field never loses track of a dialog
                // that is still showing.
                dismissProgressDialog();
                progressDialog = new ProgressDialog(PurchaseCloudBaseActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.PURCHASE_ORDER_PROCESSING));
                progressDialog.show();
            }
            @Override public void onSuccess(String method, final JSONObject json) {
                onSendPurchaseToMasterWSSuccess(json);
            }
            @Override public void onError(String method, String error, String message) {
                // limit_demo keeps the activity open with a message; any other error is logged
                // together with the database identification, and the activity ends.
                if(error.equals("limit_demo")) {
                    dismissProgress();
                    dismissProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseCloudBaseActivity.this);
                    // The users-purchase subclass gets its own limit message.
                    if(PurchaseCloudBaseActivity.this instanceof PurchaseCloudUsersActivity)
                        builder.setMessage(R.string.PURCHASE_CLOUD_USERS_PROVA_GRATIS_LIMIT_REACHED);
                    else
                        builder.setMessage(R.string.PURCHASE_CLOUD_PROVA_GRATIS_LIMIT_REACHED);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.OK, null);
                    builder.show();
                    // When resumed after login or rename, the screen on top of the back stack is
                    // removed.
                    if(afterLoginOrRename) getSupportFragmentManager().popBackStack();
                } else {
                    Crashlytics.logException(new Exception(
                            "WS error after purchase/demo: "+error+": "+message+" / "+ getDBIdentificationInfo()));
                    finishWithError("WS "+error+": "+message);
                }
            }
            @Override public void onComplete(String method) {
                // Cleared on completion, so a later login change does not send the same request
                // again.
                suspendedMasterWSRequestAction = null;
                suspendedMasterWSRequestBody = null;
                dismissProgressDialog();
            }
        }).request(action, null, requestBody);
    }

    /**
     * The response's db object is converted to a Database with Gson, unflagged as removed and
     * cached, then the flow branches on the associated database. With none, the new cloud database
     * becomes current, syncs and the activity finishes. A local one starts the migration, which
     * continues in the OnLocalToCloud handlers. Otherwise the existing cloud database syncs. Any
     * exception, including a missing db key, is logged and ends the activity with an error.
     */
    private void onSendPurchaseToMasterWSSuccess(final JSONObject json) {
        try {

            JSONObject cloudDb = json.getJSONObject("db");
            Database db = new Gson().fromJson(cloudDb.toString(), Database.class);

            // Remove any cached "removed flag" db
            DatabaseManager.flagDatabaseAsNotRemoved(this, db.name);

            // Cached database
            DatabaseManager.updateDatabases(this, Collections.singletonList(db), false, false);

            // New cloud database
            if(database==null) {

                EventBus.getDefault().post(new HomeActivity.ToggleSidebarRequest(true,true));
                DatabaseManager.setCurrentDatabase(this, db.name);
                DatabaseManager.getCurrentSynconeNN(this).sync();
                HomeActivity.requestLaunchAddUsers(true);
                finish();
                MasterStat.send(this, "db_created");

            // Local to cloud database migration
            } else if(database.local) {
                // The request dialog is closed so that OnLocalToCloudProgress creates a new
                // horizontal one.
                dismissProgressDialog();
                new SynconeMigrateLocalToCloud(this, database, db).start();

            // Already a cloud database: sync it
            } else {
                database.syncone(this).sync();
                finish();
            }

        } catch(Exception e) {
            Crashlytics.logException(e);
            finishWithError(e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
        // Acts only when a request is suspended; the fields are cleared right after dispatch so
        // that a second login event does not resend it.
        if (UserLoginManager.isLogged(this) && suspendedMasterWSRequestAction != null) {
            try {
                sendPurchaseToMasterWS(suspendedMasterWSRequestAction, new JSONObject(suspendedMasterWSRequestBody), true);
                suspendedMasterWSRequestAction = null;
                suspendedMasterWSRequestBody = null;
            } catch (JSONException e) {
                Crashlytics.logException(e);
                finishWithError(e.getMessage());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLocalToCloudProgress(SynconeMigrateLocalToCloud.EventProgress event) {
        // The first event creates the horizontal dialog; later events update the maximum only when
        // the total changes, then set the progress, e.g. 30 of 120.
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.PURCHASE_LOCAL_TO_CLOUD_CONVERTING));
            progressDialog.setProgress(event.getProgress());
            progressDialog.setMax(event.getTotal());
            progressDialog.show();
        }
        if(progressDialog.getMax()!=event.getTotal()) progressDialog.setMax(event.getTotal());
        progressDialog.setProgress(event.getProgress());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLocalToCloudSuccess(SynconeMigrateLocalToCloud.EventSuccess event) {
        dismissProgressDialog();
        // The database made current is the one carried by the event.
        DatabaseManager.setCurrentDatabase(this, event.getDatabase().name);
        DatabaseManager.getCurrentSynconeNN(this).sync();
        HomeActivity.requestLaunchAddUsers(true);
        finish();
        MasterStat.send(this, "db_created");
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLocalToCloudError(SynconeMigrateLocalToCloud.EventError event) {
        // The activity ends with the exception's message after logging it.
        dismissProgressDialog();
        Crashlytics.logException(event.getException());
        finishWithError(event.getException().getMessage());
    }
    protected void dismissProgress() {
        // The reference is cleared, so repeated calls do nothing.
        if(progress!=null) {
            progress.dismiss();
            progress = null;
        }
    }
    protected void dismissProgressDialog() {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Fragments which needs navigation to subfragments
     */
    @Override public void loadSignupFragment(String presetEmail, String presetPassword) {
        loadFragment(WelcomeSignupFragment.newInstance(presetEmail, presetPassword));
    }
    @Override public void loadSignupPrivacyFragment(String presetEmail, String presetPassword) {
        loadFragment(WelcomeSignupPrivacyFragment.newInstance(presetEmail, presetPassword));
    }

    /**
     * Utility methods for subclasses
     */
    protected void loadFragment(Fragment fragment) {
        loadFragment(fragment, false);
    }
    /**
     * With shuffle true, the fragment is replaced without animation and without a back-stack
     * entry, so Back cannot return to the previous fragment.
     */
    protected void loadFragment(Fragment fragment, boolean shuffle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!shuffle) {
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
            transaction.addToBackStack(null);
        }
        try {
            // commitAllowingStateLoss lets the commit happen even after state is saved; an
            // IllegalStateException that is still thrown ends the activity.
            transaction.replace(R.id.container, fragment).commitAllowingStateLoss();
        } catch(IllegalStateException e) {
            finishWithError(e.getMessage());
        }
    }

    /**
     * Utility methods for subclasses: collect as much info as possible with no overhead
     */
    public String getDBIdentificationInfo() {
        // The cloud id prefers database.cloudSeed and falls back to the SEED entry of the sync
        // settings, giving e.g. "Shop / db42 / (no seed)" when both are blank. Any exception is
        // logged and returns a placeholder, since this string is built inside error reporting.
        try {
            if(database==null) {
                return "(new database)";
            } else {
                String cloudId = StringUtils.defaultIfBlank(database.cloudSeed,
                        database.syncone(this).getSynconeSettings().optString("SEED",""));
                return String.format("%s / %s / %s", database.label, database.name, StringUtils.defaultIfBlank(cloudId,"(no seed)"));
            }
        } catch(Exception e) {
            Crashlytics.logException(e);
            return "(error in DB identification)";
        }
    }


    /**
     * Error handling
     */
    public void finishWithError(String message) {
        // Both dialogs are closed before control passes to PurchaseUtils with the current seed.
        dismissProgress();
        dismissProgressDialog();
        PurchaseUtils.finishWithError(this, null, null, purchaseSeed, null, null, message);
    }

    /**
     * Procedure methods
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the four @State fields into the bundle through the injector.
        Icepick.saveInstanceState(this, outState);
    }
    @Override public void onBackPressed() {
        // Back does nothing while the container shows the login fragment; otherwise the default
        // Back runs with a fade-out transition.
        if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeLoginFragment)) {
            super.onBackPressed();
            overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
        }
    }
    @Override public void finish() {
        // Every finish, whether after success or after an error, uses the same fade-out.
        super.finish();
        overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
    }

    /**
     * Cloud Terms acceptance callback
     */
    public interface CloudTermsListener {
        /**
         * Called through acceptCloudTerms once the user accepts the terms dialog.
         */
        void onAccepted();
    }

}
