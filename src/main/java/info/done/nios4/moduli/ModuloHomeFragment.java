/*
 * Builds a home screen from the current database's Syncone settings. load reads the settings
 * object and its BOXW list, then fills a presentation panel and a grid of tip tiles.
 * loadPresentation and loadTips inflate layouts into the two ButterKnife-bound wrappers, and clear
 * empties both first so each load starts fresh. Tapping a tile passes its JSON to tipClick, which
 * switches on the integer A to open settings, a new form, a URL, database creation or a purchase
 * page. load and clear need the bindings, so they only work between onCreateView and
 * onDestroyView.
 */
package info.done.nios4.moduli;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sellavo.utils.ToastQueue;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.settaggi.SettaggiActivity;
import info.done.nios4.utils.ui.DrawablesPresets;
import info.done.nios4.welcome.CreateDatabaseTransparentActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuloHomeFragment extends ModuloFragment {

    @BindView(R.id.presentation_wrapper)
    ViewGroup presentationWrapper;
    @BindView(R.id.tips_wrapper)
    LinearLayout tipsWrapper;

    private Unbinder unbinder;

    public static ModuloHomeFragment newInstance() {
        return new ModuloHomeFragment();
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modulo_home, container, false /* attachToRoot */);
        // The returned Unbinder is kept so onDestroyView can release the two bound wrappers.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void load() {
        // Clearing first keeps repeated loads, such as after a settings sync, from stacking
        // duplicate panels and tiles.
        clear();

        // With no current Syncone, the settings stay an empty object and the list stays empty, so
        // both sections end up hidden.
        Syncone so = DatabaseManager.getCurrentSyncone(getContext());
        JSONObject so_settings = new JSONObject();
        JSONArray boxes = new JSONArray();
        if (so != null) {
            // The database is closed afterwards only when this openDatabase call returned true.
            boolean opened = so.openDatabase();
            so_settings = so.getSynconeSettings();

            // BOXW may hold a JSON array directly or a string containing one; a string that fails
            // to parse leaves the list empty and hides the tips.
            Object boxOpt = so_settings.opt("BOXW");
            if (boxOpt instanceof JSONArray) {
                boxes = (JSONArray)boxOpt;
            }
            else if (boxOpt instanceof String) {
                try {
                    boxes = new JSONArray((String)boxOpt);
                } catch (JSONException e) {
                    // Ignore
                }
            }

            if (opened) {
                so.closeDatabase();
            }
        }

        // Any one of the three keys is enough to show the panel, even with a blank value;
        // loadPresentation then hides each blank part on its own.
        if (so_settings.has("TWE") || so_settings.has("DWE") || so_settings.has("TBWE")) {
            presentationWrapper.setVisibility(View.VISIBLE);
            loadPresentation(so_settings);
        }
        else {
            presentationWrapper.setVisibility(View.GONE);
        }

        if (boxes.length() > 0) {
            tipsWrapper.setVisibility(View.VISIBLE);
            loadTips(boxes);
        }
        else {
            tipsWrapper.setVisibility(View.GONE);
        }
    }


    private void loadPresentation(final @NonNull JSONObject settings) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns presentationWrapper itself, so the lookups and
        // alpha changes below act on the whole wrapper.
        final View presentation = inflater.inflate(R.layout.include_modulo_home_presentation, presentationWrapper, true);

        presentation.findViewById(R.id.background).setBackgroundColor(settings.optInt("CSWE", Color.WHITE));

        // IMWE defaults to 0, and only a positive resource id counts as an image; any other result
        // hides the image view.
        int imageWEResource = DrawablesPresets.getHomeArtResource(requireContext(), settings.optInt("IMWE", 0));
        if (imageWEResource > 0) {
            // Both Picasso callbacks restore full alpha, so a failed image load still shows the
            // text and button.
            presentation.setAlpha(0.0f); // hide until loaded
            Picasso.with(requireActivity())
                   .load(imageWEResource)
                   .fit()
                   .centerInside()
                   .into((ImageView) presentation.findViewById(R.id.image), new Callback() {
                       @Override
                       public void onSuccess() {
                           presentation.setAlpha(1.0f);
                       }

                       @Override
                       public void onError() {
                           presentation.setAlpha(1.0f);
                       }
                   });
        }
        else {
            presentation.findViewById(R.id.image).setVisibility(View.GONE);
        }

        // Title and text colors default to black when TCWE or DCWE are absent.
        setTextOrHide((TextView) presentation.findViewById(R.id.title), settings.optString("TWE"), settings.optInt("TCWE", Color.BLACK));
        setTextOrHide((TextView) presentation.findViewById(R.id.text) , settings.optString("DWE"), settings.optInt("DCWE", Color.BLACK));

        String buttonText = settings.optString("TBWE");
        if (StringUtils.isNotBlank(buttonText)) {
            ((TextView)presentation.findViewById(R.id.button)).setText(buttonText);
            ((TextView)presentation.findViewById(R.id.button)).setTextColor(settings.optInt("BFCWE", Color.WHITE));
            // Without BCWE, the button background falls back to the app's primary color.
            presentation.findViewById(R.id.button_background).setBackgroundColor(settings.optInt("BCWE", ContextCompat.getColor(inflater.getContext(), R.color.primary)));

            presentation.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        // An empty or missing LBWE still builds an intent; any exception from
                        // startActivity, such as no app to handle the URI, is swallowed and the
                        // tap does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.optString("LBWE"))));
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                }
            });
        }
        else {
            presentation.findViewById(R.id.button_background).setVisibility(View.GONE);
        }
    }


    private void loadTips(@NonNull JSONArray tips) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int cellMargin = getResources().getDimensionPixelSize(R.dimen.modulo_home_tips_margin);
        // numPerRow must be positive, because the modulo below divides by it.
        int numPerRow = getResources().getInteger(R.integer.modulo_home_tips_per_row);

        LinearLayout row = null;
        for (int i=0;i<tips.length();i++) {
            // A new horizontal row starts at every multiple of numPerRow; with 2 per row and 5
            // tips, rows start at i = 0, 2 and 4.
            if (i % numPerRow == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                tipsWrapper.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            final JSONObject tip = tips.optJSONObject(i);
            // A null entry still uses up its slot, so its row holds one tile fewer and the
            // remaining tiles widen through their weights.
            if (tip == null || row == null) {
                continue;
            }

            View tile = inflater.inflate(R.layout.include_modulo_home_tip, row, false /* attachToRoot */);

            setTextOrHide((TextView) tile.findViewById(R.id.title), tip.optString("T"));
            setTextOrHide((TextView) tile.findViewById(R.id.text) , tip.optString("D"));
            ((ImageView)tile.findViewById(R.id.icon)).setImageResource(DrawablesPresets.getMenuIconResource(requireContext(), tip.optInt("I", 0), true));

            tile.findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View clickedView) {
                    tipClick(tip);
                }
            });

            // Width 0 with weight 1 splits a row evenly, so a lone tile in the last row, like i =
            // 4 above, spans the full width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            // Only tiles after the first in a row get a left margin, which leaves a gap between
            // tiles but none at the edge; every tile gets a bottom margin.
            if (i % numPerRow > 0) {
                params.setMargins(cellMargin, 0, 0, cellMargin);
            }
            else {
                params.setMargins(0, 0, 0, cellMargin);
            }
            row.addView(tile, params);
        }
    }


    private void tipClick(JSONObject tip) {
        // Both lookups run before the switch, even though only cases 2 and 7 use them.
        final Database db = DatabaseManager.getCurrentDatabaseNN(getContext());
        final Syncone so = DatabaseManager.getCurrentSynconeNN(getContext());
        // A missing or unlisted A, such as 0 or 4, falls to the default branch.
        switch (tip.optInt("A", 0)) {
            case 1: {
                // Mostra impostazioni
                startActivity(new Intent(getActivity(), SettaggiActivity.class));
                break;
            }
            case 2: {
                // Apri form
                String tablename = tip.optString("P");
                // The so_forms lookup runs even for a blank name; a new record opens only when the
                // name is non-blank and a form row exists for that table.
                ContentValues form = Syncone.getFirst(so.modelForTable("so_forms", null, null, "tablename = ?", new String[]{tablename}));
                if (StringUtils.isNotBlank(tablename) && form != null) {
                    DettaglioActivity.startActivityForNew(requireContext(), tablename, null, null);
                }
                else {
                    ToastQueue.enqueue(getContext(), R.string.GENERIC_ERROR, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 3: {
                // Apri URL
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tip.optString("P"))));
                }
                catch (Exception e) {
                    ToastQueue.enqueue(getContext(), R.string.GENERIC_ERROR, Toast.LENGTH_SHORT);
                }
                break;
            }
            case 5: {
                // Crea database
                Intent intent = new Intent(getContext(), CreateDatabaseTransparentActivity.class);
                intent.putExtra("promptLabel", true);
                startActivity(intent);
                break;
            }
            case 6: {
                // Mostra impostazioni, tab info
                Intent intent = new Intent(getActivity(), SettaggiActivity.class);
                intent.putExtra("initial_tab", SettaggiActivity.Tabs.INFO.name());
                startActivity(intent);
                break;
            }
            case 7: {
                // Apri pagina upgrade database cloud
                startActivity(new Intent(Intent.ACTION_VIEW,
                                         PurchaseUtils.buildProductRedirectUrl(requireContext(), new HashMap<String, String>(){{
                                                 // The seed falls back to the SEED setting, and the
                                                 // other values fall back to empty strings; a blank
                                                 // cloudSize gives upgrade "cloud_", while "5" gives
                                                 // "cloud_5".
                                                 put("seed", StringUtils.defaultIfBlank(db.cloudSeed, so.getSynconeSettings().optString("SEED", "")));
                                                 put("cloud", "1");
                                                 put("upgrade", "cloud_" + StringUtils.defaultIfBlank(db.cloudSize, ""));
                                                 put("db", StringUtils.defaultIfBlank(db.name, ""));
                                                 put("dblabel", StringUtils.defaultIfBlank(db.label, ""));
                                                 put("currency", PurchaseUtils.getCurrencyCode());
                                             }
                                         })));
                break;
            }
            default: {
                ToastQueue.enqueue(getContext(), "Not supported.", Toast.LENGTH_SHORT);
                break;
            }
        }
    }


    @Override public void clear() {
        presentationWrapper.removeAllViews();
        tipsWrapper.removeAllViews();
    }


    @Override
    public boolean needReloadAfterSynconeDidUpdate(SynconeEvents.DidUpdate event) {
        // Both sections come only from Syncone settings, so only a change to the so_settings table
        // triggers a reload.
        return event.didUpdateTable("so_settings");
    }


    @Override
    public void refreshScriptsAzioneProgrammaUI() {
        // Do nothing
    }


    // UTILS //

    private static void setTextOrHide(TextView tv, String t) {
        // Passing a null color keeps whatever text color the layout defines.
        setTextOrHide(tv, t, null);
    }


    private static void setTextOrHide(TextView tv, String t, Integer textColor) {
        // A blank string hides the view instead of showing empty text; it is never made visible
        // again here, which is fine because each load inflates fresh views.
        if (StringUtils.isNotBlank(t)) {
            tv.setText(t);
            if (textColor != null) {
                tv.setTextColor(textColor.intValue());
            }
        }
        else {
            tv.setVisibility(View.GONE);
        }
    }


    // LIFECYCLE ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind, both wrapper fields are null, so calling load or clear would then fail.
        unbinder.unbind();
    }
}
