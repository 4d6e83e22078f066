/*
 * Wraps one row of the so_archives table, holding its ind, arcindex, archivename and tablename
 * values. Static finders query that table by table name. compareTo orders archives by ind alone.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SynconeArchive implements Comparable<SynconeArchive> {
    private String name;
    private String tablename;
    private int index;
    private int ind;

    public SynconeArchive(ContentValues values) {
        // Both numeric columns pass through SynconeCampo.objToLong and are then narrowed to int,
        // so values outside the int range lose their high bits.
        ind = (int) SynconeCampo.objToLong(values.getAsInteger("ind"));
        index = (int) SynconeCampo.objToLong(values.getAsInteger("arcindex"));
        name = values.getAsString("archivename");
        tablename = values.getAsString("tablename");
    }

    public String getNome() {
        return name;
    }

    public String getNomeTabella() {
        return tablename;
    }

    public String getEtichetta(Context context) {
        // A blank name (null, empty or whitespace) falls back to ARCHIVE_NAMED_s filled with the
        // index, lowercased and then capitalized. For example, "ARCHIVE 3" becomes "Archive 3".
        return StringUtils.defaultIfBlank(getNome(), StringUtils.capitalize(context.getString(R.string.ARCHIVE_NAMED_s, String.valueOf(index)).toLowerCase()));
    }

    public int getIndex() {
        return index;
    }

    public int getInd() {
        return ind;
    }

    public static SynconeArchive getArchiveForTable(Syncone syncone, String tableName, int index) {
        if(syncone != null && tableName != null) {
            // LIKE without wildcards matches the table name exactly, apart from case. Unlike
            // getArchivesForTable, this lookup does not filter on eli.
            ContentValues values = Syncone.getFirst(syncone.modelForTable("so_archives", null, null, "tablename LIKE ? AND arcindex = ?", new String[] {tableName, String.valueOf(index)}));

            if(values != null)
                return new SynconeArchive(values);
        }

        return null;
    }

    public static List<SynconeArchive> getArchivesForTable(Syncone syncone, String tableName) {
        List<SynconeArchive> archives = new ArrayList<>();

        if(syncone != null && tableName != null) {
            // Only rows with eli = 0 are returned. A null syncone or tableName gives an empty
            // list, never null.
            List<ContentValues> valuesArr = syncone.modelForTable("so_archives", null, "ind", true, "tablename LIKE ? AND eli = 0", new String[] {tableName});
            for(ContentValues values : valuesArr)
                archives.add(new SynconeArchive(values));
        }

        return archives;
    }

    @Override
    public int compareTo(SynconeArchive another) {
        // Equal ind values compare as 0, so archives sharing an ind have no defined order between
        // them.
        int li = this.ind;
        int ri = another.ind;

        // Checking
        if(li < ri)
            return -1;
        else if(li == ri)
            return 0;
        else
            return 1;
    }
}
