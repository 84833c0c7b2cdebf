package holders;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The views and flags one panel animation works on: the dragged panel with its overlay, scrim,
 * header and parent, or the top and bottom containers of an order's screen, and the touch being
 * handled.
 */
public class DragHolder {
    public MotionEvent event;
    public View parent;
    public View panel;
    public View overlay;
    public View scrim;
    public View background;
    public View header;
    public View footerView;
    public View alphaView;
    public ViewGroup topContainer;
    public ViewGroup bottomContainer;
    public Content content;
    public Content orderContent;
    public String mode;
    public int minHeight;
    public int expandedTopHeight;
    public int expandedBottomHeight;
    public boolean useMode;
    public boolean selected;
    public boolean selectionMode;
    public boolean hasInfo;
    public boolean hasMargin;
    public boolean hasTopMargin;
    public boolean hasDriverPhoto;
    public boolean cornered;
    public boolean fullHeight;

    /**
     * The heights the panel's content takes in each of its states.
     */
    public interface Content {
        int getInfoTextHeight();

        int getItemHeight();

        int getItemHeightForState();

        int getItemHeightForSelection();

        int getItemHeightForAnimation();

        View getTextInfoView();
    }
}
