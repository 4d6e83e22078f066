package info.done.nios4.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a list of NiosMenuItem into list rows, keeping each row's ViewHolder in the view tag so
 * recycled rows skip the lookups. setItems scans the list once to record whether any item has an
 * icon, and getView uses that flag so iconless rows keep the icon's space only when some other row
 * shows one.
 */
class NiosMenuItemAdapter extends BaseAdapter {

    private final int defaultLabelColor;
    private List<NiosMenuItem> items = null;
    private boolean itemsHaveIcons = false;

    public NiosMenuItemAdapter(Context context) {
        // Resolved once, so every item without its own label colour gets the same default.
        defaultLabelColor = ContextCompat.getColor(context, R.color.text);
    }

    public void setItems(List<NiosMenuItem> items) {
        this.items = items;
        // Reset before the scan so a new list without icons does not keep the flag from a previous
        // list.
        itemsHaveIcons = false;
        for (NiosMenuItem item : items) {
            if (item.iconResource != 0) {
                itemsHaveIcons = true;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View recyclableView, ViewGroup parent) {
        if (recyclableView == null) {
            recyclableView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nios_menu_item, parent, false);
            // Only new rows get a holder; recycled rows already carry theirs in the tag.
            recyclableView.setTag((new ViewHolder(recyclableView)));
        }

        ViewHolder vh = (ViewHolder) recyclableView.getTag();
        NiosMenuItem item = getItem(position);
        vh.label.setText(item.label);
        vh.label.setTypeface(null, item.labelBold ? Typeface.BOLD : Typeface.NORMAL);
        // Rows are recycled, so colour, typeface, tip and tint are set on every call; otherwise a
        // row could keep another item's look.
        vh.label.setTextColor(item.labelColor != null ? item.labelColor : defaultLabelColor);
        if (StringUtils.isNotBlank(item.tip)) {
            vh.tip.setText(item.tip);
            ViewUtils.setVisibility (vh.tip, true);
        } else {
            ViewUtils.setVisibility (vh.tip, false);
        }
        if (item.iconResource != 0) {
            vh.icon.setImageResource(item.iconResource);
            if (item.iconTintColor != null) vh.icon.setColorFilter(item.iconTintColor);
            else vh.icon.clearColorFilter();
            vh.icon.setVisibility(View.VISIBLE);
        } else {
            // Example: if one item in the list has an icon, rows without one use INVISIBLE so
            // labels stay aligned; if none has an icon, GONE removes the space.
            vh.icon.setVisibility(itemsHaveIcons ? View.INVISIBLE : View.GONE);
        }
        ViewUtils.setVisibility(vh.arrow, item.subMenuGetter != null);
        return recyclableView;
    }


    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public NiosMenuItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode.
        return getItem(position).hashCode();
    }


// -- ItemViewHolder

    static class ViewHolder {
        @BindView(R.id.label)
        TextView label;
        @BindView(R.id.tip)
        TextView tip;
        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.arrow)
        View arrow;

        public ViewHolder(View rootView) {
            ButterKnife.bind(this, rootView);
        }
    }


}
