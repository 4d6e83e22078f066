/*
 * Computes reminder timestamps and keeps the so_notifications rows tied to a record in step with
 * that record. Timestamps are tids that SynconeUtils converts to and from Date. The three shift
 * methods move a tid back for an advance notice, forward for a repeat, or forward for a snooze, by
 * a step picked from a small code table. updateReminders loads the record's reminders through
 * getRemindersFor and re-renders their title and description templates from the record's field
 * values. It also moves the notice date when the linked date field changed, then writes back only
 * the changed rows; killReminders deletes them all, and both write paths end with flagAutoSync.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Context;

import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ReminderUtils {

	/** Recupera il tid della notifica anticipata */
	public static long tidAnticipate(long tidPuntuale, int tipologiaAnticipo){

		// Shifts are done in a Calendar in the device's default time zone, so a whole-day step
		// keeps the wall-clock time. A code outside 1 to 9 applies no shift.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(SynconeUtils.getDateFromTid(tidPuntuale));

		switch(tipologiaAnticipo){
			case 1:
				calendar.add(Calendar.MINUTE, -5);
				break;
			case 2:
				calendar.add(Calendar.MINUTE, -10);
				break;
			case 3:
				calendar.add(Calendar.MINUTE, -30);
				break;
			case 4:
				calendar.add(Calendar.HOUR_OF_DAY, -1);
				break;
			case 5:
				calendar.add(Calendar.HOUR_OF_DAY, -2);
				break;
			case 6:
				calendar.add(Calendar.HOUR_OF_DAY, -12);
				break;
			case 7:
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 8:
				calendar.add(Calendar.DAY_OF_MONTH, -2);
				break;
			case 9:
				calendar.add(Calendar.DAY_OF_MONTH, -7);
				break;
		}

		return SynconeUtils.getTidFromDate(calendar.getTime());
	}

	/** Recupera il tid della notifica ripetuta */
	public static long tidRepeat(long tidPuntuale, int tipologiaRipetizioni){

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(SynconeUtils.getDateFromTid(tidPuntuale));

		// Codes 1 to 8 step forward by one day, one week, one month, then one to five years, and
		// any other code applies no shift. Calendar.add clamps to the month's end, so a tid on the
		// 31st repeated monthly into a 30-day month lands on the 30th.
		switch(tipologiaRipetizioni){
			case 1:
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case 2:
				calendar.add(Calendar.DAY_OF_MONTH, 7);
				break;
			case 3:
				calendar.add(Calendar.MONTH, 1);
				break;
			case 4:
				calendar.add(Calendar.YEAR, 1);
				break;
			case 5:
				calendar.add(Calendar.YEAR, 2);
				break;
			case 6:
				calendar.add(Calendar.YEAR, 3);
				break;
			case 7:
				calendar.add(Calendar.YEAR, 4);
				break;
			case 8:
				calendar.add(Calendar.YEAR, 5);
				break;
		}

		return SynconeUtils.getTidFromDate(calendar.getTime());
	}

	/** Rinvia la notifica, alla data/ora attuale */
	public static long tidSnooze(int tipologiaRinvia){
		// Snoozes from the current moment by first converting now to a tid.
		return tidSnooze(SynconeUtils.getTidFromDate(new Date()), tipologiaRinvia);
	}

	/** Rinvia la notifica, al momento puntuale della data */
	public static long tidSnooze(long tidDataNotifica, int tipologiaRinvia){

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(SynconeUtils.getDateFromTid(tidDataNotifica));

		// Unlike tidAnticipate, the codes here start at 0: codes 0 to 8 add 5, 10 or 30 minutes,
		// 1, 2 or 12 hours, or 1, 2 or 7 days, and any other code adds nothing.
		switch(tipologiaRinvia){
			case 0:
				calendar.add(Calendar.MINUTE, 5);
				break;
			case 1:
				calendar.add(Calendar.MINUTE, 10);
				break;
			case 2:
				calendar.add(Calendar.MINUTE, 30);
				break;
			case 3:
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				break;
			case 4:
				calendar.add(Calendar.HOUR_OF_DAY, 2);
				break;
			case 5:
				calendar.add(Calendar.HOUR_OF_DAY, 12);
				break;
			case 6:
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case 7:
				calendar.add(Calendar.DAY_OF_MONTH, 2);
				break;
			case 8:
				calendar.add(Calendar.DAY_OF_MONTH, 7);
				break;
		}

		return SynconeUtils.getTidFromDate(calendar.getTime());
	}

	/** Aggiorna le notifiche collegate alla scheda */
	public static boolean updateReminders(Context context, Syncone syncone, String tap, String gguidRecord, Map<String, SynconeCampo> model) {

		// No linked reminders means there is nothing to write, which is reported as false.
		List<ContentValues> reminders = getRemindersFor(syncone, tap, gguidRecord);
		if (reminders.isEmpty()){
			return false;
		}

		// Flattens the record's field values once, so every template below is rendered against the
		// same values.
		ContentValues modelValues = SynconeUtils.recordToContentValues(model.values());
		// The set compares by identity, so a reminder changed in several places is queued once,
		// and two distinct rows with equal contents are not merged as ContentValues.equals would
		// merge them.
		Set<ContentValues> updatedReminders = Collections.newSetFromMap(new IdentityHashMap<ContentValues, Boolean>());

		for (ContentValues reminder : reminders){

			// titolo
			String notificationTitle = reminder.getAsString("ttitle");
			// Rendering happens only when a title template exists; a blank stored title counts as
			// empty text, so null and blank compare equal.
			if (StringUtils.isNotBlank(notificationTitle)){
				String attuale = StringUtils.defaultIfBlank(reminder.getAsString("notificationtitle"), "");
				String stringa = Operazionale.stringByReplacingVariableDescription(context, notificationTitle, modelValues, null, null);
				if(!StringUtils.equals(attuale, stringa)){
					reminder.put("notificationtitle", stringa);
					updatedReminders.add(reminder);
				}
			}

			// descrizione
			String notificationDescription = reminder.getAsString("tdescription");
			if (StringUtils.isNotBlank(notificationDescription)){
				String attuale = StringUtils.defaultIfBlank(reminder.getAsString("notificationdescription"), "");
				String stringa = Operazionale.stringByReplacingVariableDescription(context, notificationDescription, modelValues, null, null);
				if(!StringUtils.equals(attuale, stringa)){
					reminder.put("notificationdescription", stringa);
					updatedReminders.add(reminder);
				}
			}

			// se il valore del campo della data è stato modificato aggiorno la data di notifica
			SynconeCampo noticeCampo = model.get(Operazionale.nomeCampoInChiaveEspressione(reminder.getAsString("fielddate")));
			// The reminder's fielddate expression is reduced to a field name and looked up in the
			// model; a reminder whose field is absent from the model keeps its date.
			if (noticeCampo != null){

				Long noticeDate = reminder.getAsLong("noticedate");
				long tidNoticeDate = SynconeCampo.objToLong(noticeCampo.getObj());

				// A null stored date, or a field value of zero or less, leaves the date untouched.
				if (noticeDate != null && tidNoticeDate > 0){

					JSONObject jsonStile = noticeCampo.getJsonStileOrEmpty();
					String dtype = jsonStile.optString("dtype", "");

					// A dtype that names both a date and a time, or neither, makes the code take
					// the field value whole.
					boolean editDate = StringUtils.containsIgnoreCase(dtype, "data") || StringUtils.containsIgnoreCase(dtype, "date");
					boolean editTime = StringUtils.containsIgnoreCase(dtype, "ora") || StringUtils.containsIgnoreCase(dtype, "time");

					// se il campo era solo data, sovrascrivo la data senza intaccare l'orario
					if (editDate && !editTime){
						// The last six decimal digits act as the time of day: the field's day part
						// is kept and the stored reminder's time part is added, e.g. field
						// 7001000000 with stored 5000093000 gives 7001093000.
						tidNoticeDate = (tidNoticeDate / 1000000L) * 1000000L + (noticeDate % 1000000L);
					}

					if (tidNoticeDate != noticeDate) {

						reminder.put("noticedate", tidNoticeDate);

						// aggiusto anche il momento dell'anticipo
						Integer tipologiaAnticipo = reminder.getAsInteger("remindertype");
						// The advance-notice tid dateb is recomputed from the new date, so it
						// keeps the same offset under the reminder's remindertype code.
						reminder.put("dateb", ReminderUtils.tidAnticipate(tidNoticeDate, tipologiaAnticipo));

						updatedReminders.add(reminder);
					}
				}
			}
		}

		if (updatedReminders.isEmpty()) {
			return false;
		} else {
			// Only changed rows are written, copied into a list because updateRecords takes a
			// List.
			syncone.updateRecords("so_notifications", new ArrayList<>(updatedReminders));
			syncone.flagAutoSync();
			return true;
		}
	}

	/** Rimuove le notifiche dalla scheda, se presenti */
	public static boolean killReminders(Syncone syncone, String tap, String gguidRecord) {

		List<ContentValues> reminders = getRemindersFor(syncone, tap, gguidRecord);
		if (reminders.isEmpty()){
			return false;
		}

		syncone.killRecords("so_notifications", reminders);
		syncone.flagAutoSync();
		return true;
	}

	/** Restituisce la lista di tutte le notifiche collegate alla scheda */
	public static List<ContentValues> getRemindersFor(Syncone syncone, String tap, String gguidRecord) {
		// Selects every so_notifications row whose tap and gguidp match the record, with no
		// ordering and, unlike the adapter's query, no eli condition.
		return syncone.modelForTable("so_notifications", null, null, "tap = ? AND gguidp = ?", new String[]{ tap, gguidRecord });
	}
}
