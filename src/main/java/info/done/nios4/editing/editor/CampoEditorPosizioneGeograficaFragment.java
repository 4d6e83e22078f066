/*
 * Editor for a geographic-position field that pairs a free-text address with a latitude/longitude
 * pair held in two fields, where 0,0 means no location. Coordinates come from sibling fields named
 * "lat_<name>" and "lng_<name>" on first creation, from a location dialog whose result arrives as
 * an EventBus event, or from a geocoding request sent through MasterWS. The event subscription
 * exists only between onStart and onStop. Every change to the text or coordinates ends in
 * refreshViews, which enables the map, directions and search buttons. On confirm, the coordinates
 * go into the field's user info before the parent's confirm runs.
 */
package info.done.nios4.editing.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.sellavo.utils.Request;
import com.sellavo.utils.ToastQueue;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.utils.geo.GeoLocationDialogFragment;
import info.done.syncone.SynconeCampo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampoEditorPosizioneGeograficaFragment extends CampoEditorTestoFragment implements TextWatcher {

    // Salvati e ripristinati da CampoEditorPosizioneGeograficaFragment$$Icepick.
    double valueLat = 0d;
    /**
     * Both fields at zero is the "no location" marker tested by hasLocation.
     */
    double valueLng = 0d;

    private View buttonMap;
    private View buttonDirections;
    private View buttonSearch;

    @Override
    protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campo_editor_posizione_geografica, container, false);

        // With a null Bundle the generated helper returns at once, so a fresh editor keeps 0,0
        // until the sibling fields are read below.
        Icepick.restoreInstanceState(this, savedInstanceState);

        value = view.findViewById(R.id.value);
        buttonMap = view.findViewById(R.id.map);
        buttonDirections = view.findViewById(R.id.directions);
        buttonSearch = view.findViewById(R.id.search);

        // Imposta il testo nel caso di edit.
        if (savedInstanceState == null) {
            // Only on first creation; after recreation the text widget restores its own content,
            // and overwriting it here would discard the user's edits.
            value.setText(campo.isEmpty() ? "" : campo.getObj().toString());
        }

        // Personalizzazione UI del campo.
        value.setInputType(value.getInputType() | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // Added after the initial setText so that filling the field does not run afterTextChanged
        // and its coordinate reset.
        value.addTextChangedListener(this);

        // Posizione
        view.findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });

        // Mappa
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        // Vai
        buttonDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirections();
            }
        });

        // Cerca
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestGeocoding();
            }
        });

        // La lat/lng sono in campi dedicati "lat_<nome>" e "lng_<nome>".
        if (savedInstanceState == null && campiPerNome != null) {
            SynconeCampo campoLat = campiPerNome.get("lat_" + campo.getNomeCampo());
            SynconeCampo campoLng = campiPerNome.get("lng_" + campo.getNomeCampo());
            if (campoLat != null && campoLng != null) {
                valueLat = SynconeCampo.objToDouble(campoLat.getObj());
                valueLng = SynconeCampo.objToDouble(campoLng.getObj());
            }
        }

        refreshViews();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so location events reach this fragment only while
        // it is started.
        EventBus.getDefault().register(this);
        refreshViews();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptying the field, or leaving one character, drops the coordinates to 0,0, which
        // disables the map and directions buttons.
        if (s.length() < 2) {
            valueLat = 0d;
            valueLng = 0d;
        }
        refreshViews();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Location /////////////////////////////////////////////////////////////////////////////////////

    private void requestLocation() {
        // Shown as a child dialog; the chosen position comes back through OnLocationConfirmEvent
        // rather than a return value.
        GeoLocationDialogFragment.newInstance().show(getChildFragmentManager(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLocationConfirmEvent(final GeoLocationDialogFragment.LocationConfirmEvent event) {
        // The text is cleared first because setText runs afterTextChanged, which zeros the
        // coordinates when the text has fewer than 2 characters; assigning lat/lng afterwards
        // keeps them.
        this.value.setText("");
        this.valueLat = event.getLocation().getLatitude();
        this.valueLng = event.getLocation().getLongitude();
        refreshViews();
        // Reverse-geocodes the confirmed point: the body carries "latlng" built from the
        // coordinates just set.
        MasterWS masterWS = new MasterWS(requireContext(), true, true, false);
        masterWS.addEventListener(new Request.EventListener<JSONObject>() {
            @Override
            public void onSuccess(String requestCode, JSONObject payload) {
                boolean written = false;
                JSONArray geocoding = payload.optJSONArray("geocoding");
                // Only the first result is used, and only if its "formatted" text is not blank;
                // otherwise the dialog's own location text is shown.
                if (geocoding != null && geocoding.length() > 0) {
                    JSONObject result = geocoding.optJSONObject(0);
                    if (result != null) {
                        String formatted = result.optString("formatted", "");
                        if (StringUtils.isNotBlank(formatted)) {
                            CampoEditorPosizioneGeograficaFragment.this.value.setText(formatted);
                            written = true;
                        }
                    }
                }
                if (!written) {
                    CampoEditorPosizioneGeograficaFragment.this.value.setText(event.getLocationText());
                }
                CampoEditorPosizioneGeograficaFragment.this.refreshViews();
            }
            @Override
            public void onError(String requestCode, String errorCode, String errorMessage) {
                // The setText call still refreshes the buttons through afterTextChanged, and the
                // coordinates from the event are kept.
                CampoEditorPosizioneGeograficaFragment.this.value.setText(event.getLocationText());
            }
        });
        masterWS.request("geocoding", getGeocodingQueryForMasterWS(), getGeocodingBodyLocationForMasterWS());
    }

    // Mappa ////////////////////////////////////////////////////////////////////////////////////////

    private void openMap() {
        // With lat 45.5 and lng 9.2 the query parameter becomes "45.5,9.2", using Java's
        // double-to-string form.
        if (hasLocation()) {
            Uri.Builder uriBuilder = Uri.parse("https://www.google.com/maps/search/?api=1").buildUpon();
            uriBuilder.appendQueryParameter("query", valueLat + "," + valueLng);
            openURL(uriBuilder.build());
        }
    }

    private void openDirections() {
        if (hasLocation()) {
            Uri.Builder uriBuilder = Uri.parse("https://www.google.com/maps/dir/?api=1").buildUpon();
            uriBuilder.appendQueryParameter("destination", valueLat + "," + valueLng);
            openURL(uriBuilder.build());
        }
    }

    private void openURL(final Uri uri) {
        // The keyboard is closed before the external viewer opens, so it is not left showing when
        // the user returns.
        hideKeyboard();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // Ricerca //////////////////////////////////////////////////////////////////////////////////////

    private void requestGeocoding() {
        // Forward geocoding of the typed address; nothing is sent when the text is blank.
        if (StringUtils.isNotBlank(getCampoEditorValue().toString())) {
            MasterWS masterWS = new MasterWS(requireContext(), true, true, false);
            masterWS.addEventListener(new Request.EventListener<JSONObject>() {
                @Override
                public void onSuccess(String requestCode, JSONObject payload) {
                    final JSONArray geocoding = payload.optJSONArray("geocoding");
                    if (geocoding != null && geocoding.length() > 0) {
                        // One result is applied directly. Several results open a pick list whose
                        // labels are each result's "formatted" text, or "???" when it is missing.
                        if (geocoding.length() == 1) {
                            pickGeocodingObject(geocoding.optJSONObject(0));
                        } else {
                            String[] items = new String[geocoding.length()];
                            for (int n = 0; n < geocoding.length(); n++) {
                                JSONObject result = geocoding.optJSONObject(n);
                                items[n] = result != null ? result.optString("formatted", "???") : "???";
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                            builder.setTitle(R.string.EDITOR_SEARCH_PICK_ONE);
                            builder.setCancelable(true);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen index matches the items array, which was built in
                                    // the same order from this array.
                                    pickGeocodingObject(geocoding.optJSONObject(which));
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // A missing or empty "geocoding" array shows a not-found toast. No error
                        // listener is attached here, so a failed request changes nothing.
                        ToastQueue.enqueue(requireContext(), R.string.EDITOR_SEARCH_NOT_FOUND, 0);
                    }
                }
            });
            masterWS.request("geocoding", getGeocodingQueryForMasterWS(), getGeocodingBodyAddressForMasterWS());
        }
    }

    private Map<String, String> getGeocodingQueryForMasterWS() {
        Database database = DatabaseManager.getCurrentDatabaseNN(requireContext());
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("idu", database.name);
        // "f" is "1" when the database is local or its cloudSize string is exactly "0", and "0"
        // otherwise.
        queryParams.put("f", database.local || database.cloudSize.equals("0") ? "1" : "0");
        return queryParams;
    }

    private JSONObject getGeocodingBodyAddressForMasterWS() {
        JSONObject body = new JSONObject();
        // If put throws, the request is sent with an empty body.
        try {  body.put("address", getCampoEditorValue().toString());  } catch (JSONException ignored) {}
        return body;
    }

    private JSONObject getGeocodingBodyLocationForMasterWS() {
        JSONObject body = new JSONObject();
        // Sent as a single "lat,lng" string, for example "45.5,9.2".
        try {  body.put("latlng", valueLat + "," + valueLng);  } catch (JSONException ignored) {}
        return body;
    }

    @SuppressWarnings("ConstantValue")
    private void pickGeocodingObject(final @Nullable JSONObject result) {
        JSONObject location = result != null ? result.optJSONObject("location") : null;
        // The text is set before the coordinates because setText may zero them through
        // afterTextChanged. A result without "location", or a null result, leaves 0,0, which
        // counts as no location.
        value.setText(result != null ? result.optString("formatted", "???") : "???");
        valueLat = location != null ? location.optDouble("lat", 0d) : 0d;
        valueLng = location != null ? location.optDouble("lng", 0d) : 0d;
        refreshViews();
    }

    // Utils ////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasAddress() {
        return StringUtils.isNotBlank(getCampoEditorValue().toString());
    }

    private boolean hasLocation() {
        // A point at exactly 0,0 is treated as absent.
        return this.valueLat != 0d || this.valueLng != 0d;
    }

    private void refreshViews() {
        boolean hasAddress = hasAddress();
        boolean hasLocation = hasLocation();
        // Disabled buttons are dimmed to 20% opacity as well as made unclickable.
        buttonMap.setAlpha(hasLocation ? 1f : 0.2f);
        buttonMap.setEnabled(hasLocation);
        buttonDirections.setAlpha(hasLocation ? 1f : 0.2f);
        buttonDirections.setEnabled(hasLocation);
        buttonSearch.setAlpha(hasAddress ? 1f : 0.2f);
        buttonSearch.setEnabled(hasAddress);
    }

    private void hideKeyboard() {
        // Acts only when the fragment is attached and the address field has focus; otherwise there
        // is no keyboard of its own to close.
        if (isAdded() && value.hasFocus()) {
            @Nullable InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(value.getWindowToken(), 0);
            }
        }
    }

    // Overridden (CampoEditorTestoFragment) ////////////////////////////////////////////////////////

    @Override
    protected void confirmCampoEditorValue() {
        // Any earlier user-info entries are dropped, and the current coordinates are stored under
        // "editor_lat" and "editor_lng" before the parent's confirm runs.
        campo.getUserInfo().clear();
        campo.getUserInfo().put("editor_lat", valueLat);
        campo.getUserInfo().put("editor_lng", valueLng);
        super.confirmCampoEditorValue();
    }

    // Ciclo vita ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring the register in onStart, so no event is
        // delivered to a stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the parent so the coordinates are added to the same Bundle it has already
        // filled.
        Icepick.saveInstanceState(this, outState);
    }

}
