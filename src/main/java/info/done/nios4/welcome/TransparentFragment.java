package info.done.nios4.welcome;

import androidx.fragment.app.Fragment;

/**
 * Base of the welcome and create-database steps.
 */
public abstract class TransparentFragment extends Fragment {
}
