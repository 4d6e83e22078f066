/*
 * Changes how the clustering library draws MappaClusterItem points. Groups of two or more items
 * become cluster icons, and a marker looked up through getMarker is made mostly transparent before
 * it is returned.
 */
package info.done.nios4.moduli.mappa;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class MappaClusterRenderer extends DefaultClusterRenderer<MappaClusterItem> {

  public MappaClusterRenderer(Context context, GoogleMap map, ClusterManager<MappaClusterItem> clusterManager) {
    super(context, map, clusterManager);
  }

  @Override
  protected boolean shouldRenderAsCluster(Cluster<MappaClusterItem> cluster) {
    return cluster.getSize() > 1;
  }

  @Override
  public Marker getMarker(MappaClusterItem item) {
    // An item that is not drawn at the moment has no marker, hence the null check. The 0.3 alpha
    // is applied at each lookup.
    Marker mark = super.getMarker(item);
    if (mark != null) {
      mark.setAlpha(0.3f);
    }
    return mark;
  }
}
