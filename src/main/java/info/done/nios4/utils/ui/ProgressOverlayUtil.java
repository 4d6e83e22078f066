/*
 * Shows a progress overlay inside a container supplied by the caller. It fades in, can show a
 * message and a determinate progress bar, and fades out again. While it is shown it holds a
 * partial wake lock, which hide or unbind releases. Its state can be saved to a Bundle and
 * restored from one across recreation. After unbind, every method except isVisible returns without
 * effect.
 */
package info.done.nios4.utils.ui;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ProgressOverlayUtil {

    /**
     * Progress is stored in thousandths, so a percentage keeps one decimal: 42.5 percent becomes
     * 425.
     */
    private static final int PROGRESS_BAR_MAX = 1000;

    @BindView(R.id.progress_bar)
    MaterialProgressBar progressBar;
    @BindView(R.id.message)
    TextView message;
    @BindInt(R.integer.overlay_fade_duration)
    int animationDuration;

    private ViewGroup view;
    private Unbinder unbinder;

    private boolean isVisible;

    private PowerManager.WakeLock wakeLock;

    public ProgressOverlayUtil(final Context context, final View rootView) {
        // The root must be a ViewGroup because the overlay layout is inflated into it. It starts
        // hidden and fully transparent, and because it is clickable it takes taps, so views
        // underneath get none.
        view = (ViewGroup)rootView;
        view.setVisibility(View.GONE);
        view.setAlpha(0.0f);
        isVisible = false;
        view.setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.overlay_progress, view);
        // Binding must come after inflation, since the progress bar and message live in the
        // inflated layout, and setMax needs the bound bar.
        unbinder = ButterKnife.bind(this, view);
        progressBar.setMax(PROGRESS_BAR_MAX);
    }

    public void show() {
        if (view == null) {
            return;
        }

        // Each show starts blank: no message, progress reset, and the bar hidden until a positive
        // percentage arrives.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        message.setText("");

        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        // Clearing the listener stops a pending fade-out from setting the view GONE once this
        // fade-in takes over.
        view.animate()
                .setListener(null)
                .setDuration(animationDuration)
                .alpha(1.0f);

        PowerManager pm = (PowerManager)view.getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A lock from an earlier show is released first, so repeated show calls hold at most
            // one lock; the timeout frees it if hide is never called.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            //noinspection Wakelock
            wakeLock.acquire(2 * 60 * 60 * 1000L /*2 hours*/);
            Timber.i("Wake lock acquired");
        }

        isVisible = true;
    }

    public void show(String text) {
        show();
        setMessage(text);
    }

    public void setProgressPercent(float value) {
        if (view == null) {
            return;
        }

        // Value is a percentage, and zero or less hides the bar. For 37.5 the progress is 37.5 /
        // 100 * 1000 = 375.
        progressBar.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        int progress = (int)(value / 100f * PROGRESS_BAR_MAX);
        // The animated setProgress overload exists only from API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public void setMessage(String text) {
        if (view == null) {
            return;
        }

        message.setText(text);
    }

    public void hide() {
        if (view == null || !isVisible) {
            return;
        }

        view.clearAnimation();
        view.animate()
                .setDuration(animationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // isVisible is checked again when the fade ends, so a show called in the
                        // meantime keeps the overlay on screen.
                        if (!isVisible && view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                })
                .alpha(0.0f);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Timber.i("Wake lock released");
        }

        isVisible = false;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        final boolean isVisible = savedInstanceState.getBoolean("visible");
        if (isVisible) {
            // Missing keys read as false, null and 0. An empty Bundle, which saveInstanceState
            // returns after unbind, therefore leads to hide.
            show(StringUtils.defaultIfBlank(savedInstanceState.getString("message"), ""));
            setProgressPercent(savedInstanceState.getFloat("progressPercent"));
        } else {
            hide();
        }
    }

    public Bundle saveInstanceState() {
        Bundle bundle = new Bundle();

        if (view != null) {
            bundle.putBoolean("visible", isVisible);
            // Progress is turned back into a percentage, so 425 of 1000 gives 42.5, the form
            // setProgressPercent expects on restore.
            bundle.putFloat("progressPercent", progressBar.getProgress() / (float)PROGRESS_BAR_MAX * 100f);
            bundle.putString("message", message.getText().toString());
        }

        return bundle;
    }

    public void unbind() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Timber.i("Wake lock released");
        }
        // Clearing view turns every later call into a no-op through the null checks. This matters
        // because unbinder.unbind sets progressBar and message to null.
        view = null;
        unbinder.unbind();
    }
}
