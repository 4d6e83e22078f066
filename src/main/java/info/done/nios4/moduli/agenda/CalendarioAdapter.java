package info.done.nios4.moduli.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.moduli.common.ModuloUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Custom adapter for the calendar.
 */
public class CalendarioAdapter extends CaldroidGridAdapter {

    /**
     * Parent syncone.
     */
    private Syncone syncone;

    /**
     * Main color for text.
     */
    private int colorNormal;

    /**
     * Main color for current day.
     */
    private int colorToday;

    /**
     * Current table with the events.
     */
    private String tableName = null;
    private Set<String> requiredFields = new HashSet<>();
    private ListOrderedMap<String, Boolean> tableOrderingInfos = new ListOrderedMap<>();
    private String predicate = null;

    /**
     * Database rows in the time range.
     */
    private List<ContentValues> data = new ArrayList<>();

    /**
     * Names of the start and end date, expressed in tables aliases.
     */
    private String campoDataInizio;
    private String campoDataFine;

    /**
     * Syncone calendar handler constructor.
     *
     * @param context Host context.
     * @param syncone Host syncone.
     * @param month   Calendar month.
     * @param year    Calendar year.
     * @param caldroidData Calendar data.
     * @param extraData  Application data.
     */
    public CalendarioAdapter(@NonNull Context context, @NonNull Syncone syncone, int month, int year,
                             @Nullable Map<String, Object> caldroidData, @Nullable Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
        this.syncone = syncone;

        colorNormal = ContextCompat.getColor(context, R.color.text);
        colorToday = Color.WHITE;
    }

    /**
     * Set the cell height.
     *
     * @param value Value to set.
     */
    public void setDayHeight(int value) {
        // The stored value must be an Integer. The grid is redrawn only when the height actually
        // changes.
        if (!extraData.containsKey("DAY_HEIGHT") ||
                value != (Integer) extraData.get("DAY_HEIGHT")) {
            extraData.put("DAY_HEIGHT", value);
            notifyDataSetChanged();
        }
    }

    /**
     * Load the table information.
     *
     * @param tableName   Table name.
     * @param moduloInfos Agenda definition.
     * @param eli         Eli for filtering.
     * @param arc         Arc for filtering.
     */
    public void loadTable(@NonNull String tableName, @NonNull ContentValues moduloInfos,
                          boolean eli, int arc) {
        // The arc condition is added only when eli is false and the syncone has archives;
        // otherwise rows of any arc value match.
        String arcSQL = !eli && syncone.hasArchivi() ? "arc = " + arc : null;
        this.predicate = "eli = " + (eli ? "1" : "0") +
                (arcSQL != null ? " AND " + arcSQL : "");
        // The module filter is wrapped in parentheses so any OR inside it cannot escape the AND
        // chain built above.
        this.predicate += " AND (" + ModuloUtils.getModuloFiltroSQL(moduloInfos) + ")";

        loadTable(tableName, moduloInfos);
    }

    /**
     * Load the table information (internal implementation, with the predicate already set).
     *
     * @param tableName   Table name.
     * @param moduloInfos Agenda definition.
     */
    private void loadTable(String tableName, ContentValues moduloInfos) {
        // Table and field sets are reset before parsing, so a param that fails to parse still
        // leaves the new table with only gguid requested.
        this.tableName = tableName;
        this.requiredFields.clear();
        this.tableOrderingInfos.clear();

        // gguid is always requested so each loaded row can be identified.
        this.requiredFields.add("gguid");

        if (moduloInfos != null) {
            // On a JSONException, the keys read before the failing one keep their new values and
            // the rest keep the values from an earlier call.
            try {
                JSONObject param = new JSONObject(moduloInfos.getAsString("param"));

                // Start and end dates
                this.campoDataInizio = Operazionale.nomeCampoInChiaveEspressione(param.getString("DSTART"));
                this.campoDataFine = Operazionale.nomeCampoInChiaveEspressione(param.getString("DEND"));
                this.requiredFields.add(this.campoDataInizio);
                this.requiredFields.add(this.campoDataFine);

                // Ordering
                String campoAllDay = Operazionale.nomeCampoInChiaveEspressione(param.getString("ADAY"));
                // ListOrderedMap keeps insertion order, so the all-day field is the first sort key
                // and the start date the second.
                this.tableOrderingInfos.put(campoAllDay, false);
                this.tableOrderingInfos.put(this.campoDataInizio, true);
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void setAdapterDateTime(DateTime dateTime) {
        // Caldroid calls this when the displayed month changes, so the event range must be
        // reloaded here.
        super.setAdapterDateTime(dateTime);

        // Reload the range for the new month
        loadData();
    }

    /**
     * Load calendar DB data.
     */
    public void loadData() {
        data.clear();
        if (tableName != null) {
            Timber.d("Loading agenda for month %d/%d in adapter %s", month, year, toString());
            Calendar d0 = Calendar.getInstance(), d1 = Calendar.getInstance();
            // Month is 1-based here, while Calendar months are 0-based. d0 is the first second of
            // the month. d1 is the first of the next month minus one second, which is the last
            // second of this month. For month 12, index 12 rolls over to January of the following
            // year.
            d0.set(year, month - 1, 1, 0, 0, 0);
            d1.set(year, month, 1, 0, 0, 0);
            d1.add(Calendar.SECOND, -1);
            // Extend a bit the range
            d0.add(Calendar.DAY_OF_MONTH, -14);
            d1.add(Calendar.DAY_OF_MONTH, 14);
            long tid0 = SynconeUtils.getTidFromDate(d0.getTime()),
                    tid1 = SynconeUtils.getTidFromDate(d1.getTime());

            String[] requiredFieldsArr = requiredFields.toArray(new String[0]);
            // A row matches when it ends at or after the range start and starts at or before the
            // range end, so events spanning the whole range are included too.
            String pred = predicate +
                    " AND (`" + this.campoDataFine + "` >= ? AND `" + this.campoDataInizio + "` <= ?)";
            String[] predArgs = new String[]{String.valueOf(tid0), String.valueOf(tid1)};

            data.addAll(syncone.modelForTable(tableName, requiredFieldsArr, tableOrderingInfos, pred, predArgs));
        }

        // Show the result
        notifyDataSetChanged();
    }


    /**
     * Clear all data.
     */
    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Filter records for a certain day.
     *
     * @param year  Year.
     * @param month Month [1..12].
     * @param day   Day the filter is talking about.
     * @return Matching records.
     */
    public List<ContentValues> getEventsForDay(int year, int month, final int day) {
        Calendar d0 = Calendar.getInstance(), d1 = Calendar.getInstance();
        d0.set(year, month - 1, day, 0, 0, 0);
        // d1 ends as the last second of the day. A day + 1 past the month end rolls into the next
        // month.
        d1.set(year, month - 1, day + 1, 0, 0, 0);
        d1.add(Calendar.SECOND, -1);
        final long tid0 = SynconeUtils.getTidFromDate(d0.getTime()),
                tid1 = SynconeUtils.getTidFromDate(d1.getTime());
        // The first branch matches events starting inside the day even when they have no end
        // value. The second matches any event overlapping the day, including multi-day ones.
        Predicate<ContentValues> predicate = values -> {

            Long startTid = values.getAsLong(campoDataInizio),
                    endTid = values.getAsLong(campoDataFine);

            if (startTid != null && tid0 <= startTid && startTid <= tid1) {
                return true;
            }

            return startTid != null && endTid != null && endTid >= tid0 && startTid <= tid1;

        };

        // Select events
        return new ArrayList<>(CollectionUtils.select(data, predicate));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cellView = convertView;

        // Reuse layout
        if (cellView == null) {
            cellView = LayoutInflater.from(context).inflate(R.layout.item_modulo_agenda_giorno, parent, false);
        }

        // Set the cell height
        if (extraData.containsKey("DAY_HEIGHT")) {
            ViewGroup.LayoutParams params = cellView.getLayoutParams();
            int newHeight = (Integer) extraData.get("DAY_HEIGHT");
            // Layout params are reassigned only on change to avoid an extra layout pass.
            if (params.height != newHeight) {
                params.height = newHeight;
                cellView.setLayoutParams(params);
            }
        }

        // Get the date
        DateTime dateTime = this.datetimeList.get(position);
        // The day filter scans the whole loaded list once per visible cell.
        List<ContentValues> events = getEventsForDay(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());

        int color = dateTime.isSameDayAs(DateTime.now(TimeZone.getDefault())) ? colorToday : colorNormal;
        boolean selected = selectedDates != null && selectedDates.contains(datetimeList.get(position));

        // Set correct data
        View cellWrapper = cellView.findViewById(R.id.cella);
        cellWrapper.setBackgroundResource(selected ? R.drawable.agenda_giorno_selezionato : 0);

        TextView textView = cellView.findViewById(R.id.giorno);
        textView.setText(String.valueOf(dateTime.getDay()));
        textView.setTextColor(color);
        textView.setTypeface(null, dateTime.isSameDayAs(DateTime.now(TimeZone.getDefault())) ? Typeface.BOLD : Typeface.NORMAL);
        textView.setBackgroundResource(dateTime.isSameDayAs(DateTime.now(TimeZone.getDefault())) ? R.drawable.agenda_giorno_oggi : 0);

        // Days outside the adapter month are dimmed.
        cellWrapper.setAlpha(dateTime.getMonth() != month ? 0.3f : 1);
        // Indicator opacity grows by 0.1 per event and caps at 1. No events makes it invisible, 3
        // events give 0.3, and 10 or more are fully opaque.
        cellView.findViewById(R.id.indicatore_eventi).setAlpha(Math.min(1, 0.10f * events.size()));

        return cellView;
    }

    /**
     * Get all data with all columns, without the date range filter.
     *
     * @param syncone Host syncone.
     * @return Complete information.
     */
    public List<ContentValues> getDataWithAllColumnsAnytime(Syncone syncone) {
        ListOrderedMap<String, Boolean> fieldsOrdering = new ListOrderedMap<>();
        fieldsOrdering.put(this.campoDataInizio, true);

        // A null field list requests all columns. The predicate is the one built by loadTable,
        // without the date range, and rows are sorted by start date only.
        return syncone.modelForTable(tableName, null, fieldsOrdering, predicate, null);
    }
}
