/*
 * Checks through Play Services whether the device's location settings can serve a given
 * LocationRequest, and sorts the asynchronous outcome into three callbacks: settings satisfied,
 * fixable through a system dialog, or not fixable. The caller launches the resolution itself with
 * the ResolvableApiException it receives.
 */
package info.done.nios4.utils.geo;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class GeoUtils {

    public static void checkLocationSettings(final Activity activity, final LocationRequest locationRequest, final CheckLocationSettingsCallback callback) {
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        // Returns immediately, and the listeners below run later when the task completes.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(request);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied.
                callback.onSuccess();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only RESOLUTION_REQUIRED carries a resolution that the caller can launch. Every
                // other status code goes to onResolutionUnavailable.
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    ///////////////////////////////////////
                    // Location settings are not satisfied.
                    // But could be fixed by showing the
                    // user a dialog...
                    ///////////////////////////////////////
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    callback.onResolutionRequired(resolvable);
                } else {
                    // Location settings are not satisfied.
                    // However, we have no way to fix the
                    // settings so we won't show the dialog.
                    callback.onResolutionUnavailable();
                }
            }
        });
    }

    /**
     * Implemented by the caller to receive the result of a settings check, with one method for
     * each of the three outcomes.
     */
    public interface CheckLocationSettingsCallback {

        void onSuccess();

        void onResolutionRequired(final ResolvableApiException resolvable);

        void onResolutionUnavailable();
    }
}
