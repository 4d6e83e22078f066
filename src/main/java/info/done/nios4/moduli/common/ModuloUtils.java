/*
 * Builds a form's SQL filter from the FSQLV entry in its JSON param column.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModuloUtils {

	/**
	 * Parenthesizes FSQLV so it combines safely with other conditions; returns "1", a condition
	 * true for every row, when formInfo is null, param isn't valid JSON, or FSQLV is blank.
	 */
	public static String getModuloFiltroSQL(ContentValues formInfo) {
		if (formInfo != null) {
			try {
				JSONObject params = new JSONObject(formInfo.getAsString("param"));
				if (StringUtils.isNotBlank(params.optString("FSQLV"))) {
					return "("+params.optString("FSQLV")+")";
				}
			} catch (JSONException e) {/* ignored */}
		}
		return "1";
	}
}
