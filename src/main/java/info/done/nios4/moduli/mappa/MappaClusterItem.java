/*
 * Holds one map point for the clustering library: a fixed position plus an optional title and
 * snippet. Null or blank text is returned as an empty string, so these getters never return null.
 */
package info.done.nios4.moduli.mappa;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.apache.commons.lang3.StringUtils;

public class MappaClusterItem implements ClusterItem {
  /**
   * Set once in the constructor and never replaced.
   */
  private LatLng position;
  private String  title = null;
  private String  snippet = null;

  public MappaClusterItem(double lat, double lng) {
    this(lat, lng, null, null);
  }

  public MappaClusterItem(double lat, double lng, String title, String snippet) {
    this.position = new LatLng(lat, lng);
    this.title = title;
    this.snippet = snippet;
  }

  @Override
  public LatLng getPosition() {
    return this.position;
  }

  @Override
  public String getTitle() {
    return StringUtils.defaultIfBlank(title, "");
  }

  @Override
  public String getSnippet() {
    return StringUtils.defaultIfBlank(snippet, "");
  }
}
