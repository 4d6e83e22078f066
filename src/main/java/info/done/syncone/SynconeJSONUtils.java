package info.done.syncone;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static conversions between org.json objects and Android ContentValues.
 */
public final class SynconeJSONUtils
{
	public static JSONArray toJSONArray(List<ContentValues> values)
	{
		JSONArray result = new JSONArray();
		for (ContentValues cv : values) {
			result.put(toJSONObject(cv));
		}
		return result;
	}

	public static JSONObject toJSONObject(ContentValues values)
	{
		JSONObject result = new JSONObject();
		// put rejects NaN and infinite doubles. That exception ends the copy, and the entries
		// copied so far are returned.
		try {
			for (Map.Entry<String, Object> row : values.valueSet()) {
				result.put(row.getKey(), row.getValue());
			}
		} catch (JSONException ignored) {}
		return result;
	}

	/**
	 * Converts a JSON object to a ContentValues object.
	 * @param obj the JSON object to be converted
	 * @param fieldNames only selected fields are to be converted
	 * @param escapeKeys if true, keys will be surrounded with backticks
	 * @return an Android ContentValues object
	 */
	public static ContentValues toContentValues(JSONObject obj, Set<String> fieldNames, boolean escapeKeys)
	{
		ContentValues contentValues = new ContentValues();

		for (Iterator<String> i = obj.keys(); i.hasNext();) {
			String key = i.next();
			// A null fieldNames keeps every key. The filter uses the key before escaping.
			if (fieldNames != null && !fieldNames.contains(key)) {
				continue;
			}

			Object currentValue;
			currentValue = obj.opt(key);
			if (escapeKeys) {
				key = "`"+key+"`";
			}

			// opt returns null only for a missing key. An explicit JSON null is JSONObject.NULL
			// and is stored below as the text "null".
			if (currentValue == null) {
				contentValues.put(key, "");
			} else if (currentValue instanceof Boolean) {
				// Booleans are stored as 1 or 0.
				contentValues.put(key, (long) ((Boolean) currentValue ? 1 : 0));
			} else if (currentValue instanceof Integer) {
				contentValues.put(key, (Integer) currentValue);
			} else if (currentValue instanceof Long) {
				contentValues.put(key, (Long) currentValue);
			} else if (currentValue instanceof Double) {
				contentValues.put(key, (Double) currentValue);
			} else if (currentValue instanceof Float) {
				contentValues.put(key, (Float) currentValue);
			} else {
				// Nested objects and arrays are stored as their JSON text.
				contentValues.put(key, currentValue.toString());
			}
		}

		return contentValues;
	}

	public static ContentValues toContentValues(JSONObject obj, String[] fieldNames)
	{
		return toContentValues(obj, fieldNames != null ? new HashSet<>(Arrays.asList(fieldNames)) : null, false);
	}

	/**
	 * Returns whether the value associated to the given key is a true boolean value or a number
	 * greater than zero.
	 * @param object JSON object
	 * @param key param name
	 * @param defaultIfBlank value to be returned if the param is null or not truthy
	 * @return value associated to the given key is a true boolean value or a number greater than
	 * zero, or defaultIfBlank
	 */
	public static boolean optTruthy(JSONObject object, String key, boolean defaultIfBlank)
	{
		// isNull is true for a missing key or a JSON null.
		if (object.isNull(key)) {
			return defaultIfBlank;
		} else if (object.optBoolean(key)) {
			return true;
		} else if (object.optLong(key) > 0) {
			return true;
		} else if (object.optDouble(key) > 0) {
			return true;
		} else {
			// A present but false, zero or negative value still returns defaultIfBlank, so with
			// true the result is true.
			return defaultIfBlank;
		}
	}

	public static boolean optTruthy(JSONObject object, String key)
	{
		return optTruthy(object, key, false);
	}

	/**
	 * Shallow merge in which later objects override earlier keys, for example {a:1,b:2} and {b:3}
	 * give {a:1,b:3}.
	 */
	public static JSONObject mergeJSONObject(JSONObject... jsonObjects) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		for(JSONObject obj : jsonObjects) {
			Iterator it = obj.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				jsonObject.put(key,obj.get(key));
			}
		}
		return jsonObject;
	}
}
