/*
 * Shows the crews from AppConfig in a RecyclerView under a TabLayout whose tabs pick nearest,
 * most-rated or favourite crews, narrowed to the current crew type of CrewTypeManager. initView
 * inflates the layout and wires the adapter, tabs, spacing and scroll listener, and onContentReady
 * then selects the nearest tab and fills the list. A tab change stores the chosen list in
 * crewList. showCrews filters that list by type and hands the result to CrewListAdapter, or
 * showEmptyState shows the empty text. Taps reach the listener only while selectable is true, and
 * scroll edges are reported to it on every scroll.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import com.google.android.material.tabs.TabLayout;

import config.AppConfig;

import crew.Crew;

import crewmodels.CrewTypeList;

import app.crew.CrewTypeManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.utils.animation_utils.PinAnimations;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * View, которая управляет отображением списка автомобилей
 */
public class CrewListView extends BaseOverScrollView {

    /**
     * Callbacks to the owner; each one is called only when a listener has been set through
     * setListener.
     */
    public interface CrewListListener {
        /**
         * Вызывается по кнопке "Назад"
         */
        void onBackPressed();

        /**
         * Выбор определённого авто из списка
         */
        void onCrewPicked(final Crew crew);

        /**
         * Происходит во время скролла
         */
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }

    /**
     * Null until setListener is called; back presses, crew taps and scroll reports are dropped
     * while it is null.
     */
    private CrewListListener listener;

    /**
     * Таб-лейаут табов с категориями
     */
    private TabLayout tabLayout;

    /**
     * Текст "Нет доступных автомобилей"
     */
    private TextView emptyText;

    /**
     * Ресайклер со списком авто
     */
    private RecyclerView recyclerView;

    /**
     * Адаптер ресайклера
     */
    private CrewListAdapter crewsAdapter;

    /**
     * Список автомобилей
     */
    @Nullable
    private List<Crew> crewList;

    /**
     * Лоадер
     */
    private ProgressBar progressBar;

    /**
     * Разрешает/запрещает возможность выбора
     */
    private boolean selectable = false;

    /**
     * Текущий выбранный таб
     */
    private int selectedTabId;

    /**
     * Only a Context constructor exists, so the view is built in code; initView runs here, and the
     * list stays empty until onContentReady.
     */
    public CrewListView(@NonNull final Context context) {
        super(context);

        initView();
    }

    /**
     * Проверка, что в системе есть только 1 активный тип автомобиля
     */
    private boolean hasSingleActiveCrew() {
        // Reads only the cached crew type list; when nothing is cached yet the answer is false, so
        // filtering by type stays on.
        final CrewTypeList crewTypeList = CrewTypeManager.getInstance().getCachedState();
        if (crewTypeList == null) {
            return false;
        }

        final List<CrewType> crewType = crewTypeList.getCrewTypes();
        // The size check alone also rejects an empty list; e.g. two types give false even if both
        // are available.
        if (crewType == null || crewType.isEmpty() || crewType.size() != 1) {
            return false;
        }

        final CrewType type = crewType.get(0);
        if (type == null) {
            return false;
        }

        // True only for exactly one non-null type that reports itself available.
        return type.isAvailable();
    }

    /**
     * Фильтрация автомобилей по типу
     */
    @Nullable
    private List<Crew> filterCrewsByType() {
        // A null crewList stays null, so showCrews falls into the empty state.
        if (this.crewList == null) {
            return null;
        }

        final CrewType type = CrewTypeManager.getInstance().getCurrentCrewType();
        // With no current type or the DefaultCrewType, the whole list is returned as the same
        // instance, null entries included.
        if (type == null || type instanceof DefaultCrewType) {
            return this.crewList;
        }

        final List<Crew> filtered = new ArrayList<>();

        // Computed once before the loop. With one active type every non-null crew passes; e.g.
        // crews of types 1 and 2 with current type 2 give both crews, otherwise only the type 2
        // crew.
        final boolean isSingleCrew = hasSingleActiveCrew();

        for (final Crew crew : this.crewList) {
            // Null crews are dropped on this path but not on the unfiltered path above.
            if (crew == null) {
                continue;
            }

            if (isSingleCrew || crew.getTypeId() == type.getId()) {
                filtered.add(crew);
            }
        }

        return filtered;
    }

    /**
     *  Инициализация всех компонентов отображения и слушателей.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_select_crew_list_view, this, true);

        // Views must be found first, because the adapter, recycler and tab setup below all use
        // them.
        findViews();
        setupCrewsAdapter();
        setupRecycler();
        // Tabs are added before the tab listener is registered. TabLayout selects the first tab
        // added to an empty layout, and that selection does not reach onTabSelected, so the list
        // is filled later by selectDefaultTab.
        setupTabs();
        setupTabListener();
        setupItemDecoration();
        setupScrollListener();
    }

    /**
     * Настройка адаптера и слушателя автомобилей
     */
    private void setupCrewsAdapter() {
        this.crewsAdapter = new CrewListAdapter(getContext());

        // Clicks arrive as adapter positions and are resolved against the adapter's current crews,
        // not crewList, so they match the filtered rows on screen.
        this.crewsAdapter.setOnItemClickListener(CrewListView.this::onCrewSelected);
    }

    /**
     * Инициализация элементов отображения
     */
    private void findViews() {
        this.tabLayout = findViewById(R.id.tab_layout_view);
        this.emptyText = findViewById(R.id.available_crews_no_available_crews);

        this.recyclerView = findViewById(R.id.available_crews_recycler_view);

        this.progressBar = findViewById(R.id.load_progress);
    }

    private void setupRecycler() {
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(crewsAdapter);
    }

    /**
     * Вызывается при выборе экипажа из списка
     */
    private void onCrewSelected(final int position) {
        // Taps before the first filled tab, or after setSelectable(false), are ignored.
        if (!this.selectable || this.listener == null) {
            return;
        }

        final List<Crew> crewList = this.crewsAdapter.getCrews();
        // A position at or past the end of the adapter's list, e.g. a stale click after the list
        // shrank, is dropped.
        if (crewList == null || crewList.isEmpty() || position >= crewList.size()) {
            return;
        }

        Crew crew = crewList.get(position);
        if (crew != null) {
            this.listener.onCrewPicked(crew);

            Analytics.getInstance().trackEvent("on_main_crew_select_from_list", new Bundle());
        }
    }

    /**
     * Выбор таб
     */
    private void onTabSelected(@Nullable final String tag) {
        // Tags are Integers turned into strings by the tab listener, so they are compared with
        // String.valueOf of the tab constants.
        if (tag == null) {
            return;
        }

        List<Crew> crews = AppConfig.getInstance().getCrews();

        // A tag matching none of the three constants leaves crewList and selectedTabId as they
        // were, and the old list is shown again.
        if (tag.equals(String.valueOf(OrderContentView.NEAREST_TAB))) {
            this.crewList = crews;
            this.selectedTabId = OrderContentView.NEAREST_TAB;

        } else if (tag.equals(String.valueOf(OrderContentView.MOST_RATED_TAB))) {
            // Both filters start from the full AppConfig list, not from the list of the previous
            // tab.
            this.crewList = AppConfig.getInstance().filterMostRated(crews);
            this.selectedTabId = OrderContentView.MOST_RATED_TAB;

        } else if (tag.equals(String.valueOf(OrderContentView.FAVOURITE_TAB))) {
            this.crewList = AppConfig.getInstance().filterFavourite(crews);
            this.selectedTabId = OrderContentView.FAVOURITE_TAB;
        }

        // Hides the loader from showLoadingState on every tab change.
        this.progressBar.setVisibility(GONE);

        if (this.crewList == null || this.crewList.isEmpty()) {
            showEmptyState();
        } else {
            showCrews();

            // Selection is enabled only once crews reached showCrews; an empty tab leaves
            // selectable unchanged.
            this.selectable = true;
        }

        // Tracked for every non-null tag, including one that matched no tab.
        Analytics.getInstance().trackEvent("on_main_crew_swipe", new Bundle());
    }

    private void setupItemDecoration() {
        // Dimensions are truncated to whole pixels; the full margin is passed to Spacing first and
        // the half margin second.
        int halfMargin = ((int) getResources().getDimension(R.dimen.small_margin));
        int fullMargin = ((int) getResources().getDimension(R.dimen.octa_1_margin));

        RecyclerDecorations.Spacing spacing = new RecyclerDecorations.Spacing(fullMargin, halfMargin);

        // Added once from initView; each further call would stack another spacing decoration.
        this.recyclerView.addItemDecoration(spacing);
    }

    /**
     * Настройка дефолтного таба.
     */
    private void selectDefaultTab() {
        this.progressBar.setVisibility(GONE);

        // Starts from the full crew list, as the nearest tab does in onTabSelected.
        this.crewList = AppConfig.getInstance().getCrews();

        TabLayout.Tab nearest = this.tabLayout.getTabAt(OrderContentView.NEAREST_TAB);
        if (nearest != null) {
            // If the tab is already selected, TabLayout calls only the empty onTabReselected, so
            // the list is shown by the lines below rather than by onTabSelected.
            nearest.select();

            if (this.crewList == null || this.crewList.isEmpty()) {
                showEmptyState();
            } else {
                showCrews();

                // selectedTabId keeps its old value when the list is empty, so reloadTabs then
                // reloads whichever tab was last stored, 0 by default.
                this.selectedTabId = OrderContentView.NEAREST_TAB;
            }
        }

        // Unlike onTabSelected, selection is enabled even when no crews are shown or the nearest
        // tab is missing.
        this.selectable = true;

        // Each content-ready pass returns to the top of the list.
        this.recyclerView.scrollToPosition(0);
    }

    /**
     * Отображение состояния при отсутствии автомобилей
     */
    private void showEmptyState() {
        // The recycler is hidden at once, while the text is handed to PinAnimations rather than
        // made visible directly.
        this.emptyText.setText(R.string.available_crews_no_available_crews);

        this.recyclerView.setVisibility(GONE);

        PinAnimations.animateVisibilityGone(this.emptyText, true, null);
    }

    private void showCrews() {
        List<Crew> crewsByType = filterCrewsByType();
        // A type filter that removes every crew also ends in the empty state, after the adapter is
        // cleared so old rows do not linger.
        if (crewsByType == null || crewsByType.isEmpty()) {
            this.crewsAdapter.setCrews(new ArrayList<>());

            // Alpha 0 here is reset to 1 by the other branch, which also undoes the 0.5 set by
            // showLoadingState.
            this.recyclerView.setAlpha(0f);
            this.recyclerView.setVisibility(GONE);

            showEmptyState();
        } else {
            this.recyclerView.setAlpha(1f);

            this.crewsAdapter.setCrews(crewsByType);

            this.emptyText.setVisibility(GONE);

            this.recyclerView.setVisibility(VISIBLE);
        }

        // Both branches replace the adapter's data, so the whole list is redrawn.
        this.crewsAdapter.notifyDataSetChanged();
    }

    private void setupScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Direction 1 checks for content below the viewport, -1 for content above.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // Если список не прокручивается ни в одну сторону, прокрутка вниз считается возможной
                    listener.onScrollStateChanged(
                            canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp
                    );
                }
            }
        });
    }

    /**
     * Устанавливает табы в соответствии с конфигурациями
     */
    private void setupTabs() {
        TabLayout.Tab nearest = this.tabLayout.newTab();
        nearest.setText(R.string.select_crew_view_tab_nearest);
        // Tags are the Integer tab constants; the tab listener turns them into strings for
        // onTabSelected.
        nearest.setTag(OrderContentView.NEAREST_TAB);
        this.tabLayout.addTab(nearest);

        // The nearest tab is always added first; the other two depend on AppConfig flags read
        // once, at construction.
        if (AppConfig.getInstance().isMostRatedEnabled()) {
            TabLayout.Tab mostRated = this.tabLayout.newTab();
            mostRated.setText(R.string.select_crew_view_tab_most_rated);
            mostRated.setTag(OrderContentView.MOST_RATED_TAB);
            this.tabLayout.addTab(mostRated);
        }

        if (AppConfig.getInstance().isFavoritesEnabled()) {
            TabLayout.Tab favourite = this.tabLayout.newTab();
            favourite.setText(R.string.select_crew_view_tab_favorite);
            favourite.setTag(OrderContentView.FAVOURITE_TAB);
            this.tabLayout.addTab(favourite);
        }
    }

    /**
     * Слушатель вкладок с категориями
     */
    private void setupTabListener() {
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a tag sends null, which onTabSelected ignores.
                String tag = tab.getTag() != null ? tab.getTag().toString() : null;
                CrewListView.this.onTabSelected(tag);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            // Reselecting a tab does not reload it; reloadTabs does that.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Обработка кнопки "Назад"
     *
     * @return true, если кнопка "Назад" обработана View-ой
     */
    public boolean handleBackPress() {
        // Back is consumed only after the view has been laid out and a listener is set; otherwise
        // the caller handles it.
        if (this.listener != null && isLaidOutCompat()) {
            this.listener.onBackPressed();

            return true;
        }

        return false;
    }

    /**
     * Показывает загрузку поверх текущего списка
     */
    public void showLoadingState() {
        // Does nothing before layout. The list is dimmed rather than hidden, so the old crews stay
        // visible under the loader.
        if (isLaidOutCompat()) {
            this.recyclerView.setAlpha(0.5f);
            this.progressBar.setVisibility(VISIBLE);

            PinAnimations.animateVisibilityGone(this.emptyText, false, null);
        }
    }

    /**
     * Переподгрузка текущего таба с пересчетом авто
     */
    public void reloadTabs() {
        if (isLaidOutCompat()){
            // Reruns the stored tab, which reads the crews from AppConfig again and filters them
            // by type again.
            onTabSelected(String.valueOf(this.selectedTabId));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.crewsAdapter != null) {
            // The adapter is disposed before the base class detaches.
            this.crewsAdapter.dispose();
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onContentReady() {
        // Each content-ready pass resets the view to the nearest tab with fresh crews.
        selectDefaultTab();
    }

    public void setListener(final CrewListListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        // Can turn taps off; the next non-empty tab change or selectDefaultTab turns them back on.
        this.selectable = selectable;
    }

}
