/*
 * Base activity whose int setContentView behaves normally unless the is_tablet boolean resource is
 * true. In that case it wraps the layout in a centred, height-capped container over an
 * overlay-coloured frame. On a fresh start, not a restore recorded in onCreate, the container
 * begins one screen height below and slides up after a delay. onBackPressed slides it back down
 * and only performs the real back navigation when that animation ends. A non-null popupContainer
 * marks popup mode for back handling, and displayMetrics is filled in the same branch.
 */
package info.done.nios4.utils.ui;

import android.animation.Animator;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import info.done.nios4.R;
import info.done.nios4.reminders.PushNotificationReceiverActivity;

/**
 * On smartphones the content view is set as usual.
 * On tablets the content is inflated into a popup container centered over a semitransparent overlay,
 * sliding in when shown and sliding out when going back.
 */
public abstract class PopupActivity extends PushNotificationReceiverActivity {

  private MaxHeightFrameLayout popupContainer = null;
  private DisplayMetrics displayMetrics;
  private boolean isPopup = false;
  private boolean isRestoring = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setContentView reads this flag, so it relies on being called after super.onCreate has run
    // here.
    isRestoring = savedInstanceState != null;
  }

  @Override
  public void setContentView(int layoutResID) {
    //On smartphone set the layout as usual
    if (!getResources().getBoolean(R.bool.is_tablet)) {
      isPopup = false;
      super.setContentView(layoutResID);

      //On tablet inflate the layout into a framelayout serving as the popup
    } else {
      isPopup = true;
      FrameLayout layout = new FrameLayout(this);
      layout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.overlay, getTheme()));

      //Get the maximum height the popup will occupy, also used as its width
      int maxHeight = getResources().getDimensionPixelSize(R.dimen.popup_container_size);
      int margin = getResources().getDimensionPixelSize(R.dimen.popup_container_margin);

      //Create the container for the actual content and add to the layout
      popupContainer = new MaxHeightFrameLayout(this);
      popupContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.background, getTheme()));
      popupContainer.setMaxHeight(maxHeight);
      // The width equals popup_container_size and the height matches the parent minus margins, but
      // it is capped to the same size by setMaxHeight. That makes the popup at most square.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(maxHeight, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
      lp.setMargins(0, margin, 0, margin);
      layout.addView(popupContainer, lp);

      LayoutInflater.from(this).inflate(layoutResID, popupContainer, true);
      // This resolves to the View overload, not this int override, so it does not recurse.
      setContentView(layout);

      displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      if (!isRestoring) {
        overridePendingTransition(R.anim.popup_fade_in, R.anim.popup_none);
        // Starting a full display height down puts the container below the visible area until the
        // slide-up runs.
        popupContainer.setTranslationY(displayMetrics.heightPixels);
        // The slide-up waits one popup_animation_duration and then takes another one to reach its
        // final position.
        popupContainer.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                       popupContainer.clearAnimation();
                                       popupContainer.animate().translationY(0).setDuration(getResources().getInteger(R.integer.popup_animation_duration));
                                     }
                                   },
                getResources().getInteger(R.integer.popup_animation_duration));
      }

      //Rounded corners
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        popupContainer.setOutlineProvider(new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            // The outline is rebuilt from the current size. Together with setClipToOutline, this
            // clips the content to the rounded corners.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimension(R.dimen.popup_border_radius));
          }
        });
        popupContainer.setClipToOutline(true);
      }
    }
  }

  public boolean isPopup() {
    return isPopup;
  }

  @Override
  public void onBackPressed() {
    if (popupContainer != null) {
      // displayMetrics is set in the same branch as popupContainer, so it is non-null here. The
      // actual back step is deferred to the end of the slide-down.
      popupContainer.animate().translationY(displayMetrics.heightPixels).setDuration(getResources().getInteger(R.integer.popup_animation_duration)).setListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // The qualified super call skips this override; calling onBackPressed() would start the
          // animation again.
          PopupActivity.super.onBackPressed();
          // Set after the back step so that the closing transition fades out.
          overridePendingTransition(R.anim.popup_none, R.anim.popup_fade_out);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
    } else
      super.onBackPressed();
  }
}
