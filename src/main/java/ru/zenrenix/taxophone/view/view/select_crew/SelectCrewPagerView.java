/*
 * Hosts a tab strip above a ViewPager of crew-list pages and forwards page events to one optional
 * PagerListener. The constructor inflates the layout, counts pages from two AppConfig flags and
 * builds their titles. It then creates a CrewPagerAdapter on the activity's support fragment
 * manager, links the tabs to the pager, suppresses tab long clicks and recolours tab ripples.
 * Callbacks received as CrewListFragment.CrewListListener go straight to the listener, and a page
 * selection is translated into an OrderContentView tab id. onContentReady pauses the adapter's
 * fragments, and refreshPages resumes them.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import dalrifen.CrewListFragment;

import config.AppConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class SelectCrewPagerView extends BaseOverScrollView implements CrewListFragment.CrewListListener,
        ViewPager.OnPageChangeListener {

    /**
     * Null until setListener is called. Every forwarding method checks it, so events that arrive
     * earlier are dropped.
     */
    @Nullable
    private PagerListener listener;

    private TabLayout tabs;
    private ViewPager pager;
    private CrewPagerAdapter adapter;

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Returning true marks the long click as handled, so the tab's default long-press behaviour
     * does not run.
     */
    private static boolean consumeLongClick(View view) {
        return true;
    }

    private void tintRipples() {
        // The ripple colour is resolved once as a colour int from
        // st_transport_indicator_dots_color and reused for every tab.
        int tabCount = tabs.getTabCount();
        int rippleColorResId = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);
        for (int i = 0; i < tabCount; i++) {
            // Tab views are read as the i-th children of the TabLayout's first child. A tab is
            // skipped when that child is not a ViewGroup, when index i has no child, or when the
            // tab's background is not a RippleDrawable.
            View baseView = tabs.getChildAt(0);
            if (baseView instanceof ViewGroup) {
                View tabView = ((ViewGroup) baseView).getChildAt(i);
                if (tabView != null && tabView.getBackground() instanceof RippleDrawable) {
                    RippleDrawable ripple = (RippleDrawable) tabView.getBackground();
                    ripple.setColor(ColorStateList.valueOf(rippleColorResId));
                }
            }
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            adapter.pauseFragments();
        }
    }

    /**
     * Starts at one for the nearest tab and adds one for each enabled optional tab. Both flags on
     * gives 3 pages; only favourites on gives 2.
     */
    private int getTotalPagerPagesCount() {
        int totalPages = 1;

        if (AppConfig.getInstance().isMostRatedEnabled()) {
            totalPages++;
        }

        if (AppConfig.getInstance().isFavoritesEnabled()) {
            totalPages++;
        }

        return totalPages;
    }

    private void setupLongClicks() {
        // Only views that are touchable at this moment get the listener, so this must run after
        // the tabs exist.
        for (View touchable : tabs.getTouchables()) {
            touchable.setOnLongClickListener(view -> consumeLongClick(view));
        }
    }

    private String[] createTabTitles(int tabsCount) {
        String[] titles = new String[tabsCount];

        // Slots are indexed by OrderContentView constants, which must be valid indexes for the
        // counted size. When most-rated is off, the favourites title takes the MOST_RATED_TAB slot
        // instead of FAVOURITE_TAB.
        titles[OrderContentView.NEAREST_TAB] = getContext().getString(R.string.select_crew_view_tab_nearest);

        if (AppConfig.getInstance().isMostRatedEnabled()) {
            titles[OrderContentView.MOST_RATED_TAB] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }

        if (AppConfig.getInstance().isFavoritesEnabled()) {
            if (AppConfig.getInstance().isMostRatedEnabled()) {
                titles[OrderContentView.FAVOURITE_TAB] = getContext().getString(R.string.select_crew_view_tab_favorite);
            } else {
                titles[OrderContentView.MOST_RATED_TAB] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }

        return titles;
    }

    private void setupViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_select_crew_pager_view, this, true);

        bindViews();
        // setupPager must run before setupLongClicks and tintRipples, because both walk tab views
        // that exist only once the tabs are linked to the pager.
        setupPager();
        setupLongClicks();
        tintRipples();

        // Overscroll is enabled only on releases newer than Android 11 (API 30); older releases
        // never show it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

    }

    private void setupPager() {
        int totalPagerPagesCount = getTotalPagerPagesCount();
        String[] titles = createTabTitles(totalPagerPagesCount);

        // The view's context must be an AppCompatActivity, or this cast throws ClassCastException.
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        CrewPagerAdapter adapter = new CrewPagerAdapter(fragmentManager, titles, this, totalPagerPagesCount);
        this.adapter = adapter;
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        // This view both feeds the adapter as its CrewListListener and receives page changes, so
        // all pager events pass through it.
        pager.addOnPageChangeListener(this);
    }

    private void bindViews() {
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onLoadingStarted() {
        if (listener != null) {
            listener.onLoadingChanged(true);
        }
    }

    @Override
    public void onListenerPageClick() {
        if (listener != null) {
            listener.onPageClicked();
        }
    }

    @Override
    public void onScrollStateChanged(boolean isIdle, boolean canScrollFlap) {
        if (listener != null) {
            listener.onScrollStateChanged(isIdle, canScrollFlap);
        }
    }

    /**
     * adapter is assigned during construction, so this method and getItemHeight rely on it without
     * a null check.
     */
    public void refreshPages() {
        adapter.resumeFragments();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public int getItemHeight() {
        // Returns the adapter's count of loaded fragments, not a measured height.
        return adapter.getLoadedFragmentCount();
    }

    @Override
    public void onPageSelected(int position) {
        // Translates the adapter's fragment type at this position into a tab id, with FEATURED
        // reported as MOST_RATED_TAB. Nothing is reported when the type is null or no listener is
        // set.
        FragmentType fragmentType = adapter.getFragmentType(position);

        if (fragmentType != null && listener != null) {
            switch (fragmentType) {

                case NEAREST:
                    listener.onTabSelected(OrderContentView.NEAREST_TAB);
                    break;
                case FEATURED:
                    listener.onTabSelected(OrderContentView.MOST_RATED_TAB);
                    break;
                case FAVORITE:
                    listener.onTabSelected(OrderContentView.FAVOURITE_TAB);
                    break;
            }
        }
    }

    @Override
    protected void onContentReady() {
        releaseAdapter();
    }

    public void setListener(@Nullable PagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadingFinished() {
        if (listener != null) {
            listener.onLoadingChanged(false);
        }
    }

    // region Types
    @Keep
    public enum FragmentType {
        NEAREST, FEATURED, FAVORITE
    }

    public interface PagerListener {

        void onScrollStateChanged(boolean isIdle, boolean canScrollFlap);

        void onPageClicked();

        void onLoadingChanged(boolean isLoading);

        void onTabSelected(Integer tabId);
    }
    // endregion

}
