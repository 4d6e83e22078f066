package com.sellavo.utils;

import android.app.ProgressDialog;
import android.content.Context;

public final class ProgressOverlay {

    /**
     * Shows a spinner that the user cannot dismiss; the caller dismisses the returned dialog.
     */
    public static ProgressDialog show(final Context context) {
        return ProgressDialog.show(context, null, null, true, false);
    }
}
