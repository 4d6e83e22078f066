/*
 * Shows a module's dashboard. load picks or creates the current user's dashboard record in
 * so_dashboard, then inflates a phone list or a tablet grid layout. It fills up to nine
 * placeholder slots with widget views that createWidgetView builds from the WIDGET entries. Note
 * widgets' EditTexts are kept by slot index, so salvaNote can write changed text back into the
 * same record's JSON. Notes are saved on focus loss, on pause and in clear, which load calls
 * before rebuilding. salvaNote raises a flag that lets needReloadAfterSynconeDidUpdate skip the
 * reload its own write would otherwise cause.
 */
package info.done.nios4.moduli;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.moduli.dashboard.WidgetGraficoIndicatoreNumerico;
import info.done.nios4.moduli.dashboard.WidgetGraficoIstogramma;
import info.done.nios4.moduli.dashboard.WidgetGraficoLinea;
import info.done.nios4.moduli.dashboard.WidgetGraficoObiettivoRotondo;
import info.done.nios4.moduli.dashboard.WidgetGraficoTorta;
import info.done.nios4.moduli.dashboard.WidgetNote;
import info.done.nios4.moduli.dashboard.WidgetPulsanti;
import info.done.nios4.moduli.dashboard.WidgetTabella;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModuloDashboardFragment extends ModuloFragment implements WidgetTabella.OnItemClickListener {

  /**
   * Codes read from a widget's TYPE value. Code 0 and any code not listed here fall to the default
   * branch of createWidgetView.
   */
  public static final int WIDGET_TYPE_NOTE = 2;
  public static final int WIDGET_TYPE_GRAFICOISTOGRAMMA = 1;
  public static final int WIDGET_TYPE_OBBIETTIVOROTONDO = 3;
  public static final int WIDGET_TYPE_GRAFICOTORTA = 4;
  public static final int WIDGET_TYPE_GRAFICOLINEA = 5;
  public static final int WIDGET_TYPE_INDICATORE = 6;
  public static final int WIDGET_TYPE_TABELLARIEPILOGATIVA = 7;
  public static final int WIDGET_TYPE_TABELLAGENERICA = 9;
  public static final int WIDGET_TYPE_PULSANTI = 11;

  @BindView(R.id.dashboard_wrapper) FrameLayout dashboardWrapper;
  @BindView(R.id.toolbar_bottom) View toolbarBottom;

  private Unbinder unbinder;

  private NestedScrollView dashboardListScrollView = null;
  private String dashboardGguid = null;
  /**
   * Maps the slot index of each note widget to its EditText. salvaNote uses the same index to find
   * the matching entry in the stored WIDGET array.
   */
  private Map<Integer, EditText> editTextNote = new HashMap<>();
  /**
   * Set just before salvaNote writes so_dashboard. It is consumed by the first update event that
   * touches only that table.
   */
  private boolean skipReloadAfterSynconeDidUpdate = false;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_modulo_dashboard, container, false);

    // View injection with Butterknife
    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void load()
  {
    // Read before clear, because clear removes the old grid and with it the scroll view. The value
    // is reapplied after the new grid is attached.
    int dashboardListScrollPosition = (dashboardListScrollView != null ? dashboardListScrollView.getScrollY() : 0);

    clear();

    if (getContext() == null) return;
    Activity activity = getActivity();
    if (activity == null) return;
    if (getModuloInfo() == null) return;

    Syncone syncone = DatabaseManager.getCurrentSyncone(activity);
    if (syncone == null) return;

    // True only if this call opened the database. It is closed at the end only in that case, so a
    // database that was already open stays open.
    boolean openedDatabase = syncone.openDatabase();

    JSONObject dashboard = loadAndStoreUserDashboard(syncone);

    boolean isPhone = !getResources().getBoolean(R.bool.is_tablet);

    // load grid and widgets
    int gridType = dashboard.optInt("GRIDTYPE", 1);
    String packageName = getContext().getPackageName();
    ViewGroup dashboardGrid;
    if (isPhone) {
      dashboardGrid = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.include_dashboard_list, dashboardWrapper, false);
      dashboardListScrollView = dashboardGrid.findViewById(R.id.dashboard_list_scroll);
    }
    else {
      // The grid file is chosen by the two-digit grid type: GRIDTYPE 4 gives
      // include_dashboard_grid_type_04. A type with no such layout gets an identifier of 0 and
      // falls back to type 01.
      int dashboardGridFileID = getResources().getIdentifier("include_dashboard_grid_type_" + String.format(Locale.US, "%02d", gridType), "layout", packageName);
      if (dashboardGridFileID == 0) {
        dashboardGridFileID = R.layout.include_dashboard_grid_type_01;
      }
      dashboardGrid = (ViewGroup)LayoutInflater.from(getContext()).inflate(dashboardGridFileID, dashboardWrapper, false);
      dashboardListScrollView = null;
    }

    // load widget placeholders in array
    ViewGroup[] widgetViews = new ViewGroup[9];
    for (int i = 0; i < widgetViews.length; i++) {
      // Slots are looked up as widget_1 to widget_9. A layout lacking a slot leaves a null entry,
      // and widgets mapped to that slot are skipped.
      widgetViews[i] = dashboardGrid.findViewById(getResources().getIdentifier("widget_" + (i + 1), "id", packageName));
      if (widgetViews[i] != null) widgetViews[i].setBackgroundColor(Color.TRANSPARENT);
    }

    JSONArray widgets = dashboard.optJSONArray("WIDGET");
    if (widgets != null) {
      // load widget contents
      for (int i = 0; i < widgets.length() && i < widgetViews.length; i++) {
        if (widgetViews[i] == null) continue;
        JSONObject widgetInfo = widgets.optJSONObject(i);
        View widgetContent = createWidgetView(syncone, widgetViews[i], widgetInfo, i, isPhone, !isPhone && isWidgetSmall(gridType, i + 1));
        widgetViews[i].addView(widgetContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // in phone mode, if the widget is a buttons or indicator one, enlarge the view to fit its contents
        int widgetType = (widgetInfo == null ? 0 : widgetInfo.optInt("TYPE", 0));
        if (isPhone && (widgetType == WIDGET_TYPE_PULSANTI || widgetType == WIDGET_TYPE_INDICATORE)) {
          // All three levels (widget root, its content frame and the slot) must wrap content, or
          // the outer match-parent heights would still fix the size.
          widgetContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
          widgetContent.findViewById(R.id.widget_content).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
          widgetViews[i].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
      }
    }

    if (isPhone) {
      // in phone mode, hide empty widgets
      for (int i = widgets == null ? 0 : widgets.length(); i < widgetViews.length; i++) {
        if (widgetViews[i] == null) continue;
        if (widgetViews[i].getChildCount() == 0) widgetViews[i].setVisibility(View.GONE);
      }
    }

    dashboardWrapper.addView(dashboardGrid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    if (dashboardListScrollView != null) {
      final int dashboardListScrollPositionFinal = dashboardListScrollPosition;
      // Posted so the scroll happens after the new list is laid out. Scrolling earlier would be
      // clamped to a content height of zero.
      dashboardListScrollView.post(new Runnable() {
        @Override public void run() {
          dashboardListScrollView.scrollTo(0, dashboardListScrollPositionFinal);
        }
      });
    }

    if (openedDatabase) syncone.closeDatabase();

    return;
  }

  /**
   * Returns the user's dashboard JSON and leaves its record gguid in dashboardGguid. An existing
   * record for this user and module wins. Otherwise a dashboard is taken from the module parameter
   * or a default is built, and it is saved as a new record for the user.
   */
  private JSONObject loadAndStoreUserDashboard(Syncone syncone)
  {
    String username = syncone.getUserInfo().getAsString("username");

    // if the user has its own dashboard, use it
    ListOrderedMap<String, Boolean> fields = new ListOrderedMap<>();
    fields.put("tid", false);
    ContentValues record = Syncone.getFirst(syncone.modelForTable("so_dashboard", null, fields, "username = ? AND gguidp = ?",
        new String[]{username, String.valueOf(getModuloInfo().getAsString("gguid"))}));
    if (record != null) {
      try {
        dashboardGguid = record.getAsString("gguid");
        // If param is not valid JSON, the error is logged and execution falls through. A new
        // record is then built and stored, which overwrites dashboardGguid.
        return new JSONObject(record.getAsString("param"));
      } catch (JSONException e) {
        Timber.e(e);
      }
    }

    // load JSON from module parameter
    // this contains the dashboards for each user
    JSONObject userDashboard = null;
    try
    {
      JSONObject moduleParam = new JSONObject(getModuloInfo().getAsString("param"));
      // getJSONObject throws when USERS is missing. The catch then leaves userDashboard null, so
      // the default dashboard is used.
      JSONObject users = moduleParam.getJSONObject("USERS");
      boolean isAdmin = syncone.getDatabase().admin;
      if (!isAdmin) {
        // The user counts as admin when the database is flagged admin or when the user params
        // carry a truthy is_admin value.
        isAdmin = SynconeJSONUtils.optTruthy(syncone.getUserParamsOrEmpty(), "is_admin");
      }
      // Lookup priority is an entry named after the user, then "admin" for admins, then "*".
      // Example: a non-admin with no own entry gets "*" even if "admin" exists.
      if (users.has(username)) {
        userDashboard = users.getJSONObject(username);
      }
      else if (isAdmin && users.has("admin")) {
        userDashboard = users.getJSONObject("admin");
      }
      else if (users.has("*")) {
        userDashboard = users.getJSONObject("*");
      }
    } catch (JSONException e) {
      Timber.e(e);
    }

    // set default dashboard for user
    if (userDashboard == null) {
      userDashboard = new JSONObject();
      try {
        // The default is grid type 4 with one note widget (type 2, empty body, localized title)
        // followed by three type 0 slots, which createWidgetView renders as blank.
        userDashboard.put("GRIDTYPE", 4);
        JSONArray widgets = new JSONArray();
        JSONObject widget = new JSONObject();
        widget.put("TYPE", 2);
        JSONObject widgetParam = new JSONObject();
        widgetParam.put("BODY", "");
        widgetParam.put("TITLE", getString(R.string.WIDGET_NOTES_DEFAULT_TITLE));
        widget.put("PARAM", widgetParam);
        widgets.put(widget);
        for (int i = 0; i < 3; i++) {
          widget = new JSONObject();
          widget.put("TYPE", 0);
          widget.put("PARAM", new JSONObject());
          widgets.put(widget);
        }
        userDashboard.put("WIDGET", widgets);
      }
      catch (JSONException e) {
        Timber.e(e);
      }
    }

    // store dashboard for user and assign it as current, so that the user
    // can customize it separately.
    ContentValues first = new ContentValues();
    // A fresh gguid makes this a new record, and it also becomes the dashboard that salvaNote
    // updates.
    first.put("gguid", dashboardGguid = SynconeUtils.randomGguid());
    first.put("gguidp", getModuloInfo().getAsString("gguid"));
    first.put("username", username);
    first.put("param", userDashboard.toString());
    syncone.updateRecords("so_dashboard", Collections.singletonList(first));
    syncone.flagAutoSync();

    // return the user's dashboard
    return userDashboard;
  }

  /**
   * Inflates a widget frame and fills its content according to TYPE. n is the slot index used to
   * key note EditTexts, and isSmall is forwarded only to the bar and line charts.
   */
  private View createWidgetView(Syncone syncone, ViewGroup parent, JSONObject widgetInfo, int n, boolean isPhone, boolean isSmall)
  {
    int widgetType = (widgetInfo == null ? 0 : widgetInfo.optInt("TYPE", 0));

    // widgetParam is never null: a missing widgetInfo or PARAM yields an empty object, so the opt
    // lookups below return their defaults.
    JSONObject widgetParam = ObjectUtils.firstNonNull(widgetInfo == null ? null : widgetInfo.optJSONObject("PARAM"), new JSONObject());

    Context c = requireContext();
    View widget = LayoutInflater.from(c).inflate(R.layout.item_dashboard_widget, parent, false);
    TextView headerTitle = widget.findViewById(R.id.title);
    TextView headerDescription = widget.findViewById(R.id.description);
    FrameLayout content = widget.findViewById(R.id.widget_content);

    headerTitle.setText(widgetParam.optString("TITLE", ""));
    // Cleared here because the chart and table widgets receive this view and may set their own
    // description.
    headerDescription.setText("");

    switch (widgetType)
    {
      case WIDGET_TYPE_PULSANTI:
        // The host activity must be a HomeActivity, since it is cast here for the buttons widget.
        WidgetPulsanti.fill(requireActivity(), syncone, widgetParam, content, isPhone, (HomeActivity)requireActivity());
        View headerView = widget.findViewById(R.id.header);
        headerView.setVisibility(View.GONE);
        break;

      case WIDGET_TYPE_NOTE:
        EditText editText = WidgetNote.fill(syncone, widgetParam, content);
        editTextNote.put(n, editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus)
          {
            // Saving on focus loss writes a note as soon as the user leaves the field, not only on
            // pause or reload.
            if (!hasFocus) salvaNote();
          }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event)
          {
            // While the note's text can scroll, the parent is told not to steal the gesture, so
            // the EditText scrolls instead of the dashboard. Interception is re-allowed on
            // ACTION_UP. Returning false leaves normal EditText touch handling intact.
            if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
              }
            }
            return false;
          }
        });
        break;

      case WIDGET_TYPE_GRAFICOISTOGRAMMA:
        WidgetGraficoIstogramma.fill(syncone, widgetParam, headerDescription, content, isPhone, isSmall);
        break;

      case WIDGET_TYPE_OBBIETTIVOROTONDO:
        WidgetGraficoObiettivoRotondo.fill(syncone, widgetParam, headerDescription, content);
        break;

      case WIDGET_TYPE_GRAFICOTORTA:
        WidgetGraficoTorta.fill(syncone, widgetParam, headerDescription, content, isPhone);
        break;

      case WIDGET_TYPE_GRAFICOLINEA:
        WidgetGraficoLinea.fill(syncone, widgetParam, headerDescription, content, isPhone, isSmall);
        break;

      case WIDGET_TYPE_INDICATORE:
        WidgetGraficoIndicatoreNumerico.fill(syncone, widgetParam, headerDescription, content, isPhone);
        break;

      case WIDGET_TYPE_TABELLARIEPILOGATIVA:
      case WIDGET_TYPE_TABELLAGENERICA:
        // Both table types share one filler. The flag says whether it is the summary variant, and
        // this fragment receives row clicks.
        WidgetTabella.fill(syncone, widgetParam, headerDescription, content, widgetType == WIDGET_TYPE_TABELLARIEPILOGATIVA, this);
        break;

      default:
        // Empty or unknown slots vanish from the phone list. On tablets the grid cell stays, with
        // its header hidden and the content painted in the header colour.
        if (isPhone) {
          parent.setVisibility(View.GONE);
        }
        else {
          View headerView2 = widget.findViewById(R.id.header);
          headerView2.setVisibility(View.GONE);
          content.setBackgroundColor(ContextCompat.getColor(c, R.color.dashboard_widgets_header_bg));
        }
    }

    return widget;
  }

  @Override
  public void onItemClick(@NonNull String tableName, @Nullable ContentValues record)
  {
    // Rows without a record are ignored. Otherwise the record is opened for editing by its gguid.
    if (record == null) return;

    final String gguid = record.getAsString("gguid");
    Timber.i("Clicked item %s in table %s", gguid, tableName);

    DettaglioActivity.startActivityForEditing(requireActivity(), tableName, gguid);
  }

  /**
   * Writes changed note texts into the stored dashboard. The record is re-read from the database
   * and the edits are merged into its WIDGET array, so only BODY values of note-type entries
   * change.
   */
  public void salvaNote()
  {
    if (dashboardGguid == null) return;
    if (editTextNote.isEmpty()) return;
    if (getContext() == null) return;

    Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
    if (syncone == null) return;

    boolean openedDatabase = syncone.openDatabase();
    ContentValues row = syncone.modelForTable("so_dashboard", dashboardGguid);

    if (row != null) {
      try
      {
        JSONObject dashboard = new JSONObject(row.getAsString("param"));
        JSONArray widgets = dashboard.getJSONArray("WIDGET");

        boolean modificato = false;
        for (Integer n : editTextNote.keySet()) {
          JSONObject widgetInfo = widgets.optJSONObject(n);
          // An entry at that index that is no longer a note widget is skipped.
          if (widgetInfo != null && widgetInfo.optInt("TYPE", 0) == WIDGET_TYPE_NOTE) {
            JSONObject widgetNote = widgetInfo.optJSONObject("PARAM");
            if (widgetNote == null) {
              // A note entry without PARAM gets one with an empty TITLE before its BODY is set.
              widgetNote = new JSONObject("{\"TITLE\": \"\"}");
              widgetInfo.putOpt("PARAM", widgetNote);
            }

            String notaSalvata = widgetNote.optString("BODY", "");
            EditText editText = editTextNote.get(n);
            String notaDaSalvare = editText.getText().toString();

            // Texts are compared trimmed, but the untrimmed text is stored. Example: stored "abc"
            // and typed "abc " count as equal, so nothing is written.
            if (!StringUtils.equals(notaSalvata.trim(), notaDaSalvare.trim())) {
              widgetNote.putOpt("BODY", notaDaSalvare);
              modificato = true;
            }
          }
        }

        if (modificato) {
          row.put("param", dashboard.toString());
          // Raised before the write so that the update event it triggers does not reload the
          // dashboard and rebuild the EditTexts being edited.
          skipReloadAfterSynconeDidUpdate = true;
          syncone.updateRecords("so_dashboard", Collections.singletonList(row));
          syncone.flagAutoSync();
        }
      }
      catch(JSONException e) {
        Timber.e(e);
      }
    }

    if (openedDatabase) syncone.closeDatabase();
  }

  @OnClick(R.id.actions)
  @SuppressWarnings("unused")
  void showActions(View anchor)
  {
    NiosMenu menu = NiosMenu.create();

    buildScriptsAzioneProgrammaMenuItem(menu);

    // The menu holds the program action scripts added by buildScriptsAzioneProgrammaMenuItem,
    // anchored to the tapped actions view.
    menu.showAsPopup(requireContext(), anchor, 250f, true);
  }

  @Override
  public void refreshScriptsAzioneProgrammaUI()
  {
    // The bottom toolbar, which holds the actions button, is shown only when there are scripts to
    // offer.
    ViewUtils.setVisibility(toolbarBottom, !scriptsAzioneProgramma.isEmpty());
  }

  @Override
  public void clear()
  {
    // Notes are saved before the EditText map and dashboardGguid are reset, because salvaNote
    // needs both.
    salvaNote();

    editTextNote.clear();
    dashboardGguid = null;

    // dashboardWrapper is null after unbind, so clear may run once the view is destroyed.
    if (dashboardWrapper != null) {
      dashboardWrapper.removeAllViews();
    }
  }

  @Override
  public boolean needReloadAfterSynconeDidUpdate(SynconeEvents.DidUpdate e)
  {
    // The skip applies only when the event names so_dashboard alone. Any other event leaves the
    // flag set and reloads if it has updates.
    if (skipReloadAfterSynconeDidUpdate && e.getTablesNames().size() == 1 && e.getTablesNames().contains("so_dashboard")) {
      skipReloadAfterSynconeDidUpdate = false;
      return false;
    }
    return e.hasUpdates();
  }

  @Override
  public void onPause()
  {
    salvaNote();
    super.onPause();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // Clear Butterknife field references
    unbinder.unbind();
  }

  /**
   * Tells whether tablet slot widgetN (1-based) is small in the given grid type. Example: type 6
   * gives true for slots 1 to 3 and false for slot 4. Type 12 makes every slot small, and unlisted
   * types make none small.
   */
  public static boolean isWidgetSmall(int gridType, int widgetN)
  {
    switch (gridType) {
      case 5:
      case 7:
        // all widgets but the first
        return widgetN > 1;

      case 6:
      case 13:
      case 14:
        // widget 1...3
        return widgetN < 4;

      case 10:
      case 11:
      case 15:
      case 16:
        // all widgets after the second
        return widgetN > 2;

      case 12:
        return true;
    }

    return false;
  }

}
