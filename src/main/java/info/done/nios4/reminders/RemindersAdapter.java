/*
 * Shows the current user's reminders in a ListView, grouped under one header per day.
 * loadReminders queries so_notifications, buckets the rows by the day part of noticedate in query
 * order, and stores them as ReminderGroup objects. getCount, getItem and getItemViewType then
 * flatten those groups into positions where each header is followed by its reminders. getView
 * picks the header or the reminder layout from the item's runtime type.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;

public class RemindersAdapter extends BaseAdapter {

	public enum Filter { ALL, PAST, FUTURE };

	protected List<ReminderGroup> remindersGroups = new ArrayList<>();

	private final LayoutInflater inflater;
	private DateFormat dayFormatter;

	private final int VIEW_TYPE_REMINDER = 0;
	private final int VIEW_TYPE_GRUPPO = 1;

	public RemindersAdapter(LayoutInflater layoutInflater){
		super();
		inflater = layoutInflater;
		// Short date format without the time, used for the day headers.
		dayFormatter = SynconeCampoView.dateAndTimeFormatForMode(SynconeCampoView.CampoMode.SHORT, true, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int viewType = getItemViewType(position);

		switch (viewType) {
			case VIEW_TYPE_GRUPPO:
				// A header item is the group's tidDay, which getItem autoboxes to Long.
				return getViewGruppo((Long) getItem(position), convertView, parent);
			case VIEW_TYPE_REMINDER:
				return getViewReminder((ContentValues) getItem(position), convertView, parent);
			default:
				return null;
		}
	}

	public View getViewReminder(ContentValues reminderValues, View convertView, ViewGroup parent) {

		View view = convertView;

		// ListView hands back a convertView only from the same view type, so a reused view already
		// has the matching layout.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.item_reminder, parent, false);
			view = convertView;
		}

		((TextView) view.findViewById(R.id.title)).setText(reminderValues.getAsString("notificationtitle"));
		((TextView) view.findViewById(R.id.description)).setText(reminderValues.getAsString("notificationdescription"));

		return view;
	}

	public View getViewGruppo(long tidDay, View convertView, ViewGroup parent) {

		View view = convertView;

		if (convertView == null){
			convertView = inflater.inflate(R.layout.item_reminder_group, parent, false);
			view = convertView;
		}

		// Day 0 is the bucket for reminders with no noticedate, and its header is shown with the
		// label hidden.
		if (tidDay == 0){
			view.findViewById(R.id.text).setVisibility(View.GONE);
		}
		else {
			Date dateDay = SynconeUtils.getDateFromTid(tidDay);
			view.findViewById(R.id.text).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.text)).setText(dayFormatter.format(dateDay));
		}

		return view;
	}

	/** Carica la lista completa delle notifiche */
	public void loadReminders(Context context, Database database, Filter filter) {

		// Starts from empty, so a null database leaves an empty list after notifyDataSetChanged.
		remindersGroups.clear();
		Map<Long, ReminderGroup> tidDayMap = new HashMap<>();

		if (database != null){

			Syncone syncone = database.syncone(context);
			boolean opened = syncone.openDatabase();

			ListOrderedMap<String, Boolean> orderBy = new ListOrderedMap<>();
			orderBy.put("noticedate", false);
			List<String> selectionArgs = new ArrayList<>();
			// uta holds user ids separated by pipes; wrapping it in pipes makes the LIKE match
			// whole ids only, e.g. uta 13|7 becomes |13|7|, which matches %|7|% but not %|3|%.
			String selection = "eli = 0" + " AND ('|' || uta || '|') LIKE ?";
			selectionArgs.add("%|" + syncone.getUserInfo().getAsInteger("id") + "|%");

			if (filter != Filter.ALL){
				// PAST keeps notices up to now and FUTURE keeps notices from now on, so a notice
				// exactly at now matches both. Rows with a null noticedate fail either SQL
				// comparison and appear only under ALL.
				selection += " AND noticedate" + (filter == Filter.PAST ? " <= ? " : " >= ?");
				selectionArgs.add(String.valueOf(SynconeUtils.getTidFromDate(new Date())));
			}

			List<ContentValues> remindersList = syncone.modelForTable("so_notifications", null, orderBy, selection, selectionArgs.toArray(new String[selectionArgs.size()]));
			for (ContentValues reminder : remindersList){
				Long tidNotifica = reminder.getAsLong("noticedate");
				long giorno = 0;
				if (tidNotifica != null){
					// Drops the last six digits to get the day key, e.g. 7001093000 becomes
					// 7001000000, so all reminders on that day share one group.
					giorno = (tidNotifica / 1000000L) * 1000000L;
				}
				// A group is appended the first time its day is seen, so group order follows the
				// query's noticedate order.
				if (!tidDayMap.containsKey(giorno)){
					ReminderGroup group = new ReminderGroup();
					group.tidDay = giorno;
					remindersGroups.add(group);
					tidDayMap.put(giorno, group);
				}
				tidDayMap.get(giorno).reminders.add(reminder);
			}

			// Closes the database only when openDatabase returned true.
			if (opened){
				syncone.closeDatabase();
			}
		}

		notifyDataSetChanged();
	}

	public void clearReminders() {
		remindersGroups.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Each group counts one header row plus one row per reminder.
		int count = 0;
		for (ReminderGroup group : remindersGroups){
			count += 1;
			count += group.reminders.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {

		// Walks the flattened layout from the start, so each call costs time in proportion to
		// position; a position past the end returns null.
		int posiz = 0;

		for (ReminderGroup group : remindersGroups){

			if (posiz == position){
				return group.tidDay;
			}
			posiz++;

			for (ContentValues reminderValues : group.reminders){

				if (posiz == position){
					return reminderValues;
				}
				posiz++;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A null item, as returned for an out-of-range position, is treated as a header.
		return getItem(position) instanceof ContentValues ? VIEW_TYPE_REMINDER : VIEW_TYPE_GRUPPO;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so only reminder rows react to clicks.
		return getItem(position) instanceof ContentValues;
	}

	/** Classe di supporto per i gruppi di reminder per giorno */
	protected static class ReminderGroup {

		// data dell'intestazione
		public long tidDay = 0;
		// lista dei reminder per questo giorno
		public List<ContentValues> reminders = new ArrayList<>();
	}
}
