/*
 * Shows a popup list of users with checkboxes that edits a `SynconeCampo` whose value is a
 * `|`-separated list of user ids. The field value is the only selection state: every check parses
 * it again, and every tap rewrites it and refreshes the list. The constructor shows the popup
 * under the anchor and then sizes it. On API 24+ it measures and places the popup at once. After
 * layout it checks whether a popup meant to sit above the anchor ended up below it, and places it
 * again if so.
 */
package info.done.nios4.editing.dettaglio;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class UtaEditorPopup extends PopupWindow implements AdapterView.OnItemClickListener {

    private final List<ContentValues> users;
    private SynconeCampo campoUta;
    private Adapter adapter;
    private View contentView;

    /**
     * `width` is in dp and converted to pixels; `showAbove` asks for the popup to sit above the
     * anchor rather than under it.
     */
    public UtaEditorPopup(Context context, SynconeCampo campoUta, List<ContentValues> users, View anchor, float width, boolean showAbove) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_checkboxes_editor, null);
        setContentView(contentView);

        this.campoUta = campoUta;
        this.users = users;
        this.adapter = new Adapter();

        ListView list = contentView.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.anchor = anchor;
        this.showAbove = showAbove;
        // Shown before resizing because `fixPosition` moves it with `update`, which only acts on a
        // popup that is showing.
        showAsDropDown(anchor);
        // 10 dp kept free between the popup and the edge of the available area.
        availableHeightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        resizeMeasuringList();
    }

    /**
     * Positive integers only: `toInt` gives 0 for non-numeric parts, and `split` drops empty
     * tokens. For example, "|3|x||0|7" gives [3, 7].
     */
    private List<Integer> getUtaArray() {
        List<Integer> utaArray = new ArrayList<>();
        String[] utaSplitted = StringUtils.split(campoUta.getObj().toString(), '|');
        for (String u : utaSplitted) {
            int uInt = NumberUtils.toInt(u);
            if (uInt > 0) {
                utaArray.add(uInt);
            }
        }
        return utaArray;
    }

    public boolean isUtaSelected(ContentValues user) {
        List<Integer> utaArray = getUtaArray();
        // A user without an `id` gives null, which is never in the list, so they show unchecked.
        return utaArray.contains(user.getAsInteger("id"));
    }

    public void addUtaSelection(ContentValues user) {
        List<Integer> utaArray = getUtaArray();
        int userId = user.getAsInteger("id");
        // Ids of 0 or less and ids already present leave the field untouched. Otherwise the id is
        // appended, so [3, 7] plus 5 is stored as "3|7|5".
        if (userId > 0 && !utaArray.contains(userId)) {
            utaArray.add(userId);
            campoUta.setObj(StringUtils.join(utaArray, '|'));
            adapter.notifyDataSetChanged();
        }
    }

    public void removeUtaSelection(ContentValues user) {
        List<Integer> utaArray = getUtaArray();
        // Removes every occurrence of the id. If it was absent, the field is not rewritten and the
        // list is not refreshed.
        if (utaArray.removeAll(Collections.singleton(user.getAsInteger("id")))) {
            campoUta.setObj(StringUtils.join(utaArray, '|'));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Each tap toggles the tapped user based on the field's current value.
        ContentValues user = adapter.getItem(position);
        if (isUtaSelected(user)) {
            removeUtaSelection(user);
        }
        else {
            addUtaSelection(user);
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public View getView(int position, View v, ViewGroup group) {
            View currentView = v;
            if (currentView == null) {
                LayoutInflater inflater = LayoutInflater.from(group.getContext());
                currentView = inflater.inflate(R.layout.item_checkboxes_editor_item, group, false);
            }
            ContentValues obj = getItem(position);
            TextView label = currentView.findViewById(R.id.label);
            label.setText(obj.getAsString("username"));
            ImageView icon = currentView.findViewById(R.id.icon);
            // The checkbox mirrors the field at bind time; the `notifyDataSetChanged` after each
            // edit makes the rows redraw.
            icon.setImageResource(isUtaSelected(obj) ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
            return currentView;
        }
        @Override
        public int getCount() {
            return users.size();
        }
        @Override
        public ContentValues getItem(int position) {
            return users.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Uses the user's `id` as the row id, unboxed to a long.
            return users.get(position).getAsInteger("id");
        }
    }

    private View anchor;
    private boolean showAbove;
    private int availableHeightMargin;

    private void resizeMeasuringList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fixPosition();
        }
        // Posted so `checkPosition` runs after the popup has been laid out and its on-screen
        // location is known.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                checkPosition();
            }
        });
    }

    private void fixPosition() {
        int width = getWidth();
        // Width is forced to the popup width. Height may grow up to the space
        // `getMaxAvailableHeight` reports for the anchor, minus the margin.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getMaxAvailableHeight(anchor)-availableHeightMargin, View.MeasureSpec.AT_MOST));
        width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int xPos = 0;
        // For above, the offset moves the popup up by the anchor height plus its own height. With
        // an anchor of 48 px and a popup of 200 px this gives -248, so the popup's bottom meets
        // the anchor's top.
        int yPos = (showAbove ? 0-anchor.getHeight()-height : 0);
        update(anchor, xPos, yPos, width, height);
    }

    private void checkPosition() {
        if (showAbove) {
            int[] contentLocation = new int[2];
            int[] anchorLocation = new int[2];
            contentView.getLocationOnScreen(contentLocation);
            anchor.getLocationOnScreen(anchorLocation);
            // When the popup's top lies below the anchor's top, it was not placed above, so it is
            // measured and placed again.
            if (contentLocation[1] > anchorLocation[1]) {
                fixPosition();
            }
        }
    }
}
