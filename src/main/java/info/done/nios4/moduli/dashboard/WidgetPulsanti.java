/*
 * Shows a button-list widget by turning each entry of the widget's BUTTONS array into a
 * button-type SynconeCampo. The buttons are gathered in a Pannello and displayed through
 * PannelloAdapter in a RecyclerView. Each field carries its ACTIONS array in its parameters. When
 * a button is selected, the listener reads that array back and passes it, with the activity,
 * syncone and scriptsImplementation, to AzioniPulsanteUtils. In detail mode the list takes its
 * content height and does not scroll on its own; otherwise it fills the frame and scrolls.
 */
package info.done.nios4.moduli.dashboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.Pannello;
import info.done.nios4.editing.dettaglio.PannelloAdapter;
import info.done.nios4.script.AzioniPulsanteUtils;
import info.done.nios4.script.ScriptLibrary;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetPulsanti {

    public static void fill(final Activity activity, final Syncone syncone, JSONObject widget, FrameLayout frame, boolean isDetail, final ScriptLibrary.Program.Implementation scriptsImplementation) {
        // Inflate della list
        Context ctx = frame.getContext();
        View listContainer = LayoutInflater.from(ctx).inflate(R.layout.item_dashboard_widget_pulsanti, frame, false);

        // Costruisci il pannello di pulsanti
        Pannello pulsanti = new Pannello();

        JSONArray buttons = widget.optJSONArray("BUTTONS");
        if(buttons != null) {
            for(int i = 0; i < buttons.length(); ++i) {
                JSONObject button = buttons.optJSONObject(i);
                if(button != null) {
                    try {
                        // IMAGE defaults to 0 and ACTIONS to an empty array, so each button built
                        // here has an array under ACTIONS for the selection listener.
                        JSONObject parametri = new JSONObject();
                        JSONArray actions = button.optJSONArray("ACTIONS");
                        parametri.put("IMAGE", button.optInt("IMAGE", 0));
                        parametri.put("ACTIONS", actions != null ? actions : new JSONArray());

                        //  Stile
                        JSONObject stile = new JSONObject("{\"L\": 4, \"TF\": 0, \"CDT\": -16777216, \"CDS\": -1, \"CCT\": -16777216, \"CCS\": -1, \"CTE\": -12490271, \"CBO\": -4144960}");
                        stile.put("CDS", button.optInt("CDS", stile.optInt("CDS")));
                        stile.put("CDT", button.optInt("CDT", stile.optInt("CDT")));
                        stile.put("L", button.optInt("L", stile.optInt("L")));

                        // Genera il campo Syncone
                        SynconeCampo campo = new SynconeCampo("button" + i, SynconeCampo.TIPO_PULSANTE, null, null, null);
                        campo.setEtichetta(button.optString("LABEL", ""));
                        campo.setPermessiVisualizzazione(Integer.MAX_VALUE);
                        campo.setPermessiEditazione(Integer.MAX_VALUE);
                        campo.setJsonParametri(parametri);
                        campo.setJsonStile(stile);

                        // Aggiungi il campo al pannello dei pulsanti
                        pulsanti.rows.add(campo);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        // Prepara la lista per la visualizzazione
        RecyclerView list = listContainer.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(ctx));

        // Adapter
        PannelloAdapter adapter = new PannelloAdapter(pulsanti, 8, SynconeCampoView.CampoViewHost.DYNAMIC,
                new SynconeCampoView.Listener() {
                    @Override
                    public void hasBeenSelected(SynconeCampoView campoView) {
                        SynconeCampo campo = campoView.getCampo();
                        // Only a view that has a field runs actions; the actions come from that
                        // field's own parameters, so each button runs the list it was built with.
                        if (campo != null) {
                            JSONObject parametri = campo.getJsonParametriOrEmpty();
                            JSONArray actions = parametri.optJSONArray("ACTIONS");
                            AzioniPulsanteUtils.executeAzioniPulsante(ctx, activity, syncone, actions, scriptsImplementation);
                        }
                    }
                });
        list.setAdapter(adapter);

        // Stile per la list view
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        // In detail mode the list wraps its content and turns off scrollbars, nested scrolling and
        // overscroll; otherwise it fills its parent and scrolls by itself.
        lp.height = !isDetail ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        list.setLayoutParams(lp);
        list.setVerticalScrollBarEnabled(!isDetail);
        list.setNestedScrollingEnabled(!isDetail);
        list.setOverScrollMode(!isDetail ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);

        // Aggiungi la view
        FrameLayout.LayoutParams iv_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, !isDetail ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        frame.addView(listContainer, iv_params);
    }
}
