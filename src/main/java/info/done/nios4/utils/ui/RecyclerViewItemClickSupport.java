/*
 * Delivers taps on a RecyclerView's items with their adapter position. The constructor sets one
 * shared click listener on each child view as it is attached, and that listener resolves the
 * position and forwards it to the listener set through setOnItemClickListener. Without a listener,
 * taps are ignored.
 */
package info.done.nios4.utils.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps on the items of a RecyclerView with their adapter position.
 */
public class RecyclerViewItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * One instance is shared by every item view; the tapped view alone tells which item was hit.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap while the item is being removed or rebound has no position and is dropped.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private RecyclerViewItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Because each attach sets this listener again, it replaces any click listener the adapter
        // put on the item view when binding it.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * Each call adds another attach listener to the same RecyclerView.
     */
    public static RecyclerViewItemClickSupport addTo(RecyclerView view) {
        return new RecyclerViewItemClickSupport(view);
    }

    /**
     * Returns this so it can be chained after addTo. A null listener stops delivering taps.
     */
    public RecyclerViewItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

}
