/*
 * Converts between record fields, dates and JSON on one side and Lua values on the other, for the
 * script libraries. getFieldValue and setFieldValue map a field by its type code: TID fields as
 * Unix seconds, real numbers as doubles, other numbers as integers, and everything else as
 * strings. setFieldValue applies the change on the UI thread and yields the script until it is
 * done, while showMessage queues a toast without waiting. getLuaValueFromJson and
 * getJsonFromLuaValue turn JSON arrays and objects into Lua tables and back, recursively.
 */
package info.done.nios4.script;

import android.content.Context;
import android.widget.Toast;

import com.sellavo.utils.ToastQueue;

import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaNumber;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

final class ScriptLibraryUtils {

	public static LuaValue getFieldValue(final SynconeCampo field) {
		if(field != null) {
			int tipoCampo = field.getTipoCampo();
			// The checks run in order, so a type code that matches more than one predicate takes
			// the earliest branch.
			if(SynconeCampo.isTID(tipoCampo)) {
				return LuaNumber.valueOf(ScriptLibraryUtils.getTimestampFromDate(SynconeUtils.getDateFromTid(SynconeCampo.objToLong(field.getObj()))));
			} else if(SynconeCampo.isRealNumber(tipoCampo)) {
				return LuaNumber.valueOf(SynconeCampo.objToDouble(field.getObj()));
			} else if(SynconeCampo.isNumber(tipoCampo)) {
				return LuaInteger.valueOf(SynconeCampo.objToLong(field.getObj()));
			} else {
				return LuaString.valueOf(field.getObj().toString());
			}
		}

		// A null field reads as the empty string, not nil.
		return LuaString.valueOf("");
	}

	public static LuaValue setFieldValue(final SynconeCampo field, final LuaValue value, final Script script) {

		script.runOnUiThread(new Runnable() {
			public void run() {
				if(field != null) {
					field.getUserInfo().put("script_skip", true);

					int tipoCampo = field.getTipoCampo();
					if(SynconeCampo.isTID(tipoCampo)) {
						// Scripts pass seconds and Date expects milliseconds, so 1700000000
						// becomes 1700000000000 ms before it is turned into a TID.
						Date date = new Date(value.tolong() * 1000);
						field.setObj(SynconeUtils.getTidFromDate(date));
					} else if(SynconeCampo.isRealNumber(tipoCampo)) {
						field.setObj(value.todouble());
					} else if(SynconeCampo.isNumber(tipoCampo)) {
						field.setObj(value.tolong());
					} else {
						field.setObj(value.tojstring());
					}
				}

				// resume() runs even when the field is null, so the script never stays suspended
				// in the yield below.
				script.resume();
			}
		});
		script.yield();
		return LuaValue.NIL;
	}

	public static Date getDateFromTimestampOrTID(final long timestampOrTID) {
		// is the passed value a TID and not a timestamp?
		try {
			// Values above 10^13 are taken as TIDs, since 10^13 seconds lies hundreds of millennia
			// ahead; a value such as 1700000000 is read as seconds.
			if(timestampOrTID > 10000000000000L) {
				return SynconeUtils.getDateFromTid(timestampOrTID); // yes, will parse a TID
			} else {
				// parse a Unix timestamp (seconds since epoch)
				return new Date(timestampOrTID * 1000);
			}
		} catch(Exception e) {
			// Any conversion failure yields the current time instead of an exception.
			return new Date();
		}
	}

	/**
	 * Integer division drops the milliseconds, so 1700000000999 ms gives 1700000000.
	 */
	public static long getTimestampFromDate(final Date date) {
		// return a timestamp (seconds since epoch)
		return date.getTime() / 1000;
	}


	public static LuaValue showMessage(final WeakReference<Context> contextRef, final Script script, final LuaValue message) {
		script.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Context context = contextRef.get();
				if(context != null) {
					// The script continues before the toast appears, and the message is dropped if
					// the context has been collected.
					ToastQueue.enqueue(context, message.tojstring(), Toast.LENGTH_LONG);
				}
			}
		});
		return LuaValue.NIL;
	}

	public static LuaValue getLuaValueFromJson(final Object obj) {
		if(obj instanceof JSONArray) {
			LuaTable lua_table = new LuaTable();
			JSONArray array = (JSONArray)obj;

			for(int i = 0; i < array.length(); i++) {
				// An element whose read throws is skipped, which leaves a gap at that key.
				try {
					Object val = array.get(i);
					LuaValue val_lua = getLuaValueFromJson(val);
					// Lua lists are 1-based, so JSON index 0 is stored at key 1.
					lua_table.set(i + 1, val_lua);
				} catch(JSONException e) { }
			}
			return lua_table;

		} else if(obj instanceof JSONObject) {
			LuaTable lua_table = new LuaTable();
			JSONObject object = (JSONObject)obj;

			Iterator<String> iter = object.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				Object val = object.opt(key);
				LuaValue val_lua = getLuaValueFromJson(val);
				lua_table.set(key, val_lua);
			}
			return lua_table;

		} else if(obj instanceof Boolean) {
			return LuaValue.valueOf((Boolean)obj);
		} else if(obj instanceof Number) {
			Number number = (Number)obj;
			// Every number goes through doubleValue, so longs beyond 2^53 lose precision.
			return LuaValue.valueOf(number.doubleValue());
		} else if(obj instanceof String) {
			String str = (String)obj;
			return LuaValue.valueOf(str);
		} else {
			// JSONObject.NULL and other types map to nil, and setting a table key to nil leaves
			// that key absent.
			return LuaValue.NIL;
		}
	}


	public static Object getJsonFromLuaValue(final LuaValue value) {

		if(value.istable()) {
			// A table with a value at index 1 is treated as a list, and all other keys are
			// ignored; for example, {10, 20, x=1} becomes [10,20].
			if(!value.get(1).isnil()) { // check if the table is a list
				// it's an array
				int idx = 1;
				JSONArray array = new JSONArray();
				while(true) {
					// get element
					LuaValue item = value.get(idx);
					// The loop stops at the first nil, so {1, nil, 3} gives [1].
					if(item.isnil()) break;

					// insert value
					array.put(getJsonFromLuaValue(item));
					idx++;
				}
				return array;


			} else {
				// it's an object
				JSONObject object = new JSONObject();
				LuaValue k = LuaValue.NIL;
				while(true) {
					// next() starting from nil walks every key and returns a nil key once all have
					// been visited.
					Varargs n = value.next(k);
					k = n.arg1();
					if(k.isnil()) break;

					LuaValue v = n.arg(2);

					try {
						// Keys are converted with tojstring, so the numeric key 5 becomes "5".
						object.put(k.tojstring(), getJsonFromLuaValue(v));
					} catch(JSONException e) { }
				}
				return object;
			}

		} else if(value.isboolean()) {
			return value.toboolean();
		} else if(value instanceof LuaNumber) {
			// The narrowest type is tried first: int, then long, and double otherwise.
			if(value.isint()) {
				return value.toint();
			} else if(value.islong()) {
				return value.tolong();
			} else {
				return value.todouble();
			}
		} else if(value.isstring()) {
			return value.tojstring();
		} else {
			// Nil, functions and other non-data values become Java null.
			return null;
		}
	}// getJsonFromLuaValue
}
