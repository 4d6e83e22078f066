/*
 * Lists the agenda records whose time span overlaps a single day. Each row shows either the times
 * or an all-day marker, a title and description built from expressions, and an optional color
 * strip. The constructor builds the SQL filter from eli, arc and the module's filter, reads the
 * field names and expressions from the module's JSON "param", and precomputes the label-to-color
 * map. load() then queries the day's range into data, which getCount, getItem and getView read.
 * The list stays empty until load() runs, and load() can be called again to refresh it.
 */
package info.done.nios4.moduli.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.moduli.common.ModuloUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Show a complete list of events for a certain day.
 */
public class EventsAdapter extends BaseAdapter {

    private final Context context;
    private Syncone syncone;
    private Date day;
    /**
     * Rows from the last load(), in the order modelForTable returned them; empty until load()
     * runs.
     */
    private List<ContentValues> data = new ArrayList<>();
    /**
     * Maps a label field value to its color; stays empty when the label field definition isn't
     * found or its type has no color source.
     */
    private Map<String, Integer> colorEtichettaByValue = new HashMap<>();

    private String tableName;
    private String predicate;
    /**
     * Columns requested from the table: gguid, the start, end, all-day and label fields, and every
     * local field the title and description expressions reference, so getView can evaluate them on
     * each row.
     */
    private Set<String> requiredFields;
    private ListOrderedMap<String, Boolean> tableOrderingInfos;
    private String campoDataInizio;
    private String campoDataFine;
    private String campoAllDay;
    private String campoEtichetta;
    private String espressioneOggetto;
    private String espressioneDescrizione;
    private String defaultEventTitle;

    /**
     * Parametric constructor.
     *
     * @param context   Context.
     * @param syncone   Db manager.
     * @param day       Top day for the range to query.
     * @param tableName Table with agenda infos.
     * @param moduloInfo Module infos.
     * @param eli       Eli for filtering.
     * @param arc       Arc for filtering.
     */
    public EventsAdapter(@NonNull Context context, @NonNull Syncone syncone, Date day, @NonNull String tableName,
                         @NonNull ContentValues moduloInfo, boolean eli, int arc) {
        this.context = context;
        this.syncone = syncone;
        this.day = day;
        this.tableName = tableName;
        this.defaultEventTitle = context.getString(R.string.UNTITLED);

        // Complete predicate
        String arcSQL = !eli && syncone.hasArchivi() ? "arc = " + arc : null;
        // Example: eli false and arc 2 on a syncone with archives gives "eli = 0 AND arc = 2 AND
        // (<module filter>)"; with eli true the arc term is left out whatever arc is.
        this.predicate = "eli = " + (eli ? "1" : "0") + (arcSQL != null ? " AND " + arcSQL : "");
        this.predicate += " AND (" + ModuloUtils.getModuloFiltroSQL(moduloInfo) + ")";

        this.requiredFields = new HashSet<>();
        this.tableOrderingInfos = new ListOrderedMap<>();
        this.colorEtichettaByValue.clear();

        this.requiredFields.add("gguid");

        if (moduloInfo != null) {
            try {
                // If "param" is not valid JSON or lacks a key, the exception is swallowed: fields
                // assigned before the failing key keep their values, the rest stay null, and the
                // color map stays empty.
                JSONObject param = new JSONObject(moduloInfo.getAsString("param"));

                // Field with start, end, all day flag and date label.
                this.campoDataInizio = Operazionale.nomeCampoInChiaveEspressione(param.getString("DSTART"));
                this.campoDataFine = Operazionale.nomeCampoInChiaveEspressione(param.getString("DEND"));
                this.campoAllDay = Operazionale.nomeCampoInChiaveEspressione(param.getString("ADAY"));
                this.campoEtichetta = Operazionale.nomeCampoInChiaveEspressione(param.getString("LDATE"));
                this.requiredFields.add(campoDataInizio);
                this.requiredFields.add(campoDataFine);
                this.requiredFields.add(campoAllDay);
                this.requiredFields.add(campoEtichetta);

                // Object and description expressions
                this.espressioneOggetto = param.getString("DOB");
                this.espressioneDescrizione = param.getString("DDES");
                // Only the "local" group of each expression's field names is added; these are the
                // columns stringByReplacingVariableDescription later reads from the row.
                this.requiredFields.addAll(Operazionale.expressionFieldsNames(espressioneOggetto).get("local"));
                this.requiredFields.addAll(Operazionale.expressionFieldsNames(espressioneDescrizione).get("local"));

                // Ordering
                this.tableOrderingInfos.put(this.campoAllDay, false);
                this.tableOrderingInfos.put(this.campoDataInizio, true);

                // Background color of events
                this.colorEtichettaByValue = getColorEtichettaByValue(context, syncone, tableName, this.campoEtichetta);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Get the list of events colors.
     *
     * @param context    Context.
     * @param syncone    Syncone.
     * @param table      Table name.
     * @param eventField Field with the information.
     * @return Dictionary.
     */
    @NonNull
    public static Map<String, Integer> getColorEtichettaByValue(@NonNull Context context, @NonNull Syncone syncone,
                                                                 @NonNull String table, @NonNull String eventField) {
        Map<String, Integer> dictionary = new HashMap<>();
        // Finds the field's definition in so_fields by matching table and field name with LIKE;
        // only the first matching row is used, and with none the map comes back empty.
        ContentValues fieldInfo = Syncone.getFirst(
                syncone.modelForTable("so_fields", null, null,
                        "tablename LIKE ? AND fieldname LIKE ?",
                        new String[]{table, eventField}));
        if (fieldInfo != null) {
            SynconeCampo field = new SynconeCampo(fieldInfo, null, null, null);
            // Field types 12 and 27 take colors from a list, type 21 from the document states
            if (field.getTipoCampo() == SynconeCampo.TIPO_TENDINA || field.getTipoCampo() == SynconeCampo.TIPO_ELENCO_STATI) {
                String elencoGguid = SynconeElencoProvider.get().elencoGguidForNomeCampo(context, field.getNomeCampo(), field.getNomeTabella());
                if (elencoGguid != null) {
                    List<SynconeElencoProvider.Item> items = SynconeElencoProvider.get().listForElenco(context, elencoGguid);
                    if (items != null) {
                        for (SynconeElencoProvider.Item item : items) {
                            // If two items share a value, the later item's color overwrites the
                            // earlier one.
                            dictionary.put(item.getValue(), item.getColor());
                        }
                    }
                }
            } else if (field.getTipoCampo() == SynconeCampo.TIPO_STATO_DOCUMENTO) {
                for (SynconeElencoProvider.Item item : SynconeElencoProvider.listForStatoDocumento(field)) {
                    dictionary.put(item.getValue(), item.getColor());
                }
            }
        }
        return dictionary;
    }

    /**
     * Load data for the adapter for the selected day.
     */
    public void load() {
        if (tableName != null) {
            boolean opened = syncone.openDatabase();
            Timber.d("Loading agenda avents for day %s in list", day.toString());
            Calendar d0 = Calendar.getInstance(), d1 = Calendar.getInstance();
            // Date.getYear counts from 1900 and getMonth is 0-based like Calendar, so d0 becomes
            // local midnight of the day; d1, after adding a day and removing a second, becomes
            // 23:59:59 of that same day.
            d0.set(day.getYear() + 1900, day.getMonth(), day.getDate(), 0, 0, 0);
            d1.set(day.getYear() + 1900, day.getMonth(), day.getDate(), 0, 0, 0);
            d1.add(Calendar.DAY_OF_MONTH, 1);
            d1.add(Calendar.SECOND, -1);
            long tid0 = SynconeUtils.getTidFromDate(d0.getTime()),
                    tid1 = SynconeUtils.getTidFromDate(d1.getTime());

            String[] requiredFieldsArr = requiredFields.toArray(new String[0]);
            // Overlap test: a row qualifies when it ends at or after the day's start and begins at
            // or before its end. Example: an event from 22:00 the day before to 01:00 on the day
            // passes both checks and is listed; one ending at 23:00 the day before fails the first
            // check.
            String pred = this.predicate +
                    " AND (`" + this.campoDataFine + "` >= ? AND `" + this.campoDataInizio + "` <= ?)";
            String[] predArgs = new String[]{String.valueOf(tid0), String.valueOf(tid1)};

            data.clear();

            // Filter and sort data
            data.addAll(syncone.modelForTable(
                    tableName,
                    requiredFieldsArr, tableOrderingInfos,
                    pred, predArgs));

            // The database is closed only when this call opened it, so a connection opened
            // elsewhere stays open.
            if (opened) {
                syncone.closeDatabase();
            }

            // Listeners are notified only when a query actually ran.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ContentValues getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id refers to a different row after a reload changes the
        // list.
        return position;
    }

    /**
     * Get the database field with start date.
     *
     * @return Field name.
     */
    public String getCampoDataInizio() {
        return campoDataInizio;
    }

    /**
     * Get the database field with end date.
     *
     * @return Field name.
     */
    public String getCampoDataFine() {
        return campoDataFine;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        // Reuse layout
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_modulo_agenda_evento, parent, false);
        }

        // Get data
        ContentValues item = getItem(position);
        // Any positive value in the all-day field shows the ALL_DAY text; otherwise start and end
        // are printed one per line in SynconeCampoView's short format.
        if (SynconeCampo.objToLong(item.get(campoAllDay)) > 0) {
            // All day
            ((TextView) itemView.findViewById(R.id.orario)).setText(R.string.ALL_DAY);
        } else {
            DateFormat dateFormat = SynconeCampoView.dateAndTimeFormatForMode(
                    SynconeCampoView.CampoMode.SHORT, false, true);
            String startDateString = dateFormat.format(SynconeUtils.getDateFromTid(SynconeCampo.objToLong(item.get(campoDataInizio)))),
                    endDateString = dateFormat.format(SynconeUtils.getDateFromTid(SynconeCampo.objToLong(item.get(campoDataFine))));
            ((TextView) itemView.findViewById(R.id.orario)).setText(
                    startDateString + "\n" + endDateString);
        }

        // The title expression is evaluated against this row; a blank result falls back to the
        // UNTITLED string loaded in the constructor.
        String objectString = Operazionale.stringByReplacingVariableDescription(context, espressioneOggetto, item, null, null),
                eventString = item.getAsString(campoEtichetta);
        ((TextView) itemView.findViewById(R.id.oggetto)).setText(StringUtils.defaultIfBlank(objectString, defaultEventTitle));

        // The strip is shown only when the row's label value has an entry in the color map;
        // INVISIBLE rather than GONE keeps its space in the layout.
        if (eventString != null && colorEtichettaByValue.containsKey(eventString)) {
            itemView.findViewById(R.id.colore).setBackgroundColor(colorEtichettaByValue.get(eventString));
            itemView.findViewById(R.id.colore).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.colore).setVisibility(View.INVISIBLE);
        }

        String descriptionString = Operazionale.stringByReplacingVariableDescription(context, espressioneDescrizione, item, null, null);
        TextView descriptionView = itemView.findViewById(R.id.descrizione);
        descriptionView.setText(descriptionString);
        // A blank description is set to GONE, so it takes no space in the row.
        descriptionView.setVisibility(StringUtils.isBlank(descriptionString) ? View.GONE : View.VISIBLE);

        return itemView;
    }

}
