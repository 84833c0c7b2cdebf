/*
 * Base for the main menu pager, whose pages are AbstractMenuView instances held in pages and
 * filled by subclasses. Each page object is the view itself, so isViewFromObject compares by
 * identity and destroyItem removes that view from the container. updatePageMode derives the
 * current page, offset and payment page from the order-map, cash and requirements settings. The
 * pause, show and resume calls act on the page at currentPosition only when it is a
 * MainMenuContainer.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.AbstractMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;

import app.order.OrderManager;

import requirements.RequirementsManager;

public abstract class MainMenuPagerAdapter extends PagerAdapter {

    public int pageMode;
    protected List<AbstractMenuView> pages = new ArrayList<>();
    public int offset;
    /**
     * Set by updatePageMode: 1 when the order map and requirements are both on, otherwise 0.
     */
    public int currentPosition;

    public void releasePages() {
        // Drops the subscriptions of every non-null page; the list itself is kept.
        if (pages != null && !pages.isEmpty()) {
            for (AbstractMenuView page : pages) {
                if (page != null) {
                    page.clearSubscriptions();
                }
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    public void pauseCurrentPage() {
        if (pages != null && pages.size() > currentPosition) {
            // currentPosition is checked against pages.size() here.
            BaseOverScrollView abstractMenuView = pages.get(currentPosition);
            if (abstractMenuView instanceof MainMenuContainer) {
                ((MainMenuContainer) abstractMenuView).onPause();
            }
        }
    }

    public void showCurrentPage() {
        if (pages != null && pages.size() > currentPosition) {
            BaseOverScrollView abstractMenuView = pages.get(currentPosition);
            if (abstractMenuView instanceof MainMenuContainer) {
                ((MainMenuContainer) abstractMenuView).onContentReady();
            }
        }
    }

    public void resumeCurrentPage() {
        // Same as showCurrentPage, but acts only while cash is not blocked.
        if (pages != null && pages.size() > currentPosition && PaymentManager.getInstance().isCashNotBlocked()) {
            BaseOverScrollView abstractMenuView = pages.get(currentPosition);
            if (abstractMenuView instanceof MainMenuContainer) {
                ((MainMenuContainer) abstractMenuView).onContentReady();
            }
        }
    }

    // pageMode counts the optional pages (cash and requirements) that are enabled
    void updatePageMode() {
        boolean currentCash = PaymentManager.getInstance().isCashNotBlocked();
        boolean currentRequirement = RequirementsManager.getInstance().isEnabled();
        // With the order map on, the offset is 0 and the current page moves to 1 when requirements
        // are on. Without it, the current page is 0 and the offset becomes 1 when cash is on.
        // Example: map off, cash on, requirements off gives offset 1, currentPosition 0, pageMode
        // 1 and paymentPage 0.
        if (OrderManager.getInstance().isOrderMapEnabled()) {
            offset = 0;
            currentPosition = currentRequirement ? 1 : 0;
            pageMode = currentCash ? (currentRequirement ? 2 : 1) : (currentRequirement ? 1 : 0);
        } else {
            currentPosition = 0;
            offset = currentCash ? 1 : 0;
            pageMode = currentCash ? (currentRequirement ? 2 : 1) : (currentRequirement ? 1 : 0);
        }
        paymentPage = currentPosition;
    }

    public List<AbstractMenuView> getPages() {
        return pages;
    }

    public abstract void refreshPages();

    public abstract void updatePages();

    /** The payment page: the first, after the requirements page with the order map. */
    public int paymentPage;
}
