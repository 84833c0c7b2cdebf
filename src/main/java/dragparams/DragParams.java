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
    public View preScreenView;
    public View crewTypesView;
    public View bottomView;
    public boolean busCrew;
    /**
     * Whether the menu may be dragged above its main height (an order being made) or stays at
     * it (an order under way).
     */
    public boolean expandable;
}
