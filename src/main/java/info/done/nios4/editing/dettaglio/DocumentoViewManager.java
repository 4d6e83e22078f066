/*
 * Builds the document detail screen inside a given container. It inflates the document layout,
 * binds its views, and fills one header panel and up to three footer panels through
 * PannelloAdapter. It hands the grid area to a GridViewManager for the document rows. While the
 * NestedScrollView scrolls, it tells the grid manager how far the scroll's top lies below the
 * grid's top, so the grid can offset its header. unload releases the adapters and the grid,
 * unbinds the views and empties the container, leaving the manager unusable.
 */
package info.done.nios4.editing.dettaglio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4.R;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;

public class DocumentoViewManager implements NestedScrollView.OnScrollChangeListener {

  @BindView(R.id.scroll)
  NestedScrollView scroll;

  @BindView(R.id.header)
  RecyclerView headerList;

  @BindView(R.id.footer)
  LinearLayout footer;

  @BindViews({R.id.footer_1, R.id.footer_2, R.id.footer_3})
  RecyclerView[] footerList;

  /**
   * Fixed at three slots to match the three footer RecyclerViews. Slots stay null when fewer
   * footer panels are passed.
   */
  private PannelloAdapter[] footerAdapter = new PannelloAdapter[3];
  private PannelloAdapter headerAdapter;

  private GridViewManager rowsViewManager;
  private ViewGroup rowsContainer;

  private Unbinder viewUnbinder;
  private ViewGroup viewContainer;

  public DocumentoViewManager(FragmentActivity activity, Syncone syncone, ViewGroup container, Pannello header, GridManager gridManager, Pannello[] footers, SynconeCampoView.Listener listener, CampoEditorManager campoEditorManager) {
    viewContainer = container;
    LayoutInflater inflater = LayoutInflater.from(activity);
    // With attachToRoot true the inflater returns the container itself. The bindings and the grid
    // lookup therefore search the whole container, which is why unload empties it with
    // removeAllViews.
    View content = inflater.inflate(R.layout.fragment_documento, viewContainer, true);
    viewUnbinder = ButterKnife.bind(this, content);

    // A horizontal footer gives each panel one column, so every field ends up on its own row.
    // Vertical footers use the same eight-unit rows as the header.
    int campiPerRow = footer.getOrientation() == LinearLayout.HORIZONTAL ? 1 : 8;

    headerAdapter = new PannelloAdapter(header, 8, SynconeCampoView.CampoViewHost.TEMPLATE_DYNAMIC_HEADER, listener);
    headerList.setAdapter(headerAdapter);
    headerList.setLayoutManager(new LinearLayoutManager(activity));

    for (int i=0; i<footers.length; i++) {
      // Footer panels beyond the third have no RecyclerView and are ignored.
      if (i >= footerAdapter.length) break;
      footerAdapter[i] = new PannelloAdapter(footers[i], campiPerRow, SynconeCampoView.CampoViewHost.TEMPLATE_MODULAR_FOOTER, listener);
      footerList[i].setAdapter(footerAdapter[i]);
      footerList[i].setLayoutManager(new LinearLayoutManager(activity));
    }

    rowsContainer = content.findViewById(R.id.grid);
    rowsViewManager = new GridViewManager(activity, syncone, rowsContainer, gridManager, campoEditorManager, false, true);

    scroll.setOnScrollChangeListener(this);
  }

  public GridViewManager getRowsViewManager() {
    return rowsViewManager;
  }

  @Override
  public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    if (rowsContainer == null || rowsViewManager == null) return;

    int[] rowsLocation = new int[2];
    int[] scrollLocation = new int[2];
    rowsContainer.getLocationInWindow(rowsLocation);
    scroll.getLocationInWindow(scrollLocation);

    // Positions are in window coordinates. For example, with the scroll's top at y=200 and the
    // grid's top scrolled up to y=150, the offset is 50. While the grid still starts below the
    // scroll's top, the value is negative.
    rowsViewManager.setHeaderOffset(scrollLocation[1] - rowsLocation[1]);
  }

  public void unload() {
    headerAdapter.unload();
    // fewer than three footers leave some adapters unset
    for (int i=0; i<footerAdapter.length; i++) if (footerAdapter[i] != null) footerAdapter[i].unload();
    // Adapters and grid are unloaded while their views are still bound and attached. Only then are
    // the bindings cleared and the views removed.
    rowsViewManager.unload();

    viewUnbinder.unbind();
    viewContainer.removeAllViews();
    viewContainer = null;
  }

}
