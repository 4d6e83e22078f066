/*
 * Shows a non-cancelable signup confirmation dialog for a given email. Confirming posts a
 * ConfirmEvent on the default EventBus for whoever subscribes. The resend button opens a URL from
 * resources with the email as a query parameter and leaves the dialog open. The neutral button
 * just closes it.
 */
package info.done.nios4.welcome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.done.nios4.R;

import org.greenrobot.eventbus.EventBus;

public class WelcomeSignupConfirmationDialogFragment extends DialogFragment {

    /**
     * Carries no data; its arrival is the whole signal.
     */
    public static class ConfirmEvent {
    }

    public static WelcomeSignupConfirmationDialogFragment newInstance(final String email) {
        final WelcomeSignupConfirmationDialogFragment f = new WelcomeSignupConfirmationDialogFragment();
        final Bundle args = new Bundle();
        // Read back by openResendLink to fill the email query parameter.
        args.putString("email", email);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back presses and outside taps do not dismiss the dialog, so the user must pick one of
        // the buttons.
        builder.setCancelable(false);

        builder.setTitle(R.string.SIGNUP_DIALOG_TTL);
        builder.setMessage(R.string.SIGNUP_DIALOG_MESSAGE);

        builder.setPositiveButton(R.string.SIGNUP_DIALOG_CONFIRM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkConfirm();
            }
        });

        // This null listener is replaced in onShow. Buttons exist only once the dialog is shown,
        // so getButton would return null before then.
        builder.setNegativeButton(R.string.SIGNUP_DIALOG_RESEND_EMAIL, null);
        builder.setNeutralButton(R.string.CANCEL, null);

        final AlertDialog dialog = builder.create();

        // The resend button opens the link without closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openResendLink();
                    }
                });
            }
        });

        // Create the AlertDialog object and return it
        return dialog;
    }

    private void checkConfirm() {
        EventBus.getDefault().post(new ConfirmEvent());
    }

    private void openResendLink() {
        final Uri.Builder builder = Uri.parse(getString(R.string.config_signup_resend_url)).buildUpon();

        if (getArguments() != null) {
            builder.appendQueryParameter("email", getArguments().getString("email"));
        }

        startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }
}
