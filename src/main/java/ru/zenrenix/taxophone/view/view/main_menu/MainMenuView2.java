/*
 * Hosts the main menu ViewPager and, once content is ready, builds its page adapter for the FAST
 * or FULL work mode with the stored listeners. Page swipes flow through two debounced streams. The
 * pager's onPageSelected feeds pageChangeSubject, which after 100 ms notifies the listener, marks
 * the active page and feeds selectedPageSubject; that stream, after 250 ms, sends screen analytics
 * through handlePageTab. setSelectedPage feeds the second stream directly. setWorkMode must come
 * before onContentReady, the adapter-backed methods need setupAdapter to have run, and release
 * ends both streams.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import analytics.Analytics;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.order.OrderManager;

import app.payment.PaymentManager;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter2;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import schedulers.MainScheduler;

import io.reactivex.subjects.PublishSubject;

/**
 * View, которая управляет видимым ViewPager при переключении между пунктами главного меню
 */
public class MainMenuView2 extends BaseOverScrollView {

    /**
     * Слушатель переключения страниц
     */
    public interface MenuPagerListener {
        /**
         * Срабатывает при выборе страницы
         */
        void onPageSelected(int position);

        /**
         * Вызывается по кнопке "Назад"
         */
        void onRefresh();
    }

    /**
     * Режим работы главного меню
     */
    public enum WorkMode {
        /**
         * Упрощённое главное меню
         */
        FAST,

        /**
         * Полноценное главное меню
         */
        FULL,
    }

    /**
     * Главное меню
     */
    private SmoothScrollableViewPager pager;

    /**
     * Null until onContentReady runs with a work mode set; every method that calls the adapter
     * expects it to exist.
     */
    @Nullable
    private MainMenuPagerAdapter adapter;

    /**
     * Подписка на выбор страницы
     */
    private Disposable pageSelectTimer;

    /**
     * Подписка на изменения выбранной страницы
     */
    private Disposable pageChangeTimer;

    /**
     * Нужно ли пересоздать адаптер главного меню
     */
    private boolean adapterDirty;

    /**
     * Слушатель переключения страниц
     */
    @Nullable
    private MenuPagerListener listener;

    /**
     * Слушатель кнопок способов оплаты
     */
    @Nullable
    private MainMenuContainer.Listener paymentOptionsListener;

    /**
     * Слушатель кнопки предзаказа
     */
    @Nullable
    private MenuSelectPreOrderView.PreOrderListener preOrderListener;

    /**
     * Слушатель для списка дополнительных услуг
     */
    @Nullable
    private MenuSelectRequirementsListView.RequirementsListListener requirementsListener;

    /**
     * Слушатель для раздела дополнительных услуг
     */
    @Nullable
    private MainMenuRequirementsView.RequirementsViewListener requirementsListListener;

    /**
     * Субъект переключения страниц
     */
    private final PublishSubject<Integer> pageChangeSubject = PublishSubject.create();

    /**
     * Субъект изменений выбора страниц
     */
    private final PublishSubject<Integer> selectedPageSubject = PublishSubject.create();

    /**
     * Слушатель переключения страниц ViewPager
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = getFastPageChangeListener();

    /**
     * Режим работы главного меню
     */
    private WorkMode workMode;

    /**
     * initView subscribes both streams here, so they live from construction until release.
     */
    public MainMenuView2(@NonNull Context context) {
        super(context);

        initView();
    }

    /**
     * Обрабатывает выбор новой страницы
     */
    private void applyPageSelection(@Nullable final Integer newPage) throws Exception {
        // Without a listener the page is dropped entirely: no callback, no analytics stream and no
        // active-page update.
        if (this.listener != null) {
            this.listener.onPageSelected(newPage);
            // Pushed into the second stream, so analytics follow only a page that survived the
            // first debounce.
            this.selectedPageSubject.onNext(newPage);

            // Runs on the main thread chosen by observeOn, after the listener has been told.
            updateActiveItems(newPage);
        }
    }

    private void openDefaultScreen() {
        Analytics.getInstance().trackDefaultScreen();
    }

    private void openOrderScreen() {
        Analytics.getInstance().trackOrderScreen(isPaymentOptionsEnabled());
    }

    private void openOrderMenu() {
        Analytics.getInstance().trackOrderMenu();
    }

    /**
     * В зависимости от типа таб-а запускаем статистику
     */
    private void handlePageTab(final int pageTabType) {
        // All three flags are read when the debounced page arrives, not when the swipe happened;
        // isPromoEnabled holds the pre-order flag.
        boolean isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked();
        boolean isRequirementsContainerEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isPromoEnabled = OrderManager.getInstance().isPreOrderEnabled();

        // The two order modes compare pageTabType with different adapter fields used as page
        // indices: currentPosition and offset in auto-change mode, offset and pageMode in
        // order-map mode. With both modes off nothing is tracked.
        if (OrderManager.getInstance().isAutoChangeEnabled()) {
            if (pageTabType == this.adapter.currentPosition && isCashNotBlocked) {
                openOrderScreen();
            } else if (pageTabType == this.adapter.offset) {
                // On the offset page the choice depends on the tab chosen inside
                // MainMenuRequirementsView, or 0 if there is none.
                int position = getMenuRequirementsAndPreOrderTimeViewTabIdx();

                // E.g. tab 0 with requirements enabled tracks the order menu, and with
                // requirements off and pre-order on it tracks the default screen; tab 1 tracks the
                // default screen only when pre-order is on; any other tab tracks nothing.
                if (position == 0) {
                    if (isRequirementsContainerEnabled) {
                        openOrderMenu();
                    } else if (isPromoEnabled) {
                        openDefaultScreen();
                    }
                } else if (position == 1 && isPromoEnabled) {
                    openDefaultScreen();
                }
            }
        } else if (OrderManager.getInstance().isOrderMapEnabled()) {
            if (pageTabType == this.adapter.currentPosition && isCashNotBlocked) {
                openOrderScreen();
            } else if (pageTabType == this.adapter.offset && isRequirementsContainerEnabled) {
                openOrderMenu();
            } else if (pageTabType == this.adapter.pageMode && isPromoEnabled) {
                openDefaultScreen();
            }
        }
    }

    private void startPageSelectTimer() {
        // debounce emits only the last page after 100 ms of quiet, so swiping through pages 1 and
        // 2 within that time delivers only 2. debounce waits on RxJava's computation scheduler, so
        // observeOn brings delivery back to the main thread before views and listeners are
        // touched.
        this.pageSelectTimer = this.pageChangeSubject
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(MainScheduler.get())
                .doOnNext(this::applyPageSelection)
                .subscribe();
    }

    /**
     * Подписка на отправку статистики по выбранной вкладке
     */
    private void startPageChangeTimer() {
        // This 250 ms window sits on top of the first one, so analytics fire only for a page that
        // stays selected; setSelectedPage feeds this stream without the first delay.
        this.pageChangeTimer = this.selectedPageSubject
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOn(MainScheduler.get())
                .doOnNext(this::handlePageTab)
                .subscribe();
    }

    /**
     * Делаем активной только 1 вкладку
     */
    private void updateActiveItems(int activePos) {
        // Page list indices are taken as pager positions; e.g. activePos 1 with three pages
        // activates page 1 and deactivates 0 and 2, and a position out of range deactivates all.
        List<AbstractMenuView> items = this.adapter.getPages();
        if (items == null || items.isEmpty()) {
            return;
        }

        for (int i = 0, total = items.size(); i < total; i++) {
            AbstractMenuView itemView = items.get(i);
            if (itemView == null) continue;

            itemView.setActive(i == activePos);
        }
    }

    /**
     * Слушатель переключения страниц
     */
    @NonNull
    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        // Built in a field initializer, so the same instance exists before initView and
        // setupAdapter can remove and re-add it.
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Only selection is forwarded; scroll offsets and scroll state are ignored.
                MainMenuView2.this.pageChangeSubject.onNext(position);
            }
        };
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_main_activity_menu_pager, this, true);

        this.pager = findViewById(R.id.menu_pager);

        // Streams are subscribed before any adapter exists; pages arrive only after setupAdapter
        // attaches the pager listener.
        startPageSelectTimer();
        startPageChangeTimer();
    }

    /**
     * Установка адаптера для ViewPager
     * В зависимости от типа режима (быстрый или стандартный) на странице будут отображаться разные вью
     */
    private void setupAdapter() {
        // workMode must be set here; onContentReady calls this method only when it is.
        switch (workMode) {
            case FULL:
                // The adapter is kept while its class matches the mode and it is not dirty, so
                // switching FULL to FAST, or marking it dirty, builds a new one with the listeners
                // stored at that moment.
                if (!(adapter instanceof MenuPagerAdapter) || adapterDirty) {
                    adapter = new MenuPagerAdapter(
                            getContext(),
                            paymentOptionsListener,
                            requirementsListener,
                            preOrderListener
                    );

                    pager.setAdapter(adapter);
                    adapterDirty = false;
                }
                break;

            case FAST:
            // FAST and any other value share this branch.
            default:
                if (!(adapter instanceof MainMenuPagerAdapter2) || adapterDirty) {
                    adapter = new MainMenuPagerAdapter2(
                            getContext(),
                            paymentOptionsListener,
                            requirementsListListener
                    );

                    pager.setAdapter(adapter);
                    adapterDirty = false;
                }
                break;
        }

        // Runs on every pass, also when the existing adapter was kept.
        adapter.showCurrentPage();

        // The same page listener is removed before it is added, so repeated onContentReady calls
        // keep a single listener. The 100 ms debounce on pageChangeSubject folds bursts of swipes
        // into one selection.
        this.pager.removeOnPageChangeListener(this.pageChangeListener);
        this.pager.addOnPageChangeListener(this.pageChangeListener);
    }

    /**
     * Проверка на наличие кнопок способа оплаты на главном меню
     */
    public boolean isPaymentOptionsEnabled() {
        // Only the first MainMenuContainer page is asked; later containers are not checked.
        final List<AbstractMenuView> items = this.adapter.getPages();
        if (items == null || items.isEmpty()) {
            return false;
        }

        for (final AbstractMenuView itemView : items) {
            if (itemView instanceof MainMenuContainer) {
                final MainMenuContainer container = (MainMenuContainer) itemView;

                return container.hasPaymentOptions();
            }
        }

        return false;
    }

    /**
     * Обработка кнопки "Назад"
     *
     * @return true, если кнопка "Назад" обработана View
     */
    public boolean handleBackPress() {
        if (this.listener != null && isLaidOutCompat()) {
            // Back is reported as onRefresh and consumed only once the view is laid out and a
            // listener is set.
            this.listener.onRefresh();

            return true;
        }

        return false;
    }

    public void markAdapterDirty() {
        // Takes effect at the next onContentReady. Listener setters alone do not reach an adapter
        // already built, since listeners are passed only to its constructor.
        this.adapterDirty = true;
    }

    public void resumeAdapter() {
        // This and the following lifecycle-named methods delegate to the adapter and need the
        // adapter built by setupAdapter.
        this.adapter.refreshPages();
    }

    public void pauseAdapter() {
        this.adapter.updatePages();
    }

    public void startAdapter() {
        this.adapter.showCurrentPage();
    }

    public void stopAdapter() {
        this.adapter.resumeCurrentPage();
    }

    public void release() {
        // Pages are released first. Disposing the subscriptions then stops further page callbacks
        // and analytics, while the subjects themselves stay open.
        this.adapter.releasePages();

        if (this.pageSelectTimer != null && !this.pageSelectTimer.isDisposed()) {
            this.pageSelectTimer.dispose();
        }

        if (this.pageChangeTimer != null && !this.pageChangeTimer.isDisposed()) {
            this.pageChangeTimer.dispose();
        }
    }

    /**
     * Получение позиции последнего активного таба в секции предзаказов и услуг доп. требований
     */
    public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
        final List<AbstractMenuView> items = this.adapter.getPages();
        if (items == null || items.isEmpty()) {
            return 0;
        }

        for (final AbstractMenuView itemView : items) {
            // The first MainMenuRequirementsView found decides; with none, 0 is returned, which
            // handlePageTab treats as the first tab.
            if (itemView instanceof MainMenuRequirementsView) {
                final MainMenuRequirementsView menuRequirementsView = (MainMenuRequirementsView) itemView;

                return menuRequirementsView.getTabSelectedPosition();
            }
        }

        return 0;
    }

    /**
     * Возвращает pagerAdapter
     */
    public MainMenuPagerAdapter getPagerAdapter() {
        return adapter;
    }

    @Override
    public void onContentReady() {
        if (this.workMode != null) {
            setupAdapter();
        }
    }

    public void setListener(MenuPagerListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(@Nullable final MainMenuContainer.Listener paymentOptionsListener) {
        this.paymentOptionsListener = paymentOptionsListener;
    }

    public void setPreOrderListener(@Nullable final MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        this.preOrderListener = preOrderListener;
    }

    /**
     * Writes the same field as setRequirementsPreOrderListener; whichever runs last is passed to
     * the FAST adapter.
     */
    public void setRequirementsListListener(MainMenuRequirementsView.RequirementsViewListener listener) {
        this.requirementsListListener = listener;
    }

    public void setRequirementsListener(@Nullable final MenuSelectRequirementsListView.RequirementsListListener requirementsListener) {
        this.requirementsListener = requirementsListener;
    }

    public void setRequirementsPreOrderListener(@Nullable final MainMenuRequirementsView.RequirementsViewListener requirementsListener) {
        this.requirementsListListener = requirementsListener;
    }

    /**
     * Устанавливает возможность перелистывания страниц
     */
    public void setScrollable(boolean isScrollable) {
        // Changes the pager only when the flag differs from its current state.
        if(this.pager.isScrollEnabled() != isScrollable) {
            this.pager.setScrollable(isScrollable);
        }
    }

    public void setSelectedPage(int page) {
        // The pager moves only to a page inside the range of the current order mode, e.g. from
        // currentPosition to offset in auto-change mode; outside it, or with both modes off, the
        // pager stays put.
        if (OrderManager.getInstance().isAutoChangeEnabled()) {
            if (page >= this.adapter.currentPosition && page <= this.adapter.offset) {
                this.pager.setCurrentItem(page);
            }
        } else if (OrderManager.getInstance().isOrderMapEnabled()) {
            if (page >= this.adapter.offset && page <= this.adapter.pageMode) {
                this.pager.setCurrentItem(page);
            }
        }

        // Active items and analytics follow the requested page even when the pager did not move. A
        // pager move also fires onPageSelected, so applyPageSelection runs for that page again
        // after the 100 ms debounce.
        updateActiveItems(page);

        selectedPageSubject.onNext(page);
    }

    public void setWorkMode(@NonNull final WorkMode workMode) {
        // Read only by onContentReady; a change made afterwards takes effect at the next
        // content-ready pass.
        this.workMode = workMode;
    }

    public void refreshAdapter() {
        // Delegates to pauseCurrentPage on the adapter, which must already be built.
        this.adapter.pauseCurrentPage();
    }
}
