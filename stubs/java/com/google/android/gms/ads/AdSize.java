// Stand-in for play-services-ads (not served): loads and shows no ads.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
