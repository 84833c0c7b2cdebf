/*
 * Hosts a ViewPager of crew type pages fed by a CrewPagerAdapter2, with an optional TabLayout
 * indicator set from outside. Subclasses call initViews, which inflates the layout, builds the
 * adapter from the hosting activity's fragment manager and attaches a page listener. Each page
 * selection stores its position in currentPage. Unless a recent swipe is still being handled, it
 * also gives a short vibration, logs an analytics event and blocks further handling until a 500 ms
 * timer sets swipeEnabled back to true.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import logging.ErrorReporter;
import menu.MenuFooterState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter2;
import io.reactivex.schedulers.Schedulers;

public abstract class CrewGroupView extends BaseOverScrollView
{
	protected TabLayout tabIndicator;
	protected s8.b_2 swipeTimer;
	protected ViewPager pager;
	protected CrewPagerAdapter2 pagerAdapter;
	protected CrewType crewType;
	protected int currentPage;
	protected PageListener listener;
	/**
	 * Debounce flag: true means the next page selection is handled. It is cleared when a selection
	 * is handled and set again only by enableSwipe.
	 */
	private boolean swipeEnabled = true;
	private Vibrator vibrator;

	public CrewGroupView(Context context)
	{
		super(context);
	}

	public CrewGroupView(Context context,
		AttributeSet attrs)
	{
		super(context,
			attrs);
	}

	private void handlePageSwipe()
    {
        // Selections that arrive while the flag is false, for example several pages flicked within
        // 500 ms, still update currentPage but produce no vibration or event.
        if (swipeEnabled) {
            swipeEnabled = false;
            if (isAttachedToWindow()) {
                vibrateShort();
            }
	        Analytics.getInstance()
	                 .logEvent("on_crew_group_swipe",
	                           new Bundle());
            scheduleSwipeReset();
        }
    }

    // Re-enables swipe handling after a short delay
    private void scheduleSwipeReset()
    {
        // The result of the chain built on p8.b_2.E(500, MILLISECONDS) is kept in swipeTimer,
        // replacing any earlier one. enableSwipe is passed as the first callback and
        // ErrorReporter's logError as the second.
        swipeTimer = p8.b_2.E(500,
                              TimeUnit.MILLISECONDS)
                           .D(Schedulers.io())
                           .u(Schedulers.io())
                           .B(this::enableSwipe,
                              ErrorReporter.getInstance()::logError);
    }

    private void vibrateShort()
    {
        if (vibrator != null && vibrator.hasVibrator()) {
           vibrator.vibrate(15);
        }
    }

    private void enableSwipe() throws Exception
    {
        swipeEnabled = true;
    }

    protected void styleTabIndicator()
	{
		if (tabIndicator != null) {
			// Relies on the TabLayout's first child being the strip that holds the tab views.
			ViewGroup slidingTabStrip = (ViewGroup)tabIndicator.getChildAt(0);

			View mTabView;
			LinearLayout.LayoutParams layoutParams;

			// The loop stops before the last tab, so with four tabs only the first three get the
			// 12 px end margin. Each styled tab is disabled.
			for (int i = 0; i < slidingTabStrip.getChildCount() - 1; ++i) {
				mTabView = slidingTabStrip.getChildAt(i);
				layoutParams = (LinearLayout.LayoutParams)mTabView.getLayoutParams();
				layoutParams.setMarginEnd(12);
				mTabView.setLayoutParams(layoutParams);
				mTabView.setEnabled(false);
			}

			tabIndicator.requestLayout();
		}
	}

	public void setIndicator(TabLayout tabIndicator)
	{
		this.tabIndicator = tabIndicator;
	}

	public void setListener(PageListener listener)
	{
		this.listener = listener;

		// If the adapter already exists it receives the listener now; otherwise setupPagerAdapter
		// hands over the stored listener when it builds the adapter.
		if (pagerAdapter != null) {
			pagerAdapter.setListener(listener);
		}
	}

	public void setSelectedCrewType(CrewType crewType)
	{
		this.crewType = crewType;
	}

	protected void initViews()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.layout_crew_group_detail_info_pager_view,
				               this,
				               true);

		View view = findViewById(R.id.crew_types_pager);
		pager = (ViewPager)view;
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

		setupPagerAdapter();

		setupPageListener();

		pager.setClipToPadding(false);

		int pageMargin = (int)getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
		pager.setPageMargin(pageMargin);
	}

	protected void setupPagerAdapter()
	{
		// When the context is not an AppCompatActivity, no adapter is created and the pager later
		// gets a null adapter.
		if (getContext() instanceof AppCompatActivity) {
			AppCompatActivity activity = (AppCompatActivity)getContext();
			pagerAdapter = new CrewPagerAdapter2(activity.getSupportFragmentManager());
			pagerAdapter.setListener(listener);
		}
	}

	protected void setupPageListener()
	{
		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position,
				float positionOffset,
				int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				currentPage = position;
				handlePageSwipe();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

		};

		pager.addOnPageChangeListener(pageListener);

		pager.setAdapter(pagerAdapter);
	}

	public interface PageListener
	{
		void onRefresh();

		void onSelectionRequested(MenuFooterState menuFooterState);

		void onScrollStateChanged(boolean isScrolling, boolean IsIdle);

		void onCloseRequested();
	}
}
