package base;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs: a DialogFragment that is shown only while its host can still take
 * it, and that closes dialogs by the tag they were shown with.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Dismisses the dialog shown under tag; does nothing when no dialog has that tag.
     */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static void dismissAll(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the dialog unless it is already added or the host has saved its state, when showing
     * would throw.
     */
    public void showDialog(FragmentManager fragmentManager, String tag) {
        if (!isAdded() && !fragmentManager.isStateSaved()) {
            show(fragmentManager, tag);
        }
    }

    /**
     * Same as showDialog, and nothing is shown once the activity is finishing.
     */
    public void showWithActivity(FragmentManager fragmentManager, String tag, Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            showDialog(fragmentManager, tag);
        }
    }

    /**
     * Shows the dialog even after the host has saved its state, for results that arrive late.
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    /**
     * Closes the dialog shown under tag in the fragment manager this dialog belongs to.
     */
    protected void dismissByTag(String tag) {
        if (isAdded()) {
            dismissByTag(getParentFragmentManager(), tag);
        }
    }
}
