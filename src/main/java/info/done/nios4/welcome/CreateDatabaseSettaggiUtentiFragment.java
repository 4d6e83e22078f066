/*
 * Lets an admin invite new users to the current database by email, each with a category value, and
 * lists the users that already exist. addUser inflates one editable box per invite into list, and
 * getUsers reads the boxes back as email/category pairs. onSaveInstanceState stores those pairs
 * and onViewStateRestored rebuilds the boxes through addUser. save sends one user_add POST per
 * pair on a background thread and reports failures on the UI thread through the showError helpers.
 * The categories field, loaded in onCreateView, must exist before restore and onStart turn values
 * into labels.
 */
package info.done.nios4.welcome;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.Request;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.CategoriesEditorPopup;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class CreateDatabaseSettaggiUtentiFragment extends TransparentFragment {

    private Unbinder unbinder;

    /**
     * Rows from so_categories with bitwiseindex and categoryname, loaded once per view and passed
     * to CategoriesEditorPopup both to build a label for a category value and as the popup's
     * choices.
     */
    private List<ContentValues> categories;
    /**
     * Set by save and dismissed from the UI thread once the background requests end.
     */
    private ProgressDialog progressDialog = null;

    @BindView(R.id.scroll) ScrollView scroll;
    @BindView(R.id.list) LinearLayout list;
    @BindView(R.id.list_esistenti) LinearLayout listEsistenti;
    @BindView(R.id.list_esistenti_wrapper) View listEsistentiWrapper;

    @BindView(R.id.add_user) View addUserButton;

    public static CreateDatabaseSettaggiUtentiFragment newInstance(boolean fromButton) {
        CreateDatabaseSettaggiUtentiFragment fragment = new CreateDatabaseSettaggiUtentiFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("pulsante", fromButton);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_database_settaggi_utenti, container, false);
        unbinder = ButterKnife.bind(this, view);

        Syncone syncone = DatabaseManager.getCurrentSynconeNN(inflater.getContext());
        // Loaded here so the restore and onStart code, which run after onCreateView, can turn
        // category values into labels.
        categories = syncone.modelForTable("so_categories", new String[] {"bitwiseindex", "categoryname"}, null, null, null);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only boxes with a non-blank email were saved, so empty boxes are not recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey("users")) {
            List<Pair<String, Long>> users = (List<Pair<String, Long>>)savedInstanceState.get("users");
            for (Pair<String, Long> pair : users) {
                // Each saved pair gets a fresh box through addUser, which also refreshes numbering
                // and the add button; the last child, the box just added, is then filled in.
                addUser();

                View box = list.getChildAt(list.getChildCount() - 1);
                ((EditText)box.findViewById(R.id.email)).setText(pair.getLeft());
                ((TextView)box.findViewById(R.id.category)).setText(
                        pair.getRight() == 0
                                ? ""
                                : CategoriesEditorPopup.getCategoriesLabel(categories, pair.getRight())
                );
                // The value goes back into the tag because getUsers and the category popup read it
                // from there, not from the label; a value of 0 shows an empty label.
                box.findViewById(R.id.category).setTag(pair.getRight());
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        HomeActivity.requestLaunchAddUsers(false);

        if (getActivity() != null) {
            String screenName = "Crea database: wizard utenti";

            // The screen name gets a suffix when the activity was opened with the "pulsante" flag,
            // so analytics tells both entry points apart.
            if (getArguments() != null && getArguments().getBoolean("pulsante")) {
                screenName += " (da pulsante)";
            }

            ((App)getActivity().getApplication()).analyticsSendScreen(screenName);
        }

        // Hides the add button if the boxes already reach the database's remaining user allowance.
        refreshAddUserButtonVisibility();

        Context context = getContext();

        // lista esistenti
        Database database = DatabaseManager.getCurrentDatabase(context);
        int existingUsers = 0;
        // Existing users are listed only when there is a current database the user administers;
        // otherwise the count stays 0 and the section is hidden below.
        if (database != null && database.admin) {
            // Cleared first because onStart runs again on every return to the fragment, and
            // without this the same rows would be appended again.
            listEsistenti.removeAllViews();
            int index = 0;
            LayoutInflater inflater = LayoutInflater.from(context);
            Syncone syncone = database.syncone(context);
            // Reads the so_users rows that pass the "eli = 0" condition; each row supplies a
            // username and a categories value for its box.
            List<ContentValues> users = syncone.modelForTable("so_users", null, "username", true, "eli = 0", null);
            for (ContentValues user : users) {
                View box = inflater.inflate(R.layout.item_wizard_utenti_esistenti, listEsistenti, false);
                // The divider is shown only from the second row on, so it separates rows without a
                // line above the first.
                ViewUtils.setVisibility(box.findViewById(R.id.divider), index > 0);
                ((TextView)box.findViewById(R.id.email)).setText(user.getAsString("username"));
                ((TextView)box.findViewById(R.id.category)).setText(
                    CategoriesEditorPopup.getCategoriesLabel(categories, user.getAsLong("categories"))
                );
                listEsistenti.addView(box, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                index++;
            }

            existingUsers = users.size();
        }

        // With existing users, the scroll is posted until after layout so it can reach the bottom;
        // with none, the existing-users section is hidden.
        if (existingUsers > 0) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            listEsistentiWrapper.setVisibility(View.GONE);
        }

    }

    /**
     * True only for a non-local current database that the user administers and whose remaining
     * allowance is unknown or positive. A null usersLeft counts as no limit, so null allows adding
     * and 0 does not. No current database also gives false.
     */
    public static boolean canAddUser(Context context) {
        Integer usersLeft = null;

        Database database = DatabaseManager.getCurrentDatabase(context);
        if (database != null) {
            usersLeft = database.getUsersLeft(context);
        }

        boolean canAddUser = database != null && !database.local && database.admin && (usersLeft == null || usersLeft > 0);
        return canAddUser;
    }

    /**
     * Reads every box in display order, trimming the email and skipping boxes whose email is
     * blank; the category comes from the tag set by the popup or by restore.
     */
    private ArrayList<Pair<String, Long>> getUsers() {
        ArrayList<Pair<String, Long>> users = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i);
            String email = ((EditText)box.findViewById(R.id.email)).getText().toString().trim();
            long categories = SynconeCampo.objToLong(box.findViewById(R.id.category).getTag());
            if (StringUtils.isNotBlank(email)) {
                users.add(new ImmutablePair<>(email, categories));
            }
        }

        return users;
    }

    /**
     * Shows the button, then hides it when the number of boxes reaches the remaining allowance:
     * with usersLeft 2, two boxes hide it and removing one shows it again. A null allowance, or no
     * current database, leaves it visible.
     */
    private void refreshAddUserButtonVisibility() {
        addUserButton.setVisibility(View.VISIBLE);

        Context context = getContext();

        Database database = DatabaseManager.getCurrentDatabase(context);
        if (database != null) {
            Integer usersLeft = database.getUsersLeft(context);
            if (usersLeft != null && list.getChildCount() >= usersLeft) {
                addUserButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renumbers every box from 1 so labels stay consecutive after a removal: removing the second
     * of three boxes makes the old third box show 2.
     */
    private void refreshBoxLabels() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i);
            ((TextView)box.findViewById(R.id.label)).setText(getString(R.string.WIZARD_UTENTI_BOX, i + 1));
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus, and does nothing when the fragment is
     * detached or no view is focused.
     */
    private void hideKeyboard() {
        if (isAdded() && getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    @OnClick(R.id.add_user)
    void addUser() {
        final Context c = getContext();

        LayoutInflater inflater = LayoutInflater.from(c);

        // Inflated with list as parent only for its layout params; it is attached below, after its
        // listeners are set.
        final View box = inflater.inflate(R.layout.item_wizard_utenti, list, false);

        // The category field keeps its value in its tag; the popup starts from that value and
        // writes the new value and label back, showing 0 as empty text.
        box.findViewById(R.id.category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                long categories = SynconeCampo.objToLong(v.getTag());
                new CategoriesEditorPopup(c, categories, CreateDatabaseSettaggiUtentiFragment.this.categories, v, 280, false, new CategoriesEditorPopup.Listener() {
                    @Override
                    public void onValueChanged(long value, String label) {
                        v.setTag(value);
                        ((TextView)v).setText(value == 0 ? "" : label);
                    }
                });
            }
        });

        box.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a removal the keyboard is hidden and both button visibility and numbering
                // are recomputed, since one box fewer may bring the count back under the
                // allowance.
                list.removeView(box);
                hideKeyboard();
                refreshAddUserButtonVisibility();
                refreshBoxLabels();
            }
        });

        list.addView(box, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Scrolling and focusing are posted so they run after the new box is laid out; before
        // layout, the bottom would not yet include it.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
                box.findViewById(R.id.email).requestFocus();
            }
        });

        refreshAddUserButtonVisibility();
        refreshBoxLabels();
    }

    @OnClick(R.id.save)
    void save() {
        // With no non-blank emails the screen closes at once, and no request or progress overlay
        // starts.
        final ArrayList<Pair<String, Long>> users = getUsers();

        if (users.isEmpty()) {
            requireActivity().finish();
            return;
        }

        // The database handle, logged-in user and overlay are taken here on the UI thread, so the
        // worker uses only these captured values and the users snapshot, not the views.
        final Syncone syncone = DatabaseManager.getCurrentSynconeNN(requireContext());

        final User loggedUser = UserLoginManager.getUser(requireContext());

        progressDialog = ProgressOverlay.show(requireContext());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String email;
                long categories;

                boolean errors = false;

                // Requests are sent one after another; a failure for one user shows its error and
                // sets errors, but the remaining users are still sent.
                for (Pair<String, Long> user : users) {
                    email = user.getLeft();
                    if (StringUtils.isBlank(email)) continue;

                    categories = SynconeCampo.objToLong(user.getRight());

                    // No logged-in user, or an email equal to the logged-in user's ignoring case,
                    // skips the request without counting as an error.
                    if (loggedUser == null || StringUtils.equalsIgnoreCase(email, loggedUser.email)) continue; // no errore

                    // request
                    try {
                        String urlString = syncone.prepareURL("user_add").toString();
                        JSONObject jsonBody = new JSONObject();
                        JSONObject jsonParam = new JSONObject();
                        jsonBody.put("username", email);
                        jsonParam.put("is_user", 0);
                        jsonParam.put("is_admin", 0);
                        jsonBody.put("param", jsonParam);
                        // The new user is sent with is_user and is_admin both 0 and the category
                        // value from its box.
                        jsonBody.put("categories", categories);

                        JSONObject response = Request.JSON.requestJSONObjectSync(urlString, null, "POST", jsonBody.toString());
                        // Any result other than OK counts as a failure; the numeric error code, or
                        // 500 when it is absent, chooses the message in showError.
                        if (!response.optString("result").equals("OK")) {
                            String error = String.valueOf(response.optInt("error", 500));
                            showErrorOnUiThread(error);
                            errors = true;
                        }
                    } catch (IOException e) {
                        showErrorMessageOnUiThread(R.string.ERR_UNABLE_TO_CONNECT);
                        errors = true;
                    } catch (Exception e) {
                        showErrorOnUiThread("500");
                        errors = true;
                    }
                }

                // The closing step runs only if the fragment is still attached when the loop ends.
                if (CreateDatabaseSettaggiUtentiFragment.this.isAdded() && CreateDatabaseSettaggiUtentiFragment.this.getActivity() != null) {
                    final boolean finalErrors = errors;
                    CreateDatabaseSettaggiUtentiFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the fragment may have been detached between
                            // posting this runnable and running it.
                            if (CreateDatabaseSettaggiUtentiFragment.this.getActivity() == null) return;

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // The screen closes only when every request succeeded; with errors it
                            // stays open on the entered boxes, and sync starts in both cases.
                            if (!finalErrors) {
                                CreateDatabaseSettaggiUtentiFragment.this.getActivity().finish();
                            }

                            syncone.sync();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Maps the server code to a message: 401 gives the unauthorized text, 415 the user-limit text,
     * and anything else the generic message.
     */
    private void showError(String error) {
        if (StringUtils.equals(error, "401")) {
            showErrorMessage(getString(R.string.unauthorized));
        } else if (StringUtils.equals(error, "415")) {
            showErrorMessage(getString(R.string.LIMITE_UTENTI_SYNC_ERROR));
        } else {
            showErrorMessage(getString(R.string.GENERIC_ERROR_MSG));
        }
    }

    /**
     * Lets the worker thread show an error; the error is dropped when the fragment is no longer
     * attached.
     */
    private void showErrorOnUiThread(final String error) {
        if (this.isAdded() && this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(error);
                }
            });
        }
    }

    private void showErrorMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.GENERIC_ERROR);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }

    private void showErrorMessageOnUiThread(final int errorId) {
        if (this.isAdded() && this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage(getString(errorId));
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the boxes as a serializable list of pairs, leaving out blank ones; getUsers
        // returns an ArrayList, which lets putSerializable accept it.
        out.putSerializable("users", getUsers());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views and click listeners set up in onCreateView.
        unbinder.unbind();
    }
}
