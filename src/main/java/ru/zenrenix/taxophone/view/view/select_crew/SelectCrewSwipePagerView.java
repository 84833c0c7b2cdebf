/*
 * Shows a list of crews as swipeable pages in a ClickableViewPager and tracks which crew is
 * selected. setItems rebuilds the adapter's pages and brings the last position back within range.
 * setSelectedItem moves the pager to the matching crew. A swipe sets the selected crew from the
 * page index and notifies the SwipeListener. The items, selectedItem and currentPosition fields
 * are shared by all three paths.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import crew.Crew;

import pager.SwipePagerConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewSwipePagerAdapter;
import ru.zenrenix.taxophone.view.view.ClickableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class SelectCrewSwipePagerView extends BaseOverScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Last page index set by a selection or a swipe. setItems reuses it to restore the page after
     * the list changes.
     */
    private int currentPosition;
    private ClickableViewPager pager;
    private CrewSwipePagerAdapter adapter;
    /**
     * Only stored and returned here; no code shown reads it for layout.
     */
    private int originalHeight;

    private List<Crew> items;
    private Crew selectedItem;
    private SwipeListener listener;

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void setSelectedPosition(Crew selected) {
        // Nothing moves when there is no list, the list is empty, or there is no crew to find.
        if (items == null || items.isEmpty() || selected == null) {
            return;
        }

        int size = items.size();

        // A linear search by equals in which the first match wins. With no match, the pager and
        // currentPosition keep their current values.
        for (int i = 0; i < size; i++) {
            Crew item = items.get(i);

            if (item != null && item.equals(selected)) {
                pager.setCurrentItem(i);
                currentPosition = i;
                break;
            }
        }
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);
        bindPager();
        setupAdapter();
    }

    private void setupAdapter() {

        // Requires an AppCompatActivity context; otherwise this cast throws.
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewSwipePagerAdapter(fragmentManager, new SwipePagerConfig());

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

    }

    private void bindPager() {
        pager = findViewById(R.id.crews_pager);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    public void setOnViewPagerClickListener(ClickableViewPager.OnViewPagerClickListener listener) {
        pager.setOnViewPagerClickListener(listener);
    }

    @Override
    public void onPageScrolled(int position, float v, int i1) {
    }

    public void refreshPages() {
        adapter.refreshFragments();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public Crew getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Crew selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    @Override
    public void onPageSelected(int position) {
        // Page changes while the view is not VISIBLE are ignored entirely, leaving selectedItem,
        // currentPosition and the listener untouched.
        if (getVisibility() != VISIBLE) {
            return;
        }

        if (items != null && !items.isEmpty()) {
            // The page index is used directly as the index into items.
            selectedItem = items.get(position);
        }

        if (listener != null) {
            listener.onSwipeSelected();
        }

        currentPosition = position;
    }

    @Override
    protected void onContentReady() {
    }

    // region Public methods
    public void setItems(@Nullable List<Crew> items) {
        this.items = items;

        // An existing selection is kept even if it is missing from the new list; only an empty
        // selection defaults to the first crew.
        if (selectedItem == null && items != null && !items.isEmpty()) {
            selectedItem = this.items.get(0);
        }

        if (adapter != null) {
            adapter.clearFragments();
            adapter.setItems(this.items);
            // Setting the adapter again makes the pager drop its existing pages and rebuild them
            // from the refilled adapter.
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (this.items != null) {
                // Clamps the old position to the last index, so position 4 with 3 crews becomes 2.
                // The selected crew is not searched for again here.
                currentPosition = Math.min(currentPosition, this.items.size() - 1);
                pager.setCurrentItem(currentPosition);
            }
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }
    // endregion

    // region Types
    public interface SwipeListener {

        void onSwipeSelected();
    }
    // endregion

}
