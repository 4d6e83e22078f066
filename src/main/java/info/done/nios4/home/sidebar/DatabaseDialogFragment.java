/*
 * Shows one database in a dialog and lets the user rename or delete it. newInstance stores only
 * the name. onAttach loads the Database from DatabaseManager, and onStart fills the views. The
 * label is saved in onStop, not by a button: save, the Done key and Close only dismiss. A
 * confirmed delete sets deleting so that this save is skipped. Local databases are changed through
 * DatabaseManager directly. Remote ones are changed with a web request, after which a silent login
 * refreshes the sidebar data.
 */
package info.done.nios4.home.sidebar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.Request;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.utils.ui.ViewUtils;

import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class DatabaseDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

  private Unbinder unbinder;

  @BindView(R.id.name_wrapper)
  View nameWrapper;
  @BindView(R.id.name_label)
  TextView nameLabel;
  @BindView(R.id.name)
  TextView name;

  @BindView(R.id.admin_wrapper)
  View adminWrapper;

  @BindView(R.id.label)
  EditText label;

  /**
   * Reloaded by name on every attach, so after recreation this is the manager's current object.
   */
  private Database database;
  private boolean deleting = false;

  public static DatabaseDialogFragment newInstance(
      Database database
  ) {
    DatabaseDialogFragment instance = new DatabaseDialogFragment();
    Bundle args = new Bundle();
    // Only the name goes into the arguments, so the fragment can be rebuilt from its Bundle.
    args.putString("database", database.name);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    View root = requireActivity().getLayoutInflater().inflate(R.layout.dialog_database, null);
    unbinder = ButterKnife.bind(this, root);
    builder.setView(root);
    // Back and outside taps do not close the dialog. Close has no listener, so it only performs
    // the dialog's default dismissal, and the label is saved in onStop.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.CLOSE, null);
    return builder.create();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    database = DatabaseManager.getDatabase(context, getArguments().getString("database"));
  }

  @Override
  public void onStart() {
    super.onStart();

    nameLabel.setText(String.format("%s:", getString(R.string.SISTEMA)));
    name.setText(database.name);
    ViewUtils.setVisibility(nameWrapper, !database.local);

    label.setText(database.label);
    label.setOnEditorActionListener(this);

    ViewUtils.setVisibility(adminWrapper, database.local || database.admin);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // A blank label does not close the dialog from the keyboard. Returning false lets the editor
    // handle the action normally.
    if (actionId == EditorInfo.IME_ACTION_DONE && StringUtils.isNotBlank(v.getText().toString())) {
      dismiss();
      return true;
    }
    return false;
  }

  @Override
  public void onStop() {
    Context context = requireContext();

    // Skips the rename when the dialog is closing because the database was just deleted.
    if (!deleting) {
      final String labelNew = label.getText().toString().trim();
      // Example: the input "  Shop " against the stored label "Shop" compares equal after
      // trimming, so nothing is sent. A blank input keeps the old label.
      if (StringUtils.isNotBlank(labelNew)
          && !StringUtils.equals(database.label.trim(), labelNew)) {
        if (database.local) {
          database.label = labelNew;
          // For a local database, the label is changed on the object first and then written
          // through the manager.
          DatabaseManager.updateDatabases(context, Collections.singletonList(database), false, false, true);
        } else {
          new MasterWS(context)
              .addEventListener(new Request.EventListener<JSONObject>() {
                @Override
                public void onSuccess(String responseRaw, JSONObject response) {
                  // For a remote database, the local label is not changed here. The new name
                  // arrives through the silent login, and only if the request succeeds.
                  SidebarFragment.silentLogin(context, false);
                }
              })
              .request("db_rename", new HashMap<String, String>() {{
                put("db", database.name);
                put("label", labelNew);
              }});
        }
      }
    }
    super.onStop();
  }

  /**
   * Chiude il dialog; la nuova etichetta viene salvata in onStop.
   */
  @OnClick(R.id.save)
  void save() {
    dismiss();
  }

  /**
   * Chiede conferma, poi rimuove il database locale oppure lo segnala come eliminato sul server.
   */
  @OnClick(R.id.delete)
  void delete() {
    final Context context = requireContext();

    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    builder.setTitle(R.string.DELETE_GENERIC_TTL);
    builder.setMessage(R.string.DELETE_GENERIC_MSG);
    builder.setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (database.local) {
          // The removed database may have been the current one, so the current database is
          // switched to the last used or any remaining one.
          DatabaseManager.removeDatabase(context, database.name);
          DatabaseManager.setCurrentDatabaseLastUsedOrAny(context);
        } else {
          new MasterWS(context)
              .addEventListener(new Request.EventListener<JSONObject>() {
                @Override
                public void onSuccess(String responseRaw, JSONObject response) {
                  // The remote database is marked removed locally only after the server confirms
                  // the delete flag.
                  DatabaseManager.flagDatabaseAsRemoved(context, database.name);
                  SidebarFragment.silentLogin(context, false);
                }
              })
              .request("db_delete_flag", new HashMap<String, String>() {{
                put("db", database.name);
              }});
        }
        // Must be set before dismiss, because dismissing triggers the onStop that checks it. The
        // remote request is still running when the dialog closes.
        deleting = true;
        dismiss();
      }
    });
    builder.setNegativeButton(R.string.CANCEL, null);
    builder.show();
  }

  @Override
  public void onDestroyView() {
    // Runs after onStop, so label is still bound when the rename reads it.
    unbinder.unbind();
    super.onDestroyView();
  }
}
