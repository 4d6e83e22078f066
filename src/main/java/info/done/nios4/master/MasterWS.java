/*
 * Wraps a JSON web request to the configured master URL and registers itself as its own event
 * listener, so each request can show a progress overlay while it runs and an alert dialog when it
 * fails. getURL adds action, system, lang and the logged-in user's token as query parameters
 * unless the caller already set them, and request then sends optional body text. Error codes map
 * to string resources, falling back to a generic message. Listeners added through
 * addErrorMessageDismissListener run once the alert is dismissed.
 */
package info.done.nios4.master;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.sellavo.utils.ProgressOverlay;
import com.sellavo.utils.Request;

import info.done.nios4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class MasterWS extends Request.JSON implements Request.IEventListener<JSONObject> {
	
	private static final boolean ENABLE_DEFAULT_LOGOUT_KICK = false;
	
	private final Context c;
	private ProgressDialog progress;
	/**
	 * Fixed per instance; the one-argument constructor turns all three on.
	 */
	private final boolean defaultProgressOverlay, defaultErrorAlert, defaultLogoutKick;
	private Map<String, Integer> errorCodesToStringResource = new HashMap<>();
	private List<ErrorMessageDismissListener> errorMessageDismissListeners = new ArrayList<>();
	
	public interface ErrorMessageDismissListener {
		void onErrorMessageDismiss(String errorCode, String errorMessage);
	}
	
	public MasterWS(Context c) {
		this(c, true, true, true);
	}
	
	public MasterWS(final Context c, boolean progressOverlay, boolean errorAlert, boolean logoutKick) {
		super();
		this.c = c;
		defaultProgressOverlay = progressOverlay;
		defaultErrorAlert = errorAlert;
		defaultLogoutKick = logoutKick;
		
		// Codes not listed here show GENERIC_ERROR_MSG in the alert.
		errorCodesToStringResource.put("connection_error", R.string.ERR_UNABLE_TO_CONNECT);
		errorCodesToStringResource.put("validation", R.string.FIELD_VALIDATION_ERROR);
		errorCodesToStringResource.put("not_logged", R.string.INVALID_CREDENTIALS);
		errorCodesToStringResource.put("not_logged_unconfirmed", R.string.not_logged_unconfirmed);
		errorCodesToStringResource.put("unauthorized", R.string.unauthorized);
		errorCodesToStringResource.put("unknown_error", R.string.unknown_error);
		errorCodesToStringResource.put("already_used", R.string.already_used);
		errorCodesToStringResource.put("user_duplicate", R.string.user_duplicate);
		
		// Registering itself makes the callbacks below run for every request sent through this
		// instance, before or alongside any listener added later.
		addEventListener(this);
	}
	
	@Override
	public MasterWS addEventListener(Request.IEventListener<JSONObject> listener) {
		super.addEventListener(listener);
		return this;
	}
	
	public MasterWS addErrorMessageDismissListener(ErrorMessageDismissListener listener) {
		errorMessageDismissListeners.add(listener);
		return this;
	}
	
	/**
	 * A caller's map is modified in place, and entries with null values are skipped. Example:
	 * request("stat", null) while logged out builds action=stat plus system and lang, with no
	 * token, in the map's iteration order.
	 */
	public Uri.Builder getURL(String action, Map<String, String> p) {
		Uri.Builder r = Uri.parse(c.getString(R.string.config_master_url)).buildUpon();
		if (p == null) {
			p = new HashMap<>();
		}
		if (!p.containsKey("action")) {
			p.put("action", action);
		}
		if (!p.containsKey("system")) {
			p.put("system", c.getString(R.string.config_system));
		}
		if (!p.containsKey("lang")) {
			p.put("lang", c.getString(R.string.LANG));
		}
		if (!p.containsKey("token")) {
			User user = UserLoginManager.getUser(c);
			if (user != null) {
				p.put("token", user.token);
			}
		}
		for (String key : p.keySet()) {
			if (p.get(key) != null) {
				r.appendQueryParameter(key, p.get(key));
			}
		}
		return r;
	}
	
	public void request(String action) {
		request(action, null);
	}
	
	public void request(String action, Map<String, String> p) {
		request(action, p, (String) null);
	}
	
	public void request(String action, Map<String, String> p, String postData) {
		setRequestBody(postData);
		send(getURL(action, p).toString());
	}
	
	/**
	 * json must be non-null; it is sent as its string form.
	 */
	public void request(String action, Map<String, String> p, final JSONObject json) {
		request(action, p, json.toString());
	}

	@Override
	public void onRequest(String uuid) {
		if (defaultProgressOverlay) {
			// A second request started before the first completes replaces this reference.
			progress = ProgressOverlay.show(c);
		}
	}

	@Override
	public void onSuccess(String uuid, JSONObject response) {
		
	}
	
	@Override
	public void onError(String uuid, final String errCode, final String errMessage) {
		Timber.e("Request error: " + errMessage + " (" + errCode + ")");
		// Logout kick on "not_logged" is disabled (ENABLE_DEFAULT_LOGOUT_KICK)
		errCode.equals("not_logged");
		// The message comes from the mapped resource, not from errMessage, which only reaches the
		// log and the dismiss listeners.
		if (defaultErrorAlert) {
			AlertDialog.Builder alert = new AlertDialog.Builder(c);
			alert.setCancelable(true);
			alert.setMessage(ObjectUtils.defaultIfNull(
					errorCodesToStringResource.get(errCode),
					R.string.GENERIC_ERROR_MSG));
			alert.setPositiveButton(R.string.DISMISS, null);
			// Dismiss listeners run from the dismiss callback, which covers both the DISMISS button
			// and cancelling.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onErrorMessageDismiss(errCode, errMessage);
				}
			});
			// Showing can fail with BadTokenException when the Context's window is gone; it is
			// logged instead of crashing the request.
			try {
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				Timber.e(e);
			}
		}
	}
	
	@Override
	public void onCancel(String uuid) {
		
	}
	
	@Override
	public void onComplete(String uuid) {
		// Dismiss errors from a detached window are ignored, and the reference is cleared so a
		// later request starts fresh.
		if (defaultProgressOverlay && progress != null) {
			if (progress.isShowing()) {
				try {
					progress.dismiss();
				} catch (IllegalArgumentException ignored) {
				}
			}
			progress = null;
		}
	}
	
	/**
	 * Runs from the dialog's dismiss callback, calling listeners in the order they were added.
	 */
	protected void onErrorMessageDismiss(String errorCode, String errorMessage) {
		for (ErrorMessageDismissListener listener : errorMessageDismissListeners) {
			listener.onErrorMessageDismiss(errorCode, errorMessage);
		}
	}
	
}
