/*
 * Builds the main-menu pager's pages once, in the constructor, from singleton flags, then hands
 * them to a pager by position. The requirements list, main menu and pre-order views are each added
 * only when their flag is true, at indexes from the superclass. instantiateItem attaches a page to
 * the container, and updatePages asks a pre-order page to recheck its switch.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.order.OrderManager;
import app.payment.PaymentManager;

import java.util.List;

import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import requirements.RequirementsManager;

public class MenuPagerAdapter
        extends MainMenuPagerAdapter {

    public MenuPagerAdapter(Context context, MainMenuContainer.Listener listener, MenuSelectRequirementsListView.RequirementsListListener requirementsListener, MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        super();

        // Pages are built only into an empty list, so any pages already present are kept as they
        // are.
        if (pages.isEmpty()) {
            // Runs before the inserts below, which use currentPosition and pageMode as insertion
            // indexes.
            updatePageMode();

            boolean cashEnabled = PaymentManager.getInstance().isCashNotBlocked();
            boolean requirementsEnabled = RequirementsManager.getInstance().hasRequirements();
            boolean promoEnabled = OrderManager.getInstance().isPreOrderEnabled();

            if (requirementsEnabled) {
                MenuSelectRequirementsListView menuSelectRequirementsListView = new MenuSelectRequirementsListView(context);
                menuSelectRequirementsListView.setListener(requirementsListener);
                pages.add(0, menuSelectRequirementsListView);
            }

            if (cashEnabled) {
                MainMenuContainer mainMenuContainer = new MainMenuContainer(context);
                mainMenuContainer.setListener(listener);
                // List.add(index) needs index <= size; with requirements off the list is empty
                // here, so this works only when currentPosition is 0.
                pages.add(currentPosition, mainMenuContainer);
            }

            if (promoEnabled) {
                MenuSelectPreOrderView menuPreOrderView = new MenuSelectPreOrderView(context);
                menuPreOrderView.setListener(preOrderListener);
                pages.add(pageMode, menuPreOrderView);
            }

        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseOverScrollView view;

        // A position matching none of currentPosition, offset or pageMode falls back to the
        // currentPosition page; a page that is not a BaseOverScrollView throws ClassCastException.
        if (position == currentPosition) {
            view = (BaseOverScrollView) pages.get(currentPosition);
        }
        else if (position == offset) {
            view = (BaseOverScrollView) pages.get(offset);
        }
        else if (position == pageMode) {
            view = (BaseOverScrollView) pages.get(pageMode);
        }
        else {
            view = (BaseOverScrollView) pages.get(currentPosition);
        }
        // The pager uses the returned view as its key for this position.
        container.addView(view);
        return view;
    }

    /**
     * Does nothing; the page list stays as the constructor built it.
     */
    @Override
    public void refreshPages() {
    }

    @Override
    public void updatePages() {
        // Null or empty lists are skipped without notifying anything.
        if (pages != null && !pages.isEmpty()) {
            // Only the first pre-order page is notified
            for (View v : pages) {
                if (v instanceof MenuSelectPreOrderView) {
                    ((MenuSelectPreOrderView)v).checkSwitchDelayed();
                    break;
                }
            }
        }

    }

}
