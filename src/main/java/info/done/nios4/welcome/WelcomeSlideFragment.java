/*
 * Shows one page of the welcome slideshow. The slide number passed to newInstance picks the
 * layout, is reported to analytics in onStart, and the proceed button hands control to
 * WelcomeActivity.start().
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;

public class WelcomeSlideFragment extends Fragment {
    private int slide;
    private Unbinder unbinder;

    public WelcomeSlideFragment() {
        super();
    }

    /**
     * The slide number is stored in the arguments and read back in onCreate, so it survives
     * re-creation.
     */
    public static WelcomeSlideFragment newInstance(int slide) {
        WelcomeSlideFragment fragment = new WelcomeSlideFragment();

        Bundle args = new Bundle();
        args.putInt("slide", slide);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        slide = getArguments().getInt("slide");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int res;

        // Only 1, 2 and 3 have their own layouts. Any other number, such as 0 or 4, shows slide 1,
        // while analytics still reports the raw number, for example "Welcome: slide #4".
        if(slide == 1)
            res = R.layout.fragment_welcome_slide_1;
        else if(slide == 2)
            res = R.layout.fragment_welcome_slide_2;
        else if(slide == 3)
            res = R.layout.fragment_welcome_slide_3;
        else
            res = R.layout.fragment_welcome_slide_1;
        View view = inflater.inflate(res, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics
        if(getActivity() != null)
            ((App) getActivity().getApplication()).analyticsSendScreen("Welcome: slide #" + slide);
    }

    @OnClick(R.id.proceed) void proceed() {
        // The cast needs the host activity to be a WelcomeActivity. Any other host throws
        // ClassCastException.
        if(getActivity() != null)
            ((WelcomeActivity) getActivity()).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the button binding made in onCreateView.
        unbinder.unbind();
    }
}
