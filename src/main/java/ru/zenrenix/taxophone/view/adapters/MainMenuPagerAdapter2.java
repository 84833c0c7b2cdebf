/*
 * Builds and serves main-menu pages held in the inherited pages list: an optional
 * MainMenuContainer first and a MainMenuRequirementsView at index offset. The constructor fills
 * the list only when it is empty. instantiateItem adds the stored page to the container, and
 * refreshPages and updatePages switch the requirements view to its requirements tab or its
 * pre-order tab.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuRequirementsView;

public class MainMenuPagerAdapter2 extends MainMenuPagerAdapter {
        /**
         * The menu container is added only while PaymentManager reports cash as not blocked.
         * pages.add(offset, ...) needs offset to be no larger than the number of pages already
         * present, so 0 when the container was skipped; otherwise List.add throws
         * IndexOutOfBoundsException.
         */
        public MainMenuPagerAdapter2(Context context,
                                      MainMenuContainer.Listener listener,
                                      MainMenuRequirementsView.RequirementsViewListener requirementsListener) {
            if (pages.isEmpty()) {
                updatePageMode();
                if (PaymentManager.getInstance().isCashNotBlocked()) {
                    MainMenuContainer mainMenuContainer = new MainMenuContainer(context);
                    mainMenuContainer.setListener(listener);
                    pages.add(0, mainMenuContainer);
                }

                MainMenuRequirementsView requirementsView = new MainMenuRequirementsView(context);
                requirementsView.setListener(requirementsListener);
                pages.add(offset, requirementsView);
            }
        }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Object view;
        // Every branch ends up reading pages.get(position), since each compared index equals
        // position.
        if (position == currentPosition) {
            view = pages.get(currentPosition);
        } else if (position == offset) {
            view = pages.get(offset);
        } else {
            view = pages.get(position);
        }

        // A page that is not a BaseOverScrollView throws ClassCastException here.
        BaseOverScrollView nestedScrollView = (BaseOverScrollView) view;
        container.addView(nestedScrollView);
        return nestedScrollView;
    }

    @Override
    public void refreshPages() {
        if (!pages.isEmpty()) {
            // With two pages the requirements view is expected at offset, and with one page at
            // index 0; other sizes, or another view in that slot, change nothing.
            if (pages.size() == 2) {
                if (pages.get(offset) instanceof MainMenuRequirementsView) {
                    ((MainMenuRequirementsView) pages.get(offset)).selectRequirementsTab();
                } else {
                    return;
                }
            } else if (pages.size() == 1) {
                if (pages.get(0) instanceof MainMenuRequirementsView) {
                    ((MainMenuRequirementsView) pages.get(0)).selectRequirementsTab();
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void updatePages() {
        if (!pages.isEmpty()) {
            // Uses the same lookup as refreshPages but selects the pre-order tab.
            if (pages.size() == 2) {
                if (pages.get(offset) instanceof MainMenuRequirementsView) {
                    ((MainMenuRequirementsView) pages.get(offset)).selectPreOrderTab();
                } else {
                    return;
                }
            } else if (pages.size() == 1) {
                if (pages.get(0) instanceof MainMenuRequirementsView) {
                    ((MainMenuRequirementsView) pages.get(0)).selectPreOrderTab();
                } else {
                    return;
                }
            }
        }
    }
}
