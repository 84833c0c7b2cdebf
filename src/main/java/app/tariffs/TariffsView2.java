package app.tariffs;

import mvp.MvpView;

import analytics.Analytics;

/**
 * A view contract tied to WebTariffsView that exposes a selection callback, the tariff list and a
 * refresh action.
 */
public interface TariffsView2 extends MvpView<WebTariffsView> {

    interface SelectionListener {
        /**
         * Receives the position that was selected.
         */
        void onSelected(int position);
    }

    // -----------------------------------------
    // Параметры
    // -----------------------------------------

    void setOnSelectionListener(SelectionListener listener);

    /**
     * The tariff list is typed as Analytics.
     */
    Analytics getTariffList();

    // -----------------------------------------
    // Методы
    // -----------------------------------------

    void refreshTariffs();
}
