/*
 * Reports an analytics event to the master web service under the "stat" action, sending the event
 * name with system, language, locale, device, logged-in email and current-database details. A
 * short per-install identifier is generated once and cached in its own SharedPreferences. The
 * request is made with progress overlay, error alert and logout kick all turned off, so failures
 * stay silent.
 */
package info.done.nios4.master;

import android.content.Context;
import android.content.SharedPreferences;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.syncone.SynconeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class MasterStat {
	
	public static final String EVENT_OPEN = "open";
	public static final String EVENT_DB_CREATED = "db_created";
	
	private static final String SP_KEY_IDA = "ida";
	
	private static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences("MASTER_STAT", Context.MODE_PRIVATE);
	}
	
	public static void send(Context c, String event) {
		Database db = DatabaseManager.getCurrentDatabase(c);
		User user = UserLoginManager.getUser(c);
		
		Map<String, String> p = new HashMap<>();
		p.put("system", c.getString(R.string.config_system));
		p.put("ida", getIDA(c));
		p.put("user_email", user != null ? user.email : "");
		p.put("event", event);
		// Uses the cloud seed when it is not blank, else the SEED value from the database's
		// Syncone settings, else an empty string; the settings are read even when cloudSeed is
		// set.
		p.put("seed", db == null ? "" : StringUtils.defaultIfBlank(
				db.cloudSeed,
				db.syncone(c).getSynconeSettings().optString("SEED", ""))
		);
		p.put("lang", c.getString(R.string.LANG));
		p.put("locale", Locale.getDefault().toString());
		p.put("dos", "Android");
		p.put("dmodel", App.getDeviceName());
		// Only a cloud database sends its name.
		p.put("db", db == null || db.local ? "" : db.name);
		
		MasterWS ws = new MasterWS(c, false, false, false);
		ws.request("stat", p);
	}
	
	public static String getIDA(Context c) {
		SharedPreferences sp = getSharedPreferences(c);
		String ida = sp.getString(SP_KEY_IDA, null);
		if (ida == null) {
			// Takes the first ten characters of a random GUID with dashes removed, and stores them
			// so every later call returns the same value.
			ida = SynconeUtils.randomGguid().replace("-", "").substring(0, 10);
			sp.edit().putString(SP_KEY_IDA, ida).apply();
		}
		return ida;
	}
	
}
