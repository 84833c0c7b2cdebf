/*
 * Holds the pre-screen's listener and display type, with no content of its own to load.
 * setListener and setDisplayType only store what they are given, and initialize passes the stored
 * type back through setDisplayType.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import app.address3.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * The screen before the main menu: where to go, or the order templates to start from. Whether it
 * offers a destination follows its display type.
 */
public class MenuPreScreenView extends BaseOverScrollView {

    public enum DisplayType {
        CAN_USE_DESTINATION, NOT_USE_DESTINATION
    }

    public interface PreScreenListener {
        void onPreScreenSwitch();

        void onPreScreenTemplateClick(AddressBeforeCreating template, boolean pendingOrder);

        void onStartClicked();

        void onArrivalRequested();

        void expandMainMenu();

        void onDragHeightChanged(int height);

        void onMainMenuDismissed();

        void onDismiss();
    }

    private PreScreenListener listener;
    /**
     * Stays CAN_USE_DESTINATION until setDisplayType is called.
     */
    private DisplayType displayType = DisplayType.CAN_USE_DESTINATION;

    public MenuPreScreenView(Context context) {
        super(context);
    }

    public void initialize() {
        // Reapplies the current type; with the setter as written this leaves the field as it was.
        setDisplayType(displayType);
    }

    public void setListener(PreScreenListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    public void onContentReady() {
    }
}
