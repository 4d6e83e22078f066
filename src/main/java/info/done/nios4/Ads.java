/*
 * Sets up the mobile ads SDK and inserts a banner into an activity's banner wrapper. Both steps
 * are gated by a boolean resource. The banner is shown only for users without a purchase and only
 * while the current database is the free kind. Otherwise the wrapper is emptied and collapsed.
 */
package info.done.nios4;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseUnlock;

public final class Ads {

    private static final String BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final AdSize BANNER_SIZE = AdSize.SMART_BANNER;
    private static final int BANNER_SIZE_LAYOUT_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;

    public static void initialize(Context context) {
        // When ads are disabled by configuration, the SDK is never initialized.
        if (context.getResources().getBoolean(R.bool.config_enable_ads)) {
            MobileAds.initialize(context, context.getResources().getString(R.string.config_admob_app_id));
        }
    }

    public static void setupBanner(Activity activity) {

        if (activity.getResources().getBoolean(R.bool.config_enable_ads)) {

            FrameLayout wrapper = activity.findViewById(R.id.ad_banner_wrapper);
            // Activities whose layout lacks the wrapper are left untouched.
            if (wrapper != null) {

                // A purchase or a non-free database removes any banner already present and
                // collapses the wrapper, so it takes no space.
                if (PurchaseUnlock.isPurchased(activity) || !DatabaseManager.isCurrentDatabaseGratis(activity)) {
                    wrapper.removeAllViews();
                    wrapper.setVisibility(View.GONE);
                    return;
                }

                wrapper.setVisibility(View.VISIBLE);

                PublisherAdView adView = new PublisherAdView(activity);

                adView.setAdSizes(BANNER_SIZE);
                adView.setAdUnitId(BANNER_UNIT_ID);

                // The banner spans the wrapper's width, takes its own height and is centered.
                FrameLayout.LayoutParams wrapperLayoutParams = new FrameLayout.LayoutParams(BANNER_SIZE_LAYOUT_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                wrapper.addView(adView, wrapperLayoutParams);

                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }
}
