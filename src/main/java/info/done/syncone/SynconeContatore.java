/*
 * Holds one row of so_counters as a numbering counter. load reads the value and the format mask
 * from the row. incrementaValore raises the value both in memory and in the held row and returns
 * the formatted result. save writes the row back only when the value differs from the loaded one.
 */
package info.done.syncone;

import android.content.ContentValues;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class SynconeContatore {
    private ContentValues record;

    /**
     * A null countervalue loads as 0, both here and in value.
     */
    private long valueOriginal; // Last database value
    private long value; // Value

    private String mask; // Format mask

    private SynconeContatore() {
        valueOriginal = value = 0;
        mask = "";
    }

    /**
     * Returns null when so_counters has no row for the id.
     */
    public static SynconeContatore load(Syncone syncone, String id) {
        ContentValues values = syncone.modelForTable("so_counters", id);

        if(values != null) {
            SynconeContatore contatore = new SynconeContatore();

            // Saving reference
            contatore.record = values;

            // Loading values
            contatore.valueOriginal = contatore.value = ObjectUtils.defaultIfNull(values.getAsLong("countervalue"), 0L);
            contatore.mask = ObjectUtils.defaultIfNull(values.getAsString("countermask"), "");

            return contatore;
        }

        return null;
    }

    // Action
    public String incrementaValore() {
        // Incrementing current value
        record.put("countervalue", ++value);

        // Returning formatted value
        return format();
    }

    public long getValore() {
        return value;
    }

    public boolean hasChanged() {
        // This stays true after save, because save does not update valueOriginal, so each later
        // save writes the row again.
        return valueOriginal != value;
    }

    public String format() {
        return format(mask, value);
    }

    public void save(Syncone syncone) {
        if(hasChanged())
            syncone.updateRecords("so_counters", Collections.singletonList(record));
    }

    /**
     * A static format that escapes every % in the mask. The first run of asterisks becomes a
     * zero-padded field as wide as the run; with no asterisks the number is appended, and a blank
     * mask gives the bare number. Examples with value 7: "INV-***" gives "INV-007", "N." gives
     * "N.7", "50%" gives "50%7". The width is only a minimum, so "**" with 123 gives "123". Later
     * asterisk runs are kept as literal text.
     */
    public static String format(String mask, long value) {
        // Building mask
        String _mask = "%d";

        // Escaping % for String.format
        mask = StringUtils.replace(mask, "%", "%%");

        // Composing mask
        if(!StringUtils.isBlank(mask)) {
            // Checking for * placeholders
            Pattern pattern = Pattern.compile("\\*+");
            // The regex finds the first asterisk run, and its length sets the padding width.
            Matcher matcher = pattern.matcher(mask);

            // Building format from mask placeholder format
            if(matcher.find())
                _mask = mask.replaceFirst("\\*+", "%0" + matcher.group().length() + "d");
                // Appending %d to the user mask
            else
                _mask = mask + "%d";
        }

        // Formatting counter
        return String.format(_mask, value);
    }
}
