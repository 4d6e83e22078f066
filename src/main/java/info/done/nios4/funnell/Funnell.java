/*
 * Decides on each launch whether a promotional banner is due, then shows it as a dialog.
 * countLaunchesAndGetBanner keeps a launch counter and a rotation index in a private
 * SharedPreferences file, and returns a banner from FunnellBanners.BANNERS once every
 * SHOW_EVERY_LAUNCHES launches. The caller passes that banner to showBanner, which fills the
 * dialog with its texts, image and colours. Clicks open FunnellWebViewActivity on the banner URL,
 * or an optional extra activity.
 */
package info.done.nios4.funnell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.App;
import info.done.nios4.R;

import timber.log.Timber;

public final class Funnell {
  /**
   * One banner: string resources for text, call to action and optional extra link, an image
   * resource, two colours, a target URL and an optional activity for the extra link.
   */
  public static class Banner {
    public String internalName;
    public int textRes;
    public int textCtaRes;
    public int imageRes;
    public int bgColor;
    public int fgColor;
    public String url;
    public int additionalLinkTextRes = 0;
    public Class<? extends Activity> additionalLinkActivity = null;

    public Banner(
      String internalName,
      int textRes,
      int textCtaRes,
      int imageRes,
      String bgColor,
      String fgColor,
      String url
    ) {
      this(internalName, textRes, textCtaRes, imageRes, bgColor, fgColor, url, 0, null);
    }

    /**
     * Colours go through Color.parseColor, so a string such as "#FF8800" is accepted and an
     * unparsable one throws IllegalArgumentException here. An additionalLinkTextRes of 0 means no
     * extra link.
     */
    public Banner(
      String internalName,
      int textRes,
      int textCtaRes,
      int imageRes,
      String bgColor,
      String fgColor,
      String url,
      int additionalLinkTextRes,
      Class<? extends Activity> additionalLinkActivity
    ) {
      this.internalName = internalName;
      this.textRes = textRes;
      this.textCtaRes = textCtaRes;
      this.imageRes = imageRes;
      this.bgColor = Color.parseColor(bgColor);
      this.fgColor = Color.parseColor(fgColor);
      this.url = url;
      this.additionalLinkTextRes = additionalLinkTextRes;
      this.additionalLinkActivity = additionalLinkActivity;
    }
  }

  /**
   * Every call advances the counter, so it must be called once per launch. With
   * SHOW_EVERY_LAUNCHES 5 and the counter at 1, calls one to four return null and raise it to 5.
   * The fifth call resets it to 1, bumps INDEX and returns a banner. With an empty banner array it
   * returns null and leaves the preferences alone.
   */
  public static Banner countLaunchesAndGetBanner(Context context) {
    if (FunnellBanners.BANNERS.length == 0) {
      Timber.i("No banner, funnels disabled");
      return null;
    }
    SharedPreferences sp = context.getSharedPreferences("FUNNELL", Context.MODE_PRIVATE);
    // A missing counter defaults to 1, so the first launch counts as one.
    int launches = sp.getInt("LAUNCHES", 1);
    Timber.i("Counted %d launches, %d needed till next banner", launches, FunnellBanners.SHOW_EVERY_LAUNCHES);
    if (launches >= FunnellBanners.SHOW_EVERY_LAUNCHES) {
      int count = sp.getInt("INDEX", 0);
      sp.edit().putInt("LAUNCHES", 1).putInt("INDEX", count + 1).apply();
      // INDEX only grows, and the modulo makes the rotation wrap: with 3 banners, INDEX 4 picks
      // banner 1.
      int index = count % FunnellBanners.BANNERS.length;
      Timber.i("Banner will be displayed: %d", index);
      return FunnellBanners.BANNERS[index];
    } else {
      sp.edit().putInt("LAUNCHES", launches + 1).apply();
      return null;
    }
  }

  /**
   * The dialog cannot be cancelled. It closes through the Close button, or through the click area
   * or extra link, which also open their target.
   */
  public static void showBanner(final Activity activity, final Banner banner) {
    final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_funnell_banner, null);
    layout.findViewById(R.id.image_wrapper).setBackgroundColor(banner.bgColor);
    ((ImageView) layout.findViewById(R.id.image)).setImageResource(banner.imageRes);
    final TextView text = layout.findViewById(R.id.text);
    text.setText(banner.textRes);
    text.setTextColor(banner.fgColor);
    final TextView cta = layout.findViewById(R.id.cta);
    cta.setText(banner.textCtaRes);
    cta.setTextColor(banner.fgColor);
    // The extra link is shown only for a positive text resource. Its click handler is attached
    // further down only when additionalLinkActivity is set.
    if (banner.additionalLinkTextRes > 0) {
      final TextView additionalLink = layout.findViewById(R.id.additional_link);
      additionalLink.setText(banner.additionalLinkTextRes);
      additionalLink.setTextColor(banner.fgColor);
      additionalLink.setVisibility(View.VISIBLE);
    } else
      layout.findViewById(R.id.additional_link).setVisibility(View.GONE);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(null);
    builder.setMessage(null);
    builder.setView(layout);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.CLOSE, null);
    final AlertDialog dialog = builder.show();
    // A width of 10 px or less is ignored and the dialog keeps its default width.
    if (dialog.getWindow() != null) {
      int dialogWidth = activity.getResources().getDimensionPixelSize(R.dimen.funnell_image_width);
      if (dialogWidth > 10)
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    ((App) activity.getApplication()).analyticsSendScreen(String.format("Funnell banner: %s", banner.internalName));
    layout.findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses before launching, so the dialog does not stay behind the web view; the
        // internal name travels along for analytics.
        dialog.dismiss();
        FunnellWebViewActivity.startActivity(activity, banner.url, banner.internalName);
      }
    });
    if (banner.additionalLinkActivity != null) {
      layout.findViewById(R.id.additional_link).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          activity.startActivity(new Intent(activity, banner.additionalLinkActivity));
        }
      });
    }
  }
}
