/*
 * Shows a dropdown checklist of categories anchored to a view, where each category owns one bit of
 * a long mask and tapping a row toggles that bit. Taps go through onItemClick to the add and
 * remove methods, which change the shared mask, refresh the adapter and report the new mask with
 * its joined label to the Listener. Sizing runs after the popup is shown: the content is measured
 * against the height left around the anchor, and with anchorToBottom the popup is moved so its
 * bottom sits on the anchor's top.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.nios4.settaggi.UtentiEditorFragment;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class CategoriesEditorPopup extends PopupWindow implements OnItemClickListener
{
	/**
	 * Holds only categories with a non-blank categoryname, so adapter positions and row counts
	 * follow this filtered list, not the caller's list.
	 */
	private final List<ContentValues> categories = new ArrayList<>();
	/**
	 * Bitmask of the selected categories; 0 is the state in which the zero-index category shows as
	 * checked.
	 */
	private long value;
	private View contentView;
	private Adapter adapter;
	private Listener listener;
	/**
	 * 10dp in pixels, taken off the maximum available height when the content is measured in
	 * fixPosition.
	 */
	private int availableHeightMargin;

	// anchor serve per posizionare il popup e per calcolarne l'altezza massima disponibile
	private View anchor;
	/**
	 * When true, fixPosition shifts the popup upward so it sits above the anchor instead of
	 * hanging below it.
	 */
	private boolean anchorToBottom;

	/**
	 * width is in dp and converted to pixels here; listener must be non-null because every
	 * selection change calls it.
	 */
	public CategoriesEditorPopup(final Context context, final long initialValue, final List<ContentValues> categories, final View anchor, float width, boolean anchorToBottom, final Listener listener)
	{
		super(context);
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_checkboxes_editor, null);
		setContentView(contentView);

		this.listener = listener;
		this.value = initialValue;
		for (ContentValues categoria : categories)
		{
			if (StringUtils.isNotBlank(categoria.getAsString("categoryname")))
				this.categories.add(categoria);
		}
		adapter = new Adapter();
		ListView list = (ListView) contentView.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A width of 200dp on a screen with density 2.0 becomes 400 pixels.
		setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(false);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.anchor = anchor;
		this.anchorToBottom = anchorToBottom;
		// The popup is shown before sizing because PopupWindow.update only moves a window that is
		// already showing.
		showAsDropDown(anchor);
		// Must be set before resizeMeasuringList, since fixPosition subtracts it from the
		// available height.
		availableHeightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		resizeMeasuringList();
	}

	private long getBitwiseIndex(final ContentValues item)
	{
		return SynconeCampo.objToLong(item.getAsLong("bitwiseindex"));
	}

	/**
	 * The zero-index category counts as selected only while no bit is set; any other category is
	 * selected when its bit is set. With value 5 (binary 101), index 4 is selected and index 2 is
	 * not.
	 */
	public boolean isCategorySelected(ContentValues item)
	{
		long index = getBitwiseIndex(item);
		if (index == 0L && value == 0L)
			return true;
		else
			return (index & value) != 0L;
	}

	/**
	 * Choosing the zero-index category clears every bit; adding a bit that is already set changes
	 * nothing and sends no notification. With value 5, adding index 2 gives 7.
	 */
	public void addCategorySelection(final ContentValues item)
	{
		long index = getBitwiseIndex(item);
		if (index == 0L)
		{
			value = 0L;
			notifyChange();
		}
		else if (!isCategorySelected(item))
		{
			value = index | value;
			notifyChange();
		}
	}

	/**
	 * The zero-index category has no bit, so removing it is ignored; otherwise the bit is cleared
	 * and listeners are notified. With value 7, removing index 4 gives ~4 & 7 = 3.
	 */
	public void removeCategorySelection(final ContentValues item)
	{
		long index = getBitwiseIndex(item);
		if (index != 0L)
		{
			value = (~index) & value;
			notifyChange();
		}
	}

	public void notifyChange()
	{
		adapter.notifyDataSetChanged();
		// The label passed along is built from the filtered list and the whole mask, so it names
		// every selected category.
		listener.onValueChanged(value, getCategoriesLabel(this.categories, this.value));
	}

	public interface Listener
	{

		void onValueChanged(long value, String label);

	}

	/**
	 * Builds the choice array from the given categories and joins the names whose bits are set in
	 * value; the adapter passes a single category's index to get that row's own name.
	 */
	public static String getCategoriesLabel(List<ContentValues> categorie, Long value)
	{
		final long bitwiseValue = SynconeCampo.objToLong(value);
		JSONArray choices = UtentiEditorFragment.getCategorieChoices(categorie);
		return SynconeCampoView.joinCheckedChoices(choices, bitwiseValue);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ContentValues item = adapter.getItem(position);
		// Toggles: a selected row is removed from the mask, an unselected one added.
		if (isCategorySelected(item))
			removeCategorySelection(item);
		else
			addCategorySelection(item);
	}

	private class Adapter extends BaseAdapter
	{

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkboxes_editor_item, parent, false);
			ContentValues item = getItem(position);
			((TextView) convertView.findViewById(R.id.label)).setText(getCategoriesLabel(CategoriesEditorPopup.this.categories, getBitwiseIndex(item)));
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(
				isCategorySelected(item)
				? R.drawable.ic_check_box_black_24dp
				: R.drawable.ic_check_box_outline_blank_black_24dp
			);
			return convertView;
		}

		@Override
		public int getCount()
		{
			return categories.size();
		}

		@Override
		public ContentValues getItem(int position)
		{
			return categories.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is the category's bit rather than its position.
			return getBitwiseIndex(categories.get(position));
		}

	}

	private void resizeMeasuringList()
	{
		// On Android 7.0 and later the content is measured and placed right away; on every version
		// the position is checked again once the first layout has run.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// questo fixPosition() consente di ottenere H e W corretti di contentView, per fare ciò esegue anche una popolazione preventiva della lista
			// (che altrimenti avverrebbe solo successivamente, non consentendo di ottenere le misure correttamente al primo passaggio)
			fixPosition();
		}
		// la Runnable scatta post-render
		contentView.post(new Runnable()
		{
			@Override
			public void run()
			{
				checkPosition();
			}
		});
	}

	private void fixPosition()
	{
		// Width is fixed to the popup's width; height is capped at the space the anchor leaves
		// minus the margin, so a long list scrolls inside the popup.
		contentView.measure(
			MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(getMaxAvailableHeight(anchor)-availableHeightMargin, MeasureSpec.AT_MOST));
		final int w = contentView.getMeasuredWidth();
		final int h = contentView.getMeasuredHeight();
		// With anchorToBottom the y offset is -(anchor height + content height): an anchor of 48
		// px and content of 300 px give -348, putting the popup's bottom on the anchor's top.
		// Otherwise the offset is 0, directly below the anchor.
		update(anchor, 0, anchorToBottom ? -anchor.getHeight() - h : 0, w, h);
	}

	private void checkPosition()
	{
		if (anchorToBottom)
		{
			int[] contentViewLocation = new int[2];
			int[] anchorLocation = new int[2];
			contentView.getLocationOnScreen(contentViewLocation);
			anchor.getLocationOnScreen(anchorLocation);
			// A popup whose top is lower than the anchor's top has ended up below it, so it is
			// measured and moved again.
			if (contentViewLocation[1] > anchorLocation[1])
				fixPosition();
		}
	}

}
