/*
 * Builds a settings screen with an auto-sync checkbox and a currency picker. The checkbox mirrors
 * SynconeAutoSync and writes every toggle straight back to it. Tapping the currency control reads
 * a bundled JSON resource into a sorted list and shows its labels in a dialog. The chosen codes
 * are then written into the param JSON of every currency-type field of the current Syncone
 * database. View references are bound in onCreateView and released in onDestroyView, so they are
 * valid only in between.
 */
package info.done.nios4.settaggi;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAutoSync;
import info.done.syncone.SynconeCampo;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SettaggiEditorFragment extends Fragment {
	
	/**
	 * Set by the binding class during onCreateView and cleared to null on unbind.
	 */
	@BindView(R.id.auto_sync)
	CheckBox autoSync;
	
	/**
	 * Handle returned by ButterKnife.bind; onDestroyView uses it to release the bound views and
	 * the click listener.
	 */
	private Unbinder unbinder;
	
	public static SettaggiEditorFragment newInstance() {
		return new SettaggiEditorFragment();
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settaggi_editor, container, false);
		unbinder = ButterKnife.bind(this, view);
		
		// The checked state is set before the listener is attached, so the initial load does not
		// write the setting back.
		autoSync.setChecked(SynconeAutoSync.isEnabled(getContext()));
		autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SynconeAutoSync.setEnabled(getContext(), isChecked);
			}
		});
		
		return view;
	}
	
	@OnClick(R.id.currency_set)
	void currencySet() {
		// Loaded anew on every tap; an empty list, as when the resource cannot be read, gives a
		// dialog with no items.
		final List<JSONObject> currencies = loadCurrencies();
		
		// labels[i] comes from currencies[i], so the dialog's 'which' index maps straight back to
		// the matching JSON object.
		String[] labels = new String[currencies.size()];
		for(int i = 0; i < currencies.size(); ++i) {
			labels[i] = currencies.get(i).optString("label");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setCancelable(true);
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONObject currency =currencies.get(which);
				
				// Passes the CUR and CULT values to the private overload; optString gives an empty
				// string if a key is absent.
				currencySet(currency.optString("CUR"), currency.optString("CULT"));
			}
		});
		builder.setNegativeButton(R.string.CANCEL, null);
		builder.show();
	}
	
	/**
	 * Writes CULT into CU1 and CUR into CU2 of each currency field's param JSON, then saves all
	 * fields in one updateFields call. With no current Syncone nothing is written and no toast
	 * appears.
	 */
	private void currencySet(String cur, String cult) {
		Context ctx = getContext();
		Syncone sync = DatabaseManager.getCurrentSyncone(ctx);
		
		if(sync != null) {
			// fieldtype 5: campi valuta
			List<ContentValues> fields = sync.modelForTable("so_fields", null, null, "fieldtype = ?", new String[]{String.valueOf(SynconeCampo.TIPO_VALUTA)});
			for(ContentValues field: fields) {
				// A param that is not valid JSON leaves that field's ContentValues unchanged, but
				// the field is still passed to updateFields.
				try {
					JSONObject fieldParam = new JSONObject(field.getAsString("param"));
					fieldParam.put("CU1", cult);
					fieldParam.put("CU2", cur);
					field.put("param", fieldParam.toString());
				} catch(JSONException ex) {
					// ignoro
				}
			}
			sync.updateFields(fields);
			
			// The confirmation toast is queued only after updateFields returns.
			ToastQueue.enqueue(ctx, R.string.DONE, Toast.LENGTH_LONG);
		} 
	}
	
	/**
	 * Reads the raw currencies resource as one UTF-8 JSON object whose values are currency objects
	 * keyed by name. It returns those objects with a label added, sorted case-insensitively by
	 * label. Any exception is logged and the list built so far is returned.
	 */
	private List<JSONObject> loadCurrencies() {
		List<JSONObject> out = new ArrayList<>();
		
		try(InputStream is = getResources().openRawResource(R.raw.currencies)) {
			String listString = IOUtils.toString(is, Charset.forName("UTF-8"));
			
			JSONObject list = new JSONObject(listString);
			
			Iterator<String> iter = list.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				
				JSONObject currency = list.getJSONObject(key);
				// Entries whose CUR is ETB are left out of the list.
				if(!StringUtils.equals(currency.optString("CUR"), "ETB")) {
					// For example key 'euro' with CUR 'EUR' gets the label 'Euro - EUR';
					// capitalize upper-cases only the first character.
					currency.put("label", StringUtils.capitalize(key) + " - " + currency.optString("CUR"));
					out.add(currency);
				}
			}
			
			Collections.sort(out, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject o1, JSONObject o2) {
					return StringUtils.compareIgnoreCase(o1.optString("label"), o2.optString("label"));
				}
			});
		} catch(Exception ex) {
			Timber.e(ex);
		}
		
		return out;
	}
	
	@Override
	public void onDestroyView() {
		// Unbinding clears autoSync and removes the click listener, so the fragment holds no view
		// references once its view is gone.
		unbinder.unbind();
		super.onDestroyView();
	}
}
