package dragparams;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The views a drag works on and the touch being handled, built anew for each touch event.
 */
public class DragParams {
    public ViewGroup rootLayout;
    public ViewGroup draggableContainer;
    public ViewGroup topContainer;
    public ViewGroup middleContainer;
    public ViewGroup bottomContainer;
    public View backgroundView;
    public MotionEvent event;
}
