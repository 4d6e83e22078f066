/*
 * Collects a label for a new local or cloud database and hands it to the host activity that
 * started the flow. The factory methods put the seed, the cloud flag, the initial label and the
 * suspended-purchase flag into the arguments Bundle, and onCreateView reads that Bundle to choose
 * the title, the message and the prefilled text. The proceed button and the keyboard's done, go
 * and send actions all call proceed. proceed rejects blank labels, then labels that match an
 * existing local database ignoring case, and then asks PurchaseUtils for a further duplicate check
 * using the seed. Only that check's onProceed callback reaches proceedWithoutChecks, which routes
 * the label to the host.
 */
package info.done.nios4.welcome;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseCloudBaseActivity;
import info.done.nios4.purchase.PurchaseUtils;

import org.apache.commons.lang3.StringUtils;

public class CreateDatabaseNameFragment extends TransparentFragment {

    /**
     * Shorter overloads fill in defaults: first an empty initial label, then suspendedPurchase set
     * to false.
     */
    public static CreateDatabaseNameFragment newInstance(String seed, boolean forCloud) {
        return newInstance(seed, forCloud, "");
    }
    public static CreateDatabaseNameFragment newInstance(String seed, boolean forCloud, String initialLabel) {
        return newInstance(seed, forCloud, initialLabel, false);
    }
    /**
     * The values go into the arguments Bundle rather than fields so they survive when the system
     * recreates the fragment. The keys must match those read in onCreateView, proceed and
     * proceedWithoutChecks.
     */
    public static CreateDatabaseNameFragment newInstance(String seed, boolean forCloud, String initialLabel, boolean suspendedPurchase) {
        CreateDatabaseNameFragment f = new CreateDatabaseNameFragment();
        Bundle args = new Bundle();
        args.putString("seed", seed);
        args.putBoolean("forCloud", forCloud);
        args.putString("initialLabel", initialLabel);
        args.putBoolean("suspendedPurchase", suspendedPurchase);
        f.setArguments(args);
        return f;
    }

    @BindView(R.id.title) TextView title;
    @BindView(R.id.message) TextView message;
    @BindView(R.id.name) EditText name;
    private Unbinder unbinder;

    public CreateDatabaseNameFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_database_name, container, false);
        // Binding must happen before any bound view is touched below; the returned unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);

        boolean forCloud = getArguments().getBoolean("forCloud");
        title.setText(forCloud ? R.string.NEW_CLOUD_SISTEMA : R.string.NEW_LOCAL_SISTEMA);
        message.setText(forCloud ? R.string.CREATE_DATABASE_CLOUD_LABEL_MESSAGE : R.string.CREATE_DATABASE_LABEL_MESSAGE);

        // Prefills the label and selects all of it, so the first keystroke replaces the suggestion
        // instead of appending to it.
        if (getArguments() != null) {
            name.setText(getArguments().getString("initialLabel", ""));
            name.selectAll();
        }

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Each of these three submit-style IME actions behaves like the proceed button.
                // Returning true consumes the event; returning false lets the editor handle any
                // other action itself.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_GO) ||
                        (actionId == EditorInfo.IME_ACTION_SEND)) {
                    hideSoftKeyboard();
                    proceed();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requesting focus and using SHOW_FORCED brings up the keyboard every time the screen
        // starts, so the user can type at once.
        name.requestFocus();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(name, InputMethodManager.SHOW_FORCED);
            }
        }

        if (getActivity() != null)
            ((App)getActivity().getApplication()).analyticsSendScreen("Crea database: nome");
    }

    @OnClick(R.id.proceed)
    void proceed() {
        final Activity activity = getActivity();
        // Trimming means "  Shop " is checked and passed on as "Shop". A label made only of spaces
        // becomes empty and gets the INVALID_DATA dialog.
        final String newDatabaseLabel = name.getText().toString().trim();
        if (StringUtils.isBlank(newDatabaseLabel)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.INVALID_DATA);
            builder.setPositiveButton(R.string.OK, null);
            builder.show();
            return;
        }

        // Local clash check: "shop" is rejected when a known database is already labelled "Shop".
        for (Database database : DatabaseManager.getDatabases(activity).values()) {
            if (database.label.equalsIgnoreCase(newDatabaseLabel)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.CREATE_DATABASE_LABEL_EXISTS);
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
                return;
            }
        }

        // This last check reports through a callback. The flow continues only from onProceed, and
        // onDuplicate shows the same message as the local clash above.
        PurchaseUtils.checkDatabaseLabelDuplicate(activity, newDatabaseLabel, getArguments().getString("seed"), new PurchaseUtils.DatabaseLabelDuplicate() {
            @Override
            public void onProceed() {
                proceedWithoutChecks(newDatabaseLabel);
            }

            @Override
            public void onDuplicate() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.CREATE_DATABASE_LABEL_EXISTS);
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
            }
        });
    }

    /**
     * Hides the keyboard, then hands the label to the host activity. A host that is neither of the
     * two checked types receives nothing.
     */
    private void proceedWithoutChecks(String newDatabaseLabel) {
        FragmentActivity activity = getActivity();
        hideSoftKeyboard();
        if (activity instanceof CreateDatabaseActivity) {
            ((CreateDatabaseActivity)activity).choseLabel(newDatabaseLabel);
        }
        else if (activity instanceof PurchaseCloudBaseActivity) {
            // With a purchase host, the suspendedPurchase argument decides which entry point
            // receives the label.
            if (getArguments().getBoolean("suspendedPurchase"))
                ((PurchaseCloudBaseActivity)activity).choseLabelForSuspendedPurchase(newDatabaseLabel);
            else
                ((PurchaseCloudBaseActivity)activity).choseLabel(newDatabaseLabel);
        }
    }

    private void hideSoftKeyboard() {
        // Uses the EditText's own context and window token, so it needs no activity reference.
        InputMethodManager imm = (InputMethodManager)name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this call the bound view fields are null, so nothing may touch them until
        // onCreateView binds again.
        unbinder.unbind();
    }
}
