/*
 * Helpers for dashboard widgets. They read table labels and visibility from the so_tables table
 * through a Syncone instance, and they turn period codes into pairs of start and end tids.
 * getPeriodoTIDs moves copies of a reference date with Calendar arithmetic and converts both
 * bounds with SynconeUtils. formatPeriodoTIDs turns such a pair back into text, and
 * ChartDayTidFormatter renders chart axis values as dates without the year. No state is shared
 * between calls except the formatter each ChartDayTidFormatter instance holds.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class WidgetUtils {
  /**
   * Period codes read by getPeriodoTIDs. Each group of four covers day, week, month and year
   * relative to the reference date: current, one before, two before, one after and two after.
   * Codes 20 and 21 are open-ended ranges.
   */
  public static final int PERIODO_GIORNOCORRENTE = 0;
  public static final int PERIODO_SETTIMANACORRENTE = 1;
  public static final int PERIODO_MESECORRENTE = 2;
  public static final int PERIODO_ANNOCORRENTE = 3;

  public static final int PERIODO_GIORNOPRIMA = 4;
  public static final int PERIODO_SETTIMANAPRIMA = 5;
  public static final int PERIODO_MESEPRIMA = 6;
  public static final int PERIODO_ANNOPRIMA = 7;

  public static final int PERIODO_GIORNO2PRIMA = 8;
  public static final int PERIODO_SETTIMANA2PRIMA = 9;
  public static final int PERIODO_MESE2PRIMA = 10;
  public static final int PERIODO_ANNO2PRIMA = 11;

  public static final int PERIODO_GIORNODOPO = 12;
  public static final int PERIODO_SETTIMANADOPO = 13;
  public static final int PERIODO_MESEDOPO = 14;
  public static final int PERIODO_ANNODOPO = 15;

  public static final int PERIODO_GIORNO2DOPO = 16;
  public static final int PERIODO_SETTIMANA2DOPO = 17;
  public static final int PERIODO_MESE2DOPO = 18;
  public static final int PERIODO_ANNO2DOPO = 19;

  public static final int PERIODO_TUTTOPASSATO = 20;
  public static final int PERIODO_TUTTOFUTURO = 21;

  public static String getEtichettaTabella(Syncone syncone, String tableName) {
    // Takes the first so_tables row whose tablename matches by LIKE. The table name itself is
    // returned both when no row exists and when the row's label is blank.
    ContentValues cv = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"tablelabel"}, null, "tablename LIKE ?", new String[]{tableName}));
    if(cv != null) {
      return StringUtils.defaultIfBlank(cv.getAsString("tablelabel"), tableName);
    } else {
      return tableName;
    }
  }

  public static boolean isTabellaVisualizzabile(Syncone syncone, String tableName) {
    boolean result = false;
    // A missing row means the table is not displayable. A row with a null displayable value counts
    // as level 0 before the user's permission is checked.
    ContentValues cv = Syncone.getFirst(syncone.modelForTable("so_tables", new String[]{"displayable"}, null, "tablename LIKE ?", new String[]{tableName}));
    if(cv != null) {
      Long requiredLevel = ObjectUtils.firstNonNull(cv.getAsLong("displayable"), 0L);
      result = syncone.isUserAllowed(requiredLevel);
    }
    return result;
  }

  /**
   * Returns start and end tids for the period around c, leaving c unchanged because only clones
   * are moved. The start is set to 00:00:00 and the end to 23:59:59 of the chosen days.
   */
  public static long[] getPeriodoTIDs(int periodo, Calendar c) {
    long[] result;
    Calendar cfrom = (Calendar) c.clone();
    Calendar cto = (Calendar) c.clone();
    cfrom.set(Calendar.HOUR_OF_DAY, 0);
    cfrom.set(Calendar.MINUTE, 0);
    cfrom.set(Calendar.SECOND, 0);
    cto.set(Calendar.HOUR_OF_DAY, 23);
    cto.set(Calendar.MINUTE, 59);
    cto.set(Calendar.SECOND, 59);
    // fdow is the offset back to the first day of the current week and always lies between -6 and
    // 0. With weeks starting on Monday (2), a Wednesday (4) gives -2, and a Sunday (1) gives 1,
    // which becomes -6, so both land on the Monday before.
    int fdow = cfrom.getFirstDayOfWeek() - cfrom.get(Calendar.DAY_OF_WEEK);
    if(fdow > 0) {
      fdow = fdow -7;
    }
    switch (periodo) {
      case PERIODO_GIORNOCORRENTE:
        break;
      case PERIODO_SETTIMANACORRENTE:
        cfrom.add(Calendar.DAY_OF_MONTH, fdow);
        // The end is six days after the week start, so the range covers seven days.
        cto.add(Calendar.DAY_OF_MONTH, fdow+6);
        break;
      case PERIODO_MESECORRENTE:
        cfrom.set(Calendar.DAY_OF_MONTH, 1);
        // The last day is read from cfrom, which lies in the same month as cto, so February ends
        // on its 28th or 29th.
        cto.set(Calendar.DAY_OF_MONTH, cfrom.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNOCORRENTE:
        cfrom.set(Calendar.DAY_OF_YEAR, 1);
        cto.set(Calendar.DAY_OF_YEAR, cfrom.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNOPRIMA:
        cfrom.add(Calendar.DAY_OF_MONTH, -1);
        cto.add(Calendar.DAY_OF_MONTH, -1);
        break;
      case PERIODO_SETTIMANAPRIMA:
        cfrom.add(Calendar.DAY_OF_MONTH, fdow-7);
        cto.add(Calendar.DAY_OF_MONTH, fdow+6-7);
        break;
      case PERIODO_MESEPRIMA:
        // Shifting the month first lets Calendar clamp the day, for example 31 March to 28 or 29
        // February, before the day is set to 1 and the month's length is read from the shifted
        // cfrom.
        cfrom.add(Calendar.MONTH, -1);
        cto.add(Calendar.MONTH, -1);
        cfrom.set(Calendar.DAY_OF_MONTH, 1);
        cto.set(Calendar.DAY_OF_MONTH, cfrom.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNOPRIMA:
        cfrom.add(Calendar.YEAR, -1);
        cto.add(Calendar.YEAR, -1);
        // The year's length, 365 or 366, is read after the year shift, so it is the length of the
        // shifted year.
        cfrom.set(Calendar.DAY_OF_YEAR, 1);
        cto.set(Calendar.DAY_OF_YEAR, cfrom.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNO2PRIMA:
        cfrom.add(Calendar.DAY_OF_MONTH, -2);
        cto.add(Calendar.DAY_OF_MONTH, -2);
        break;
      case PERIODO_SETTIMANA2PRIMA:
        cfrom.add(Calendar.DAY_OF_MONTH, fdow-14);
        cto.add(Calendar.DAY_OF_MONTH, fdow+6-14);
        break;
      case PERIODO_MESE2PRIMA:
        cfrom.add(Calendar.MONTH, -2);
        cto.add(Calendar.MONTH, -2);
        cfrom.set(Calendar.DAY_OF_MONTH, 1);
        cto.set(Calendar.DAY_OF_MONTH, cfrom.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNO2PRIMA:
        cfrom.add(Calendar.YEAR, -2);
        cto.add(Calendar.YEAR, -2);
        cfrom.set(Calendar.DAY_OF_YEAR, 1);
        cto.set(Calendar.DAY_OF_YEAR, cfrom.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNODOPO:
        cfrom.add(Calendar.DAY_OF_MONTH, 1);
        cto.add(Calendar.DAY_OF_MONTH, 1);
        break;
      case PERIODO_SETTIMANADOPO:
        cfrom.add(Calendar.DAY_OF_MONTH, fdow+7);
        cto.add(Calendar.DAY_OF_MONTH, fdow+6+7);
        break;
      case PERIODO_MESEDOPO:
        cfrom.add(Calendar.MONTH, 1);
        cto.add(Calendar.MONTH, 1);
        cfrom.set(Calendar.DAY_OF_MONTH, 1);
        cto.set(Calendar.DAY_OF_MONTH, cfrom.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNODOPO:
        cfrom.add(Calendar.YEAR, 1);
        cto.add(Calendar.YEAR, 1);
        cfrom.set(Calendar.DAY_OF_YEAR, 1);
        cto.set(Calendar.DAY_OF_YEAR, cfrom.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_GIORNO2DOPO:
        cfrom.add(Calendar.DAY_OF_MONTH, 2);
        cto.add(Calendar.DAY_OF_MONTH, 2);
        break;
      case PERIODO_SETTIMANA2DOPO:
        cfrom.add(Calendar.DAY_OF_MONTH, fdow+14);
        cto.add(Calendar.DAY_OF_MONTH, fdow+6+14);
        break;
      case PERIODO_MESE2DOPO:
        cfrom.add(Calendar.MONTH, 2);
        cto.add(Calendar.MONTH, 2);
        cfrom.set(Calendar.DAY_OF_MONTH, 1);
        cto.set(Calendar.DAY_OF_MONTH, cfrom.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case PERIODO_ANNO2DOPO:
        cfrom.add(Calendar.YEAR, 2);
        cto.add(Calendar.YEAR, 2);
        cfrom.set(Calendar.DAY_OF_YEAR, 1);
        cto.set(Calendar.DAY_OF_YEAR, cfrom.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      case PERIODO_TUTTOPASSATO:
        // Only the start moves, to 1 January fifty years back, while the end stays at the close of
        // the reference day. formatPeriodoTIDs prints such a start as an ellipsis.
        cfrom.add(Calendar.YEAR, -50);
        cfrom.set(Calendar.DAY_OF_YEAR, 1);
        break;
      case PERIODO_TUTTOFUTURO:
        // Only the end moves, to 31 December fifty years ahead, while the start stays at the
        // beginning of the reference day.
        cto.add(Calendar.YEAR, 50);
        cto.set(Calendar.DAY_OF_YEAR, cto.getActualMaximum(Calendar.DAY_OF_YEAR));
        break;
      // Any unknown code gives the range of the reference day itself.
      default:
        // calcola un default
        return getPeriodoTIDs(PERIODO_GIORNOCORRENTE, c);
    }
    result = new long[]{
            SynconeUtils.getTidFromDate(cfrom.getTime()),
            SynconeUtils.getTidFromDate(cto.getTime())
    };
    return result;
  }

  /**
   * Uses the current moment, in the default time zone and locale, as the reference date.
   */
  public static long[] getPeriodoTIDs(int periodo) {
    return WidgetUtils.getPeriodoTIDs(periodo, Calendar.getInstance());
  }

  /**
   * Widens a tid pair to whole days. It clears the lower six decimal digits of both values and
   * writes 235959 into those digits of the end, matching the 23:59:59 end the Calendar variant
   * sets. For example, an end whose last digits are 143000 ends in 235959 afterwards. Both array
   * elements must be present.
   */
  public static long[] getPeriodoTIDs(long[] tidsInput) {
    // azzera ora di tids; le converte in tid giorno
    return new long[]{
            (tidsInput[0]/1000000L)*1000000L,
            (tidsInput[1]/1000000L)*1000000L + 235959L
    };
  }

  public static String formatPeriodoTIDs(long[] tids) {
    String result;
    DateFormat df = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);

    Date d0 = SynconeUtils.getDateFromTid(tids[0]);
    Date d1 = SynconeUtils.getDateFromTid(tids[1]);
    Calendar cmin = Calendar.getInstance();
    Calendar cmax = Calendar.getInstance();
    cmin.add(Calendar.YEAR, -50);
    cmax.add(Calendar.YEAR, 50);
    // A bound more than fifty years away from now, as the open-ended periods produce, prints as an
    // ellipsis instead of a date. Both comparisons are strict, so a value exactly on the limit
    // also prints as an ellipsis.
    String res0 = (d0.compareTo(cmin.getTime())>0)?df.format(d0):"...";
    String res1 = (d1.compareTo(cmax.getTime())<0)?df.format(d1):"...";
    result = String.format("%s - %s", res0, res1);
    return result;
  }

  /**
   * Axis label formatter for charts whose x values are day numbers rather than full tids. It uses
   * the same short date format as formatPeriodoTIDs, with the year removed.
   */
  public static class ChartDayTidFormatter implements IAxisValueFormatter {
    private final DateFormat formatter = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);

    public ChartDayTidFormatter() {
      // Only a SimpleDateFormat exposes its pattern. A pattern such as dd/MM/yyyy loses the slash
      // and year and becomes dd/MM, while a year not preceded by a slash stays.
      if (formatter instanceof SimpleDateFormat) {
        // modifica il formato data per rimuovere l'anno
        String pattern = ((SimpleDateFormat) formatter).toPattern().replaceAll("/y+", "");
        ((SimpleDateFormat) formatter).applyPattern(pattern);
      }
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
      // The float is cast to long, offset by 20000000 and multiplied by 1000000, which rebuilds a
      // tid whose lower six digits are zero.
      Date d = SynconeUtils.getDateFromTid(((long) value + 20000000L) * 1000000L);
      return formatter.format(d);
    }
  }
}
