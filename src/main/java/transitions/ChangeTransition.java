package transitions;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

/**
 * Moves and resizes the views that stay while the ones that come or go fade, all at once.
 */
public class ChangeTransition extends TransitionSet {
    public ChangeTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).addTransition(new Fade());
    }
}
