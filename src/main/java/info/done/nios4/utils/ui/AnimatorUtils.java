package info.done.nios4.utils.ui;

import android.animation.Animator;

public final class AnimatorUtils {

    /**
     * Does nothing on every event, so a subclass overrides only the ones it needs.
     */
    public static class Listener implements Animator.AnimatorListener {
        @Override public void onAnimationStart(Animator animation) {}
        @Override public void onAnimationEnd(Animator animation) {}
        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
    }

}
