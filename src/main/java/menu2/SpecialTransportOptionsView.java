package menu2;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * The special transport options of the main menu: which machine is picked (-1 for none), going back
 * out of the list, and refreshing it.
 */
public class SpecialTransportOptionsView extends BaseOverScrollView {

    public interface Listener {
        void onDragStarted();

        void onBottomViewRequested();

        void onAdditionalVisibilityChanged(boolean isVisible);

        void setCrewTypesViewSelectable(boolean selectable);

        void onCrewTypeUpdated();

        void onCrewTypesTabClick();

        void onPartnerRequested();

        void showPagerPage();

        void onSelectionChanged();
    }

    private Listener listener;
    private int selectedIndex = -1;

    public SpecialTransportOptionsView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Clears the picked machine. */
    public void cancel() {
        selectedIndex = -1;
    }

    /** Returns true when a picked machine was cleared by the back press. */
    public boolean handleBack() {
        if (selectedIndex == -1) {
            return false;
        }
        cancel();
        return true;
    }

    public void refreshItems() {
        onContentReady();
    }

    public void refresh() {
        onContentReady();
    }

    @Override
    public void onContentReady() {
    }
}
