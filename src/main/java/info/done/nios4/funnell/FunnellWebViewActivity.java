package info.done.nios4.funnell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.reminders.PushNotificationReceiverActivity;
import info.done.nios4.utils.ui.ViewUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class FunnellWebViewActivity extends PushNotificationReceiverActivity {
  @BindView(R.id.web_view) WebView webView;
  @BindView(R.id.progress) View progress;

  /**
   * Marker events; posting them sticky lets a subscriber that registers after this screen closes
   * still receive them.
   */
  public static class ActionAddons {}
  public static class ActionUpgradeCloud {}

  public static void startActivity(Context ctx, String url, String funnellBannerName) {
    Intent i = new Intent(ctx, FunnellWebViewActivity.class);
    i.putExtra("url", url);
    i.putExtra("funnellBannerName", funnellBannerName);
    ctx.startActivity(i);
  }

  /**
   * Wall-clock millis of the last onPageFinished; null until the first page finishes.
   */
  private Long onPageFinishedTime = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_funnell_web_view);
    ButterKnife.bind(this);
    // The enter animation plays only on first creation, not when the activity is recreated from
    // saved state.
    if (savedInstanceState == null)
      overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
    webView.getSettings().setTextZoom(100);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // upgrade-cloud and add-ons post their events; any other action only closes the screen.
        if (url.startsWith("action://")) {
          String action = url.substring("action://".length());
          if (action.equals("upgrade-cloud"))
            EventBus.getDefault().postSticky(new ActionUpgradeCloud());
          else if (action.equals("add-ons"))
            EventBus.getDefault().postSticky(new ActionAddons());
          finish();
          return true;
        } else {
          // Navigation before any page has finished, or within 500 ms after one did, such as a
          // load-time redirect, stays in the WebView. Anything later opens the browser. Example:
          // finish at t=10000, a link at t=10300 loads in place, one at t=10600 opens the browser.
          if (onPageFinishedTime != null && onPageFinishedTime < new Date().getTime() - 500) {
            // Aprire link esterni nel browser di sistema
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
          }
          return false;
        }
      }
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        ViewUtils.setVisibility(progress, true);
      }
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onPageFinishedTime = new Date().getTime();
        ViewUtils.setVisibility(progress, false);
      }
    });
    // The parameters are appended after any existing query, so "p?a=1" becomes
    // "p?a=1&embed=1&lang=…".
    Uri.Builder builder = Uri.parse(getIntent().getStringExtra("url")).buildUpon();
    builder.appendQueryParameter("embed", "1");
    builder.appendQueryParameter("lang", getString(R.string.LANG));
    webView.loadUrl(builder.build().toString());
  }

  @Override
  protected void onStart() {
    super.onStart();
    ((App) getApplication()).analyticsSendScreen(String.format("Funnell web view: %s", getIntent().getStringExtra("funnellBannerName")));
  }

  /**
   * Both exit paths replace the default transition with a fade-out.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
  }

  @Override
  protected void notificationGoRequest(Callback callback) {
    finish();
    callback.go(this);
  }
}
