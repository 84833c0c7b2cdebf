package qk;

import android.content.res.Resources;

import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask.AnimationCallback;

/**
 * What the panel animation builders share: the resources for their dimensions, the tallest the
 * panels may grow (maxHeight) less the part kept for the header (heightOffset), and the callback
 * given for each step.
 */
public abstract class BaseAnimatorController {
    protected final Resources resources = TaxophoneApplication.getApplication().getResources();
    protected int maxHeight;
    protected int heightOffset;

    /**
     * The callback for step index, or null when fewer callbacks were passed.
     */
    protected AnimationCallback getCallback(List<AnimationCallback> callbacks, int index) {
        return index < callbacks.size() ? callbacks.get(index) : null;
    }
}
