package app.base;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments' base (the crew type pages, the available crews list): an AndroidX fragment.
 */
public class BaseFragment extends Fragment {
}
