package info.done.nios4.funnell;

/**
 * Banners are shown every n launches
 */
public final class FunnellBanners {
  /**
   * An empty BANNERS makes countLaunchesAndGetBanner return null at once without counting
   * launches.
   */
  public static final int SHOW_EVERY_LAUNCHES = 5;
  public static final Funnell.Banner[] BANNERS = new Funnell.Banner[0];
}
