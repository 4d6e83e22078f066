// Stand-in for the android-rate fork (not served): told which button (view id) of the rate dialog was clicked.
package hotchemi.android.rate;

public interface OnClickButtonListener {
    void onClickButton(int which);
}
