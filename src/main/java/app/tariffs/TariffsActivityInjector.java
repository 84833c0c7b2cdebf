/*
 * Writes the presenter and the web tariffs controller straight into a TariffsActivity's fields.
 * Each setter overwrites the current value without checking for null.
 */
package app.tariffs;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public final class TariffsActivityInjector {

    public static void injectPresenter(TariffsActivity target,
                                       TariffsView2 presenter) {
        target.presenter = presenter;
    }

    public static void injectWebController(TariffsActivity target,
                                           WebTariffsView webController) {
        target.webTariffsView = webController;
    }
}
