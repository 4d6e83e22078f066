/*
 * Describes one database known to the app, either local or cloud, as a Gson-mapped record whose
 * serialized names match the JSON keys it is stored under. Instance methods build a new Syncone or
 * SynconeFileManager from a Context on each call. They derive sync and expiry text, free-tier
 * status and remaining user seats from the stored fields and from Syncone state. Natural ordering
 * compares names only.
 */
package info.done.nios4.master;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import info.done.nios4.R;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class Database implements Serializable, Comparable<Database> {
	
	public String name;
	public String label;
	
	public boolean admin = false;
	
	@SerializedName("seed")
	public String cloudSeed;
	
	@SerializedName("size")
	public String cloudSize;
	
	@SerializedName("size_custom")
	public boolean cloudSizeCustom;
	
	@SerializedName("price_per_user")
	public boolean pricePerUser;
	
	@SerializedName("quota_tables")
	public ArrayList<QuotaTables> cloudQuotaTables = new ArrayList<>();
	
	@SerializedName("quota_mbytes")
	public int cloudQuotaMbytes;
	
	@SerializedName("quota_users")
	public int cloudQuotaUsers;
	
	@SerializedName("scadenza_tid")
	public long cloudScadenzaTID;
	
	@SerializedName("deleted")
	public boolean deleted;
	
	public boolean local = false;
	
	public long lastUsedTime = 0L;
	
	
	public static class QuotaTables {
		public String lgroup;
		public int limit = 0;
		public int usage = 0;
	}
	
	public Syncone syncone(Context c) {
		return new Syncone(c, this);
	}
	
	public SynconeFileManager fileManager(Context c) {
		return new SynconeFileManager(c, this);
	}
	
	/**
	 * Returns null when the internal status tid is zero or negative, which getLastSyncText shows
	 * as the never-synced text.
	 */
	public Date getLastSync(Context c) {
		long tidInt = syncone(c).getStatusTidInternal();
		if (tidInt > 0) {
			return SynconeUtils.getDateFromTidUTC(tidInt);
		}
		return null;
	}
	
	public String getLastSyncText(Context c, int dateStyle) {
		Date lastSync = getLastSync(c);
		if (lastSync == null) {
			return c.getString(R.string.NEVER_SYNC);
		}
		String dateString = DateFormat
                .getDateInstance(dateStyle)
                .format(lastSync);
		// The time part is always 24-hour HH:mm in the default locale, while the date part follows
		// dateStyle; both are joined with a comma into the LAST_UPDATE_s placeholder.
		String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault())
				.format(lastSync);
		return String.format(c.getString(R.string.LAST_UPDATE_s), (dateString + ", " + timeString));
	}
	
	public boolean isCloudScaduto() {
		Date scadenza = getCloudScadenza();
		if (scadenza == null) return false;
		return scadenza.before(new Date());
	}
	
	public Date getCloudScadenza() {
		// Local databases never get a date, and a zero tid means none is set, so isCloudScaduto
		// reports false for both.
		if (!this.local && this.cloudScadenzaTID != 0) {
			return SynconeUtils.getDateFromTid(this.cloudScadenzaTID);
		} else {
			return null;
		}
	}
	
	public String getCloudScadenzaText(Context c, int dateStyle) {
		Date scadenza = getCloudScadenza();
		if (scadenza == null) {
			return c.getString(R.string.DB_SCADENZA, "N/A");
		} else {
			return c.getString(
                    R.string.DB_SCADENZA,
                    DateFormat
					.getDateInstance(dateStyle)
					.format(scadenza));
		}
	}
	
	public boolean isGratis() {
		// Local databases count as free; a cloud one is free only with size "0" and neither a
		// custom size nor per-user pricing. For a cloud record cloudSize must be non-null.
		return this.local || (this.cloudSize.equals("0") && !this.cloudSizeCustom && !this.pricePerUser);
	}
	
	public Integer getUsersLeft(Context c) {
		// Null means the count does not apply. Example: a user quota of 10 with 7 users gives 3,
		// and the result goes negative when users exceed the quota.
		if (!local && pricePerUser) {
			int UU = syncone(c).getUsersCount();
			int UT = cloudQuotaUsers;
			return UT - UU;
		}
		return null;
	}

	public void delete(Context c) throws IOException {
		// Removes the SQLite database named after the record, then its file folder; deleteQuietly
		// suppresses errors from the folder removal.
		c.deleteDatabase(name+".sqlite");
		FileUtils.deleteQuietly(fileManager(c).getDatabaseFolder());
	}

	@Override
	public int compareTo(Database another) {
		return this.name.compareTo(another.name);
	}
	
}
