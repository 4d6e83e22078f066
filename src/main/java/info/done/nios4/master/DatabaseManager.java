/*
 * Keeps the app's registry of databases as a JSON map from name to Database in private
 * SharedPreferences, next to a JSON list of names flagged as removed, and tracks the current one
 * in a static field. Every read re-parses the stored JSON, so callers get new Database objects,
 * and changes persist only through updateDatabases or removeDatabase. Selecting a current database
 * stamps its last-used time, updates crash-report keys, resets auto-sync and posts
 * CurrentDatabaseChanged on the EventBus. updateDatabases merges an incoming list into the
 * registry and may delete or migrate cloud databases missing from it before posting
 * DatabasesUpdated.
 */
package info.done.nios4.master;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.done.nios4.R;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAutoSync;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeMigrateCloudToLocal;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

public final class DatabaseManager {
	
	private static final String SP_KEY_DBS = "dbs";
	private static final String SP_KEY_DBS_REMOVED_FLAG = "dbs_removed_flag";
	/**
	 * Only a name held in memory, so it is null after process start until setCurrentDatabase runs;
	 * the getCurrent methods look it up in storage on every call.
	 */
	private static String currentDatabase;
	
	private static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences("DATABASE_MANAGER", Context.MODE_PRIVATE);
	}
	
	public static Map<String, Database> getDatabases(Context c) {
		SharedPreferences sp = getSharedPreferences(c);
		String json = sp.getString(SP_KEY_DBS, "{}");
		Type type = new TypeToken<Map<String, Database>>() {}.getType();
        Map<String, Database> dataset = new Gson().fromJson(json, type);
		// The flag list defaults to an empty JSON array when the key is absent, for example after
		// clearFlaggedAsRemovedDatabases.
		String json_dbsRemovedFlag = sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]");
		Type type_dbsRemovedFlag = new TypeToken<List<String>>() {}.getType();
        List<String> dbsRemovedFlag = new Gson().fromJson(json_dbsRemovedFlag, type_dbsRemovedFlag);
        Map<String, Database> r = new HashMap<>();
		// Guards against Gson yielding null for the stored map, in which case an empty map is
		// returned.
		if (dataset != null) {
			for (String name : dataset.keySet()) {
                // Include this database only if it should not be considered removed from the Master:
				if (dbsRemovedFlag != null && !dbsRemovedFlag.contains(name)) {
					Database db = dataset.get(name);
					if (db != null) {
                        r.put(name, db);
					}
				}
            }
		}
        return r;
	}
	
	public static Map<String, Database> getDatabasesLocal(Context c) {
		Map<String, Database> r = new HashMap<>();
		for (Map.Entry<String, Database> entry : getDatabases(c).entrySet()) {
			if (entry.getValue().local) {
				r.put(entry.getKey(), entry.getValue());
			}
		}
		return r;
	}
	
	public static Map<String, Database> getDatabasesCloud(Context c) {
		Map<String, Database> r = new HashMap<>();
		for (Map.Entry<String, Database> entry : getDatabases(c).entrySet()) {
			if (!entry.getValue().local) {
				r.put(entry.getKey(), entry.getValue());
			}
		}
		return r;
	}
	
	public static Map<String, Database> getDatabasesCloudWithSeedFilter(Context c) {
		Map<String, Database> r = new HashMap<>();
        String[] seedFilters = c.getResources().getStringArray(R.array.config_db_cloud_seed_filters);
        for (Map.Entry<String, Database> entry : getDatabasesCloud(c).entrySet()) {
            // An empty filter array admits every cloud database; otherwise a cloud database is
            // kept only when its cloudSeed equals one of the configured values.
            if (seedFilters.length == 0 || ArrayUtils.contains(seedFilters, entry.getValue().cloudSeed)) {
                r.put(entry.getKey(), entry.getValue());
            }
        }
		return r;
	}
	
	public static Map<String, Database> getDatabasesWithSeedFilter(Context c) {
		Map<String, Database> r = new HashMap<>();
		// Local databases bypass the seed filter; since names are keys, a name present in both
		// sets would end with the cloud entry added second.
		r.putAll(getDatabasesLocal(c));
		r.putAll(getDatabasesCloudWithSeedFilter(c));
		return r;
	}
	
	public static Database getDatabase(Context c, String name) {
		return getDatabases(c).get(name);
	}
	
	public static Database getCurrentDatabase(Context c) {
		return getDatabase(c, currentDatabase);
	}
	
	public static Database getCurrentDatabaseNN(Context c) {
		return getCurrentDatabase(c);
	}
	
	public static boolean isCurrentDatabaseGratis(Context c) {
		Database db = getCurrentDatabase(c);
		return db != null && db.isGratis();
	}
	
	public static Syncone getCurrentSyncone(Context c) {
        Database db = getDatabase(c, currentDatabase);
		return db == null ? null : db.syncone(c);
	}

    public static Syncone getCurrentSynconeNN(Context c) {
        return getCurrentSyncone(c);
    }
	
	public static SynconeFileManager getCurrentFileManager(Context c) {
        Database db = getDatabase(c, currentDatabase);
		return db == null ? null : db.fileManager(c);
	}

    public static SynconeFileManager getCurrentFileManagerNN(Context c) {
        return getCurrentFileManager(c);
    }
	
	public static void setCurrentDatabase(Context c, Database db) {
		setCurrentDatabase(c, db == null ? null : db.name);
	}
	
	public static void setCurrentDatabase(Context c, String name) {
		// Null-to-null and same-name calls return early so no event fires, and a name not found in
		// the registry also leaves the selection unchanged.
		if (name == null && currentDatabase == null) {
            // No change
            return;
		} else if (name == null) {
			currentDatabase = null;
			updateCrashlyticsCustomKeys(c, null);
            SynconeAutoSync.reset();
            EventBus.getDefault().post(new CurrentDatabaseChanged());
            return;
		} else if (name.equals(currentDatabase)) {
            // No change
            return;
		} else {
			Database db = getDatabase(c, name);
			if (db != null) {
				// The new last-used time is saved before switching; keepUserLastUpdateTime false
				// lets it replace the stored value, and removeMissing false leaves other databases
				// alone. Because removedPropagate defaults to true, DatabasesUpdated is posted
				// before CurrentDatabaseChanged.
				db.lastUsedTime = new Date().getTime();
				List<Database> listToUpdate = new ArrayList<>();
				listToUpdate.add(db);
				DatabaseManager.updateDatabases(c, listToUpdate, false, false);
				
				currentDatabase = db.name;
				updateCrashlyticsCustomKeys(c, db);
				SynconeAutoSync.reset();
                EventBus.getDefault().post(new CurrentDatabaseChanged());
                return;
			}
		}
	}
	
	public static void setCurrentDatabaseLastUsedOrAny(Context c) {
		// Falls back to whatever entry HashMap iteration yields first, which is not a defined
		// order, and does nothing when no database is visible.
		Database lastUsedDatabase = getLastUsedDatabase(c);
		if (lastUsedDatabase != null) {
			setCurrentDatabase(c, lastUsedDatabase);
		} else {
			Map<String, Database> databases = getDatabasesWithSeedFilter(c);
			if (databases.size() > 0) {
				setCurrentDatabase(c, databases.values().iterator().next());
			}
		}
	}
	
	private static void updateCrashlyticsCustomKeys(Context c, Database db) {
		Crashlytics.setString("DB", db == null ? null : db.name);
		Crashlytics.setString("DB_LABEL", db == null ? null : db.label);
		// Reading a local database's seed from its Syncone settings may throw; any exception
		// records a null seed rather than failing the selection.
		try {
			Crashlytics.setString("DB_SEED", db == null ? null : (
				db.local ? db.syncone(c).getSynconeSettings().optString("SEED") : db.cloudSeed
			));
		} catch (Exception e) {
			Crashlytics.setString("DB_SEED", null);
		}
	}
	
	public static void updateDatabases(Context c, List<Database> ndbs, boolean keepUserLastUpdateTime, boolean removeMissing) {
		updateDatabases(c, ndbs, keepUserLastUpdateTime, removeMissing, true);
	}
	
	public static void updateDatabases(Context c, List<Database> ndbs, boolean keepUserLastUpdateTime, boolean removeMissing, boolean removedPropagate) {
		updateDatabases(c, ndbs, keepUserLastUpdateTime, removeMissing, removedPropagate, false);
	}
	
	/**
	 * Each incoming local entry, and each cloud entry not marked deleted, is copied field by field
	 * into a new Database that replaces the stored one with the same name. The deleted flag is not
	 * copied, so stored records keep it false.
	 */
	public static void updateDatabases(
			Context c,
			List<Database> ndbs,
			boolean keepUserLastUpdateTime,
			boolean removeMissing,
			boolean removedPropagate,
			boolean removedPropagateAdminCloudMoveToLocal
	) {
        // Starts from the filtered registry, so entries whose names are flagged as removed are
        // dropped from storage by the save below unless the incoming list supplies them again.
        Map<String, Database> odbs = getDatabases(c);
		// Begins with every old entry; each name matched in the incoming list takes its old entry
		// out, leaving only those missing from it. A cloud entry arriving with deleted set is
		// skipped, so it counts as missing.
		Collection<Database> eraseToDeleteOldDbs = new ArrayList<>(odbs.values());
		Collection<Database> tempAdminCloudsToMigrate = new ArrayList<>();
		for (Database ndb : ndbs) {
			if (ndb.local || !ndb.deleted) {
				String name = ndb.name;
                Database odb = odbs.get(name);
				Database db = new Database();
				db.name = ndb.name;
				db.label = ndb.label;
				db.admin = ndb.admin;
				db.cloudSeed = ndb.cloudSeed;
				db.cloudSize = ndb.cloudSize;
				db.cloudSizeCustom = ndb.cloudSizeCustom;
				db.pricePerUser = ndb.pricePerUser;
				db.cloudQuotaTables = ndb.cloudQuotaTables;
				db.cloudQuotaMbytes = ndb.cloudQuotaMbytes;
				db.cloudQuotaUsers = ndb.cloudQuotaUsers;
				db.cloudScadenzaTID = ndb.cloudScadenzaTID;
				db.local = ndb.local;
				// With keepUserLastUpdateTime true an existing timestamp wins over the incoming
				// one; a name new to the registry always takes the incoming value.
				db.lastUsedTime = keepUserLastUpdateTime && odb != null ? odb.lastUsedTime : ndb.lastUsedTime;
				odbs.put(name, db);
				// Keep this:
				eraseToDeleteOldDbs.remove(odb);
			}
		}
		
		boolean currentDatabaseToErase = false;
		if (removeMissing) {
			for (Database odb : eraseToDeleteOldDbs) {
				// Only cloud entries are removed here, so a local database missing from the list
				// stays registered.
				if (!odb.local) {
					// Admin cloud databases stay in the saved map and are queued for migration
					// rather than deleted.
					if (removedPropagateAdminCloudMoveToLocal && odb.admin) {
						// Migrate to local after saving, instead of deleting
						if (!isDatabaseFlaggedAsRemoved(c, odb.name)) {
							tempAdminCloudsToMigrate.add(odb);
						}
						continue;
					}
					String name = odb.name;
					// Clearing the selection waits until after the save, so setCurrentDatabase
					// runs against the persisted registry.
					if (name.equals(currentDatabase)) {
						currentDatabaseToErase = true;
					}
					odbs.remove(name);
					try {
						// A failed file deletion is only printed; the entry is still dropped from
						// the registry.
						odb.delete(c);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		String newDbsConfig = new Gson().toJson(odbs);
		getSharedPreferences(c)
				.edit()
				.putString(SP_KEY_DBS, newDbsConfig)
				.apply();
		
		if (currentDatabaseToErase) {
			setCurrentDatabase(c, (Database) null);
		}
		
		// This flag only gates the event; removals and the save happen regardless.
		if (removedPropagate) {
			EventBus.getDefault().post(new DatabasesUpdated());
		}
		
		// Cloud to local migration of admin databases:
		for (Database db : tempAdminCloudsToMigrate) {
			if (db.name.equals(currentDatabase)) {
				Toast.makeText(c, R.string.CLOUD_TO_LOCAL_CONVERTING, Toast.LENGTH_SHORT).show();
			}
			new SynconeMigrateCloudToLocal(c, db).start();
		}
	}
	
	public static void removeDatabase(Context c, String databaseName) {
		// Unlike updateDatabases this removes any entry, local or cloud, clearing the selection
		// first if it is current; an unknown or flagged name does nothing.
		Map<String, Database> dbs = getDatabases(c);
		Database db = dbs.get(databaseName);
		if (db != null) {
			Database currentlySelectedDatabase = getCurrentDatabase(c);
			if (currentlySelectedDatabase != null && currentlySelectedDatabase.name.equals(databaseName)) {
				setCurrentDatabase(c, (Database) null);
			}
			try {
				db.delete(c);
			} catch (IOException e) {
				e.printStackTrace();
			}
			dbs.remove(databaseName);
			String newDbsConfig = new Gson().toJson(dbs);
			getSharedPreferences(c)
					.edit()
					.putString(SP_KEY_DBS, newDbsConfig)
					.apply();
			EventBus.getDefault().post(new DatabasesUpdated());
		}
	}
	
	/**
	 * Read-modify-write of the JSON name list, saved only when the name is not already there;
	 * flagged names disappear from every getter.
	 */
	public static void flagDatabaseAsRemoved(Context c, String databaseName) {
        SharedPreferences sp = getSharedPreferences(c);
        String json_dbFlag = sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]");
		Type type_dbFlag = new TypeToken<List<String>>() {}.getType();
        List<String> listDbFlag = new Gson().fromJson(json_dbFlag, type_dbFlag);
        if (listDbFlag != null) {
            if (!listDbFlag.contains(databaseName)) {
                listDbFlag.add(databaseName);
                sp.edit().putString(SP_KEY_DBS_REMOVED_FLAG, new Gson().toJson(listDbFlag)).apply();
            }
        }
	}
	
	/**
	 * Inverse of flagDatabaseAsRemoved: the list is rewritten only when the name was present.
	 */
	public static void flagDatabaseAsNotRemoved(Context c, String databaseName) {
        SharedPreferences sp = getSharedPreferences(c);
        String json_dbFlag = sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]");
		Type type_dbFlag = new TypeToken<List<String>>() {}.getType();
        List<String> listDbFlag = new Gson().fromJson(json_dbFlag, type_dbFlag);
        if (listDbFlag != null) {
            if (listDbFlag.contains(databaseName)) {
                listDbFlag.remove(databaseName);
                sp.edit().putString(SP_KEY_DBS_REMOVED_FLAG, new Gson().toJson(listDbFlag)).apply();
            }
        }
	}
	
	public static boolean isDatabaseFlaggedAsRemoved(Context c, String databaseName) {
        SharedPreferences sp = getSharedPreferences(c);
        String json_dbFlag = sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]");
		Type type_dbFlag = new TypeToken<List<String>>() {}.getType();
        List<String> listDbFlag = new Gson().fromJson(json_dbFlag, type_dbFlag);
        return listDbFlag != null && listDbFlag.contains(databaseName);
	}
	
	public static void clearFlaggedAsRemovedDatabases(Context c) {
		// Removing the key makes later reads fall back to an empty list, which unhides every
		// flagged name.
		getSharedPreferences(c).edit().remove(SP_KEY_DBS_REMOVED_FLAG).apply();
	}
	
	public static Database getLastUsedDatabase(Context c) {
		// Only seed-filtered databases are scanned and zero means never used, so null comes back
		// when none has a positive timestamp; on equal timestamps the first one found wins.
		Database temp = null;
        Map<String, Database> visibleDatabases = getDatabasesWithSeedFilter(c);
        for (Database db : visibleDatabases.values()) {
			if (db.lastUsedTime > 0 && (temp == null || db.lastUsedTime > temp.lastUsedTime)) {
				temp = db;
			}
		}
		return temp;
	}

	public static class CurrentDatabaseChanged {
	}

	public static class DatabasesUpdated {
		/**
		 * False unless the one-argument constructor sets it.
		 */
		public boolean notifyExpiredDatabases = false;
		public DatabasesUpdated() {}
		public DatabasesUpdated(boolean notifyExpiredDatabases) {
			this.notifyExpiredDatabases = notifyExpiredDatabases;
		}
	}

}
