/*
 * Pulls the table name out of SELECT and UPDATE statements with regular expressions, and inserts a
 * tid assignment into UPDATE statements. Matching ignores case and scans for the first match
 * anywhere in the text.
 */
package info.done.nios4.utils.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class SQLUtils {

    /**
     * Group 1 is the table token with any backticks, and group 2 is the bare name. The lazy match
     * stops at the first FROM that has whitespace around it.
     */
    private static String PATTERN_SQL_SELECT = "SELECT[ \t\n]+.+?[ \t\n]+FROM[ \t\n]+(`?([^ \t\n]+?)`?)(?:[ \t\n]|$)";
    private static String PATTERN_SQL_UPDATE = "UPDATE[ \t\n]+(`?([^ \t\n]+?)`?)[ \t\n]+SET[ \t\n]";

    public static String getNomeTabellaFromSelectSQL(String sql) {
        if (StringUtils.isBlank(sql)) {
            return null;
        }

        final Pattern pattern = Pattern.compile(PATTERN_SQL_SELECT, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(sql);
        if (!matcher.find()) {
            return null;
        }
        // For example, "select * from `clienti` where x=1" returns "clienti".
        String result = matcher.group(2);
        return result;
    }

    public static String getNomeTabellaFromUpdateSQL(String sql) {
        if (StringUtils.isBlank(sql)) {
            return null;
        }

        final Pattern pattern = Pattern.compile(PATTERN_SQL_UPDATE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(sql);
        if (!matcher.find()) {
            return null;
        }
        String result = matcher.group(2);
        return result;
    }

    public static String inserisciTidInUpdateSQL(String sql, long id) {
        if (StringUtils.isBlank(sql)) {
            return sql;
        }

        final Pattern pattern = Pattern.compile(PATTERN_SQL_UPDATE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(sql);
        // The pattern consumes one whitespace after SET, so "UPDATE t SET a=1" with id 5 becomes
        // "UPDATE t SET tid = 5, a=1". Text that does not match is returned unchanged.
        return matcher.replaceFirst("UPDATE $1 SET tid = " + String.valueOf(id) + ", ");
    }
}
