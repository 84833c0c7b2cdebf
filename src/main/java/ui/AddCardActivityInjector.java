/*
 * Static setters that write the menu view and the card view straight into fields of an
 * AddCardActivity instance.
 */
package ui;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

/**
 * Внедрение зависимостей в {@link AddCardActivity}.
 */
public final class AddCardActivityInjector {

    public static void setView(AddCardActivity activity, MainMenuView view) {
        activity.menuView = view;
    }

    public static void setActionView(AddCardActivity activity, CardView actionView) {
        activity.cardView = actionView;
    }

}
