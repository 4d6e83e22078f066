package info.done.nios4.utils.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import info.done.nios4.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A very simple popup to show a list of options, representable by Strings or string resources located in strings.xml, and get the user's choice.
 * The code can be used to identify each option without relying on its index.
 */
public class PopupSelector {

  @BindView(R.id.title)
  TextView titleView;

  @BindView(R.id.subtitle)
  TextView subtitleView;

  @BindView(R.id.message)
  TextView messageView;

  @BindView(R.id.list)
  ListView listView;

  private Context context;
  private String title = null;
  private String subtitle = null;
  private String message = null;
  private List<Choice> choices = new ArrayList<>();
  private Listener listener = null;
  private Dialog dialog = null;
  private BaseAdapter adapter = null;
  private View view = null;

  public PopupSelector(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
  }

  /**
   * Leaves context null and adds no choices from stringIds.
   */
  public PopupSelector(@StringRes int[] stringIds, Listener listener) {
    this.listener = listener;
  }

  public PopupSelector(Context context, @StringRes int[] stringIds, Listener listener) {
    this(context, stringIds, new String[]{}, listener);
  }

  /**
   * Adds the provided list of string resource IDs as options for the picker.
   * Codes are optional and matched to the options by index.
   */
  public PopupSelector(Context context, @StringRes int[] stringIds, String[] codes, Listener listener) {
    this(context, listener);
    // Codes are matched by index. If there are fewer codes than labels, the extra choices get a
    // null code; extra codes are ignored.
    for (int i = 0; i < stringIds.length; i++) choices.add(new Choice(context, stringIds[i], i < codes.length ? codes[i] : null));
  }

  public PopupSelector(Context context, String[] choiceStrings, Listener listener) {
    this(context, choiceStrings, new String[]{}, listener);
  }

  public PopupSelector(Context context, String[] choiceStrings, String[] choiceCodes, Listener listener) {
    this(context, listener);
    for (int i = 0; i < choiceStrings.length; i++)
      choices.add(new Choice(choiceStrings[i], i < choiceCodes.length ? choiceCodes[i] : null));
  }

  public PopupSelector setTitle(String title) {
    this.title = title;
    return this;
  }

  public PopupSelector setTitle(@StringRes int titleId) {
    return setTitle(context.getString(titleId));
  }

  public PopupSelector setSubtitle(String subtitle) {
    this.subtitle = subtitle;
    return this;
  }

  public PopupSelector setSubtitle(@StringRes int subtitleId) {
    return setSubtitle(context.getString(subtitleId));
  }

  public PopupSelector setMessage(String message) {
    this.message = message;
    return this;
  }

  public PopupSelector setMessage(@StringRes int messageId) {
    return setMessage(context.getString(messageId));
  }

  public void setChoices(List<Choice> choices) {
    this.choices = choices;
    // listView is non-null only after createView() has bound a view, so before show() this only
    // replaces the list.
    if (listView != null) {
      if (adapter == null)
        listView.setAdapter(new ArrayAdapter<Choice>(this.context, R.layout.item_popup_selector, R.id.text, choices));
      else
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
  }

  public List<Choice> getChoices() {
    return choices;
  }

  /**
   * To use a custom adapter instead of the default ArrayAdapter, use this function to pass it in before calling show() or showAsBottomSheet().
   * The adapter must be fully initialized and ready to display data.
   */
  public void setCustomAdapter(BaseAdapter adapter) {
    this.adapter = adapter;
  }

  public void show() {
    AlertDialog.Builder b = new AlertDialog.Builder(this.context);
    // The view is stored so getView() can return it after show().
    b.setView(view = createView());
    b.setCancelable(true);
    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) listener.onCancel();
      }
    });
    dialog = b.show();
  }

  /**
   * Shows the same content as show() in a bottom sheet, with the width limited to
   * bottom_sheet_size.
   */
  public void showAsBottomSheet() {
    dialog = new BottomSheetDialog(this.context);
    view = createView();
    dialog.setContentView(view);
    dialog.setCancelable(true);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) listener.onCancel();
      }
    });
    dialog.show();

    // Limit the width of the bottom sheet
    Window window = dialog.getWindow();
    if (window != null) {
      int bottomSheetSize = context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_size);
      window.setLayout(bottomSheetSize, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  public Dialog getDialog() {
    return dialog;
  }

  public View getView() {
    return view;
  }

  public void dismiss() {
    // IllegalArgumentException is swallowed, since Dialog.dismiss() can throw it when the window
    // is no longer attached.
    try {
      if (dialog != null)
        dialog.dismiss();
    } catch (IllegalArgumentException ex) {
    }
    ;
  }

  private View createView() {
    // Inflated without a parent because the dialog supplies the container. Each call binds the
    // fields to the new view.
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_popup_selector, null);
    ButterKnife.bind(this, view);

    titleView.setText(title);
    // Blank texts are hidden with GONE so they take no space.
    titleView.setVisibility(StringUtils.isBlank(title) ? View.GONE : View.VISIBLE);
    subtitleView.setText(subtitle);
    subtitleView.setVisibility(StringUtils.isBlank(subtitle) ? View.GONE : View.VISIBLE);
    messageView.setText(message);
    messageView.setVisibility(StringUtils.isBlank(message) ? View.GONE : View.VISIBLE);

    // If a custom adapter hasn't been provided, use the default one
    listView.setAdapter(adapter == null ? new ArrayAdapter<Choice>(this.context, R.layout.item_popup_selector, R.id.text, choices) : adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null)
          listener.onSelected(position < choices.size() ? choices.get(position) : null, position);
        // Runs after the listener, so the dialog is still open while onSelected() executes.
        dismiss();
      }
    });

    return view;
  }


  /**
   * onSelected() must be implemented; onCancel() is optional and does nothing by default.
   */
  public static abstract class Listener {
    /**
     * Called when a choice is made
     *
     * @param choice The choice selected by the user
     * @param index  The index of the selected choice in the list
     */
    public abstract void onSelected(Choice choice, int index);

    /**
     * Called when the popup is cancelled
     */
    public void onCancel() {
    }
  }


  /**
   * Labels can be either strings or string resources, which are loaded when the choice is created.
   * Choice codes are optional.
   */
  public static class Choice {
    /**
     * Stays 0 when the label was given as a plain string.
     */
    public int resID = 0;
    public String label;
    public String code = null;

    /**
     * If a code is not used, it stays null
     */
    public Choice(Context context, @StringRes int resID) {
      this.resID = resID;
      // The label is resolved once, when the choice is created, so later locale or resource
      // changes do not affect it.
      this.label = context.getString(resID);
    }

    public Choice(String label) {
      this.label = label;
    }

    public Choice(Context context, @StringRes int resID, String code) {
      this(context, resID);
      this.code = code;
    }

    public Choice(String label, String code) {
      this(label);
      this.code = code;
    }

    @Override
    public String toString() {
      return label;
    }
  }
}
