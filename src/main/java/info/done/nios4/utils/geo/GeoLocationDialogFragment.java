/*
 * Shows a dialog that obtains one device location and reports it through EventBus. On creation it
 * builds a high-accuracy request and runs a chain of asynchronous steps: the fine-location
 * permission check, a settings check through GeoUtils, an optional system resolution dialog whose
 * result comes back in onActivityResult, then location updates. The first non-null fix posts
 * LocationConfirmEvent and closes the dialog, and cancelling posts LocationCancelEvent. Any failed
 * step shows an alert whose retry button restarts the whole chain. locationClient and
 * locationCallback hold the live subscription, and stopGeoLocation clears them on every exit path.
 */
package info.done.nios4.utils.geo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import info.done.nios4.R;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class GeoLocationDialogFragment extends DialogFragment {

    /**
     * Request code passed to startIntentSenderForResult and matched again in onActivityResult, so
     * that the resolution dialog's answer can be told apart from other results.
     */
    private static final int REQUEST_GEOTRACKING_RESOLUTION = 9023;
    private LocationRequest locationRequest;
    /**
     * Both this field and locationCallback are set only while updates are requested, and
     * stopGeoLocation resets them to null.
     */
    private FusedLocationProviderClient locationClient = null;
    private LocationCallback locationCallback = null;

    public GeoLocationDialogFragment() {
        super();
    }

    public static GeoLocationDialogFragment newInstance() {
        GeoLocationDialogFragment fragment = new GeoLocationDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for a fix about every 1000 ms, accepts one as often as every 500 ms, and prefers
        // GPS-level accuracy. The settings check also uses this request, so it has to exist before
        // startGeoLocationRequest runs.
        locationRequest = new LocationRequest()
                .setInterval(1000)
                .setFastestInterval(500)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Starts in onCreate, before the view exists, so every later step is asynchronous and may
        // arrive after the fragment has been detached.
        startGeoLocationRequest();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_geo_location, container);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's own cancel button takes the same path as the alert's cancel button.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancel();
            }
        });
    }

    /**
     * Each call runs the full chain from the permission check onward, so retry and a successful
     * resolution both come back here rather than straight to startGeoLocation.
     */
    private void startGeoLocationRequest() {
        final FragmentActivity activity = getActivity();

        //////////////////////////////////////////
        // Chiede il permesso di accedere al GPS:
        //////////////////////////////////////////
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(final PermissionGrantedResponse response) {

                        // Il permesso di accedere al GPS è stato concesso,
                        // avvia la richiesta di geolocalizzazione...
                        GeoUtils.checkLocationSettings(activity, locationRequest, new GeoUtils.CheckLocationSettingsCallback() {
                            // Settings already satisfy the request, so updates can start at once.
                            @Override
                            public void onSuccess() {
                                startGeoLocation();
                            }

                            @Override
                            public void onResolutionRequired(final ResolvableApiException resolvable) {
                                try {
                                    // Launched from the fragment rather than the activity, so the
                                    // result is delivered to this fragment's onActivityResult
                                    // under REQUEST_GEOTRACKING_RESOLUTION.
                                    startIntentSenderForResult(resolvable.getResolution().getIntentSender(), REQUEST_GEOTRACKING_RESOLUTION, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    showGeoTrackingUnavailable();
                                }
                            }

                            @Override
                            public void onResolutionUnavailable() {
                                showGeoTrackingUnavailable();
                            }
                        });
                    }

                    @Override
                    public void onPermissionDenied(final PermissionDeniedResponse response) {
                        showGeoTrackingUnavailable();
                    }
                })
                .check();
    }

    /**
     * The permission has already been granted through Dexter before this runs, and a
     * SecurityException is still caught below.
     */
    @SuppressLint("MissingPermission")
    private void startGeoLocation() {
        // The callbacks that lead here are asynchronous, so the fragment may no longer be
        // attached. In that case nothing is requested and the dialog just stays open.
        if (getContext() != null) {
            try {
                // Ottiene la posizione:
                Timber.i("Requesting location updates...");
                // Only the latest location of each batch is used, and the first non-null one ends
                // the request through confirm.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(final LocationResult locationResult) {
                        if (locationResult != null) {
                            Location location = locationResult.getLastLocation();
                            if (location != null) {
                                Timber.d("Location result: " + getLocationText(location));
                                confirm(location);
                            }
                        }
                    }

                    @Override
                    public void onLocationAvailability(final LocationAvailability locationAvailability) {
                        Timber.w("Location availability: " + (locationAvailability.isLocationAvailable() ? "Yes" : "No"));
                    }
                };

                this.locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
                // A null looper delivers the callbacks on the calling thread's looper, and a
                // failed request falls through to the unavailable alert.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull final Exception e) {
                                Timber.w(e);
                                showGeoTrackingUnavailable();
                            }
                        });
            } catch (SecurityException se) {
                showGeoTrackingUnavailable();
            }

        }
    }

    /**
     * Updates stop first so that a later fix cannot post a second event. dismiss does not trigger
     * onCancel, so no cancel event follows a confirmation.
     */
    private void confirm(Location location) {
        stopGeoLocation();
        EventBus.getDefault().post(new LocationConfirmEvent(location));
        dismiss();
    }

    /**
     * Called from asynchronous callbacks, so it shows nothing once the fragment is detached from
     * its activity.
     */
    private void showGeoTrackingUnavailable() {
        final FragmentActivity activity = getActivity();

        if (isAdded() && activity != null) {
            ///////////////////////////////////////
            // Il GPS non è disponibile: avvisa...
            ///////////////////////////////////////
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle(R.string.GEOLOCATION_UNAVAILABLE);
            builder.setMessage(R.string.GEOLOCATION_UNAVAILABLE_MESSAGE);
            // Retry reruns the chain from the permission check, so a permission granted meanwhile
            // in system settings is picked up.
            builder.setNeutralButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startGeoLocationRequest();
                }
            });
            builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Removes updates only when both the client and the callback are set. Clearing both makes
     * repeated calls from confirm, cancel and onDestroy harmless.
     */
    private void stopGeoLocation() {
        if (locationClient != null) {
            if (locationCallback != null) {
                locationClient.removeLocationUpdates(locationCallback);
                locationClient = null;
                locationCallback = null;
            }
        }
    }

    /**
     * Runs when the dialog is cancelled by back or an outside touch. The cancel button takes the
     * separate cancel path instead.
     */
    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        stopGeoLocation();
        EventBus.getDefault().post(new LocationCancelEvent());
        super.onCancel(dialog);
    }

    /**
     * Posts the cancel event itself, because dismiss does not call onCancel.
     */
    private void cancel() {
        stopGeoLocation();
        EventBus.getDefault().post(new LocationCancelEvent());
        dismiss();
    }

    /**
     * Stops updates when the fragment is destroyed without a confirm or cancel, so the callback
     * does not outlive it.
     */
    @Override
    public void onDestroy() {
        stopGeoLocation();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_GEOTRACKING_RESOLUTION:
                // On success the chain restarts from the permission check, and the settings check
                // then ends in onSuccess.
                if (resultCode == Activity.RESULT_OK) {
                    startGeoLocationRequest();
                } else {
                    showGeoTrackingUnavailable();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Formats a fix as, for example, latitude 45.5 and longitude 9.2 giving "@ 45.5, 9.2".
     */
    private static String getLocationText(Location location) {
        return "@ " + location.getLatitude() + ", " + location.getLongitude();
    }

    /**
     * Posted once per confirmed fix and carries the Location that ended the request.
     */
    public static class LocationConfirmEvent {

        private Location location;

        public LocationConfirmEvent(final Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }

        public String getLocationText() {
            return GeoLocationDialogFragment.getLocationText(location);
        }
    }

    /**
     * Carries no data; it only signals that the dialog closed without a location.
     */
    public static class LocationCancelEvent {
    }
}
