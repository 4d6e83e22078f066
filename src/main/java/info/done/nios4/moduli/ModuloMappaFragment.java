/*
 * Shows the module's records on a map, loading rows through DataListAdapter and adding one
 * clustered marker for every visible position field that holds a position. The map arrives
 * asynchronously: onCreateView requests it, and onMapReady sets up the ClusterManager and its
 * listeners and then calls load. load always clears first, so a reload replaces the markers
 * instead of adding duplicates. gguidByItem links each marker to its record so the info-window
 * click can open that record for editing. The camera is framed only the first time markers exist.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.moduli.mappa.MappaClusterItem;
import info.done.nios4.moduli.mappa.MappaClusterRenderer;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Map module: every geographic position field of the module's records, as clustered markers on a
 * Google map. A marker shows the record title and the address; tapping that opens the record.
 */
public class ModuloMappaFragment extends ModuloFragment implements OnMapReadyCallback {

    /**
     * Both buttons get their visibility in load, from the table's permissions and from whether
     * archives or a trash exist.
     */
    private View newInsertionButton;
    private View archivesButton;

    /**
     * Null until onMapReady; until then load only updates the buttons and adds no markers.
     */
    private GoogleMap map;
    private ClusterManager<MappaClusterItem> clusterManager;
    /**
     * Record gguid for each marker item. Filled in load, emptied in clear, and read when an info
     * window is tapped.
     */
    private final Map<MappaClusterItem, String> gguidByItem = new HashMap<>();
    /**
     * False until the first load computes it; newInsertion checks it as well as the button being
     * hidden.
     */
    private boolean newInsertionAllowed = false;
    /**
     * The code shown here only ever sets it to true, so later reloads never move the camera.
     */
    private boolean cameraFitted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modulo_mappa, container, false);
        newInsertionButton = view.findViewById(R.id.new_insertion);
        archivesButton = view.findViewById(R.id.archives);
        newInsertionButton.setOnClickListener(v -> newInsertion());
        archivesButton.setOnClickListener(this::showArchivesMenu);
        view.findViewById(R.id.as_list).setOnClickListener(v -> reloadAsList(true));
        view.findViewById(R.id.actions).setOnClickListener(this::showActions);

        // A recreated fragment finds its map fragment restored by the child manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            // Either path ends in getMapAsync, so onMapReady follows both a fresh and a restored
            // map fragment.
            getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready after the fragment is detached, where requireContext would
        // throw.
        if (!isAdded()) return;
        map = googleMap;
        clusterManager = new ClusterManager<>(requireContext(), map);
        clusterManager.setRenderer(new MappaClusterRenderer(requireContext(), map, clusterManager));
        // The map forwards camera-idle, marker and info-window events to the cluster manager,
        // which reclusters on idle and turns taps into item callbacks.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterItemInfoWindowClickListener(item ->
                DettaglioActivity.startActivityForEditing(requireActivity(), tableName, gguidByItem.get(item)));
        // Runs load again now that map and clusterManager exist, because earlier calls skipped the
        // markers.
        load();
    }

    /**
     * Runs from onStart too, before the map is ready; the markers then come from onMapReady.
     */
    @Override
    public void load() {
        // Removes the previous markers and their gguids before rebuilding them.
        clear();

        Context context = getContext();
        if (context == null) return;
        Syncone syncone = DatabaseManager.getCurrentSyncone(context);
        if (syncone == null) return;
        // Closed at the end only when this call reports that it opened the database. The early
        // returns above happen before opening, so they leave nothing open.
        boolean opened = syncone.openDatabase();

        // Without tableInfo no insertion is allowed.
        newInsertionAllowed = tableInfo != null && syncone.isUserAllowed(new SynconeTable(tableInfo).getPermessiEditazione());
        ViewUtils.setVisibility(newInsertionButton, newInsertionAllowed);
        ViewUtils.setVisibility(archivesButton, syncone.hasArchivi() || syncone.hasCestino());

        if (map != null && tableInfo != null) {
            List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "tablename LIKE ?", new String[] { tableName });
            Map<String, Map<String, Object>> formatInfo = SynconeUtils.buildFormatInfo(fields);
            // With no list_layout the title format is null. A blank formatted title falls back to
            // UNTITLED.
            JSONObject listLayout = new SynconeTable(tableInfo).getParametriOrEmpty().optJSONObject("list_layout");
            String titleFormat = listLayout != null ? listLayout.optString("title") : null;

            // The same rows as the list module: its filter, trash and archive.
            DataListAdapter adapter = new DataListAdapter(getLayoutInflater(), moduloInfo);
            adapter.loadTable(syncone, tableInfo, eli, arc);
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (ContentValues row : adapter.getDataWithAllColumns(syncone, null)) {
                String title = StringUtils.defaultIfBlank(Operazionale.stringByReplacingVariableDescription(context, titleFormat, row, null, formatInfo), getString(R.string.UNTITLED));
                for (ContentValues field : fields) {
                    String fieldName = field.getAsString("fieldname");
                    // Position fields the user may not see put no marker.
                    if (field.getAsInteger("fieldtype") != SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA || !syncone.isUserAllowed(field.getAsLong("displayable"))) continue;
                    // A row whose field holds no position adds no marker for that field.
                    LatLng position = SynconeUtils.getLatLng(row, fieldName);
                    if (position != null) {
                        // A record with two visible position fields gets two markers with the same
                        // title, each with its own field value as the second text.
                        MappaClusterItem item = new MappaClusterItem(position.latitude, position.longitude, title, row.getAsString(fieldName));
                        // Every marker of one record maps to the same gguid.
                        gguidByItem.put(item, row.getAsString("gguid"));
                        clusterManager.addItem(item);
                        bounds.include(position);
                    }
                }
            }
            // Redraws the clusters after all items have been added.
            clusterManager.cluster();

            // The camera frames the markers once; later reloads keep where the user moved it.
            if (!cameraFitted && !gguidByItem.isEmpty()) {
                // bounds.build throws when it includes no point. A non-empty gguidByItem
                // guarantees at least one point, because every put above comes with an include.
                cameraFitted = true;
                final LatLngBounds markersBounds = bounds.build();
                // Converts 48 dp to pixels; at density 2.0 the padding is 96 px.
                final int padding = (int) (48 * getResources().getDisplayMetrics().density);
                // newLatLngBounds with padding needs a laid-out map, so the move waits for the
                // map-loaded callback.
                map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(markersBounds, padding)));
            }
        }

        if (opened) syncone.closeDatabase();
    }

    @Override
    public void clear() {
        // Also runs before onMapReady, when only the gguid map exists to clear.
        gguidByItem.clear();
        if (clusterManager != null) {
            clusterManager.clearItems();
            // Reclustering with no items removes the markers drawn on the map.
            clusterManager.cluster();
        }
    }

    @Override
    public void refreshScriptsAzioneProgrammaUI() {
        // Intentionally empty
    }

    @Override
    public void newInsertion() {
        // Blocks inserting when the table's editing permission was refused, even if something
        // calls this other than the hidden button.
        if (newInsertionAllowed) {
            super.newInsertion();
        }
    }

    private void showActions(View anchor) {
        NiosMenu menu = NiosMenu.create();
        buildScriptsAzioneProgrammaMenuItem(menu);
        buildSvuotaCestinoMenuItem(menu);
        menu.showAsPopup(requireContext(), anchor, 250, true);
    }
}
