/*
 * Shows the cloud terms as an alert dialog. The OK callback casts the activity it is attached to,
 * so the dialog can only be shown from a PurchaseCloudBaseActivity.
 */
package info.done.nios4.welcome;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseCloudBaseActivity;

/**
 * The cloud terms. Accepting them tells the hosting PurchaseCloudBaseActivity, which goes on with
 * the purchase; cancelling just closes the dialog.
 */
public class CreateDatabaseCloudTermsDialogFragment extends DialogFragment {

    public static CreateDatabaseCloudTermsDialogFragment newInstance() {
        return new CreateDatabaseCloudTermsDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.CLOUD_TERMS_TTL);
        builder.setMessage(R.string.CLOUD_TERMS_MSG);
        // The activity is looked up when OK is tapped rather than when the dialog is built, so the
        // call reaches the activity the dialog is attached to at that moment.
        builder.setPositiveButton(R.string.OK, (dialog, which) -> ((PurchaseCloudBaseActivity) requireActivity()).acceptCloudTerms());
        // A null listener only dismisses the dialog.
        builder.setNegativeButton(R.string.CANCEL, null);
        return builder.create();
    }
}
