package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import crew.Crew;
import dalrifen.AvailableCrewFragment;
import pager.SwipePagerConfig;

/**
 * One page per offered crew; the pages' picture loads go to the config's shared container.
 */
public class CrewSwipePagerAdapter extends androidx.fragment.app.v_2 {
    private final SwipePagerConfig config;
    private final List<AvailableCrewFragment> fragments = new ArrayList<>();
    private List<Crew> items;

    public CrewSwipePagerAdapter(FragmentManager fm, SwipePagerConfig config) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.config = config;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(items.get(position), config.getLoads());
        fragments.add(fragment);
        return fragment;
    }

    /** Pages are made again for a new list. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setItems(List<Crew> items) {
        this.items = items;
    }

    public void clearFragments() {
        fragments.clear();
    }

    /** The pages made so far show their crews again. */
    public void refreshFragments() {
        for (AvailableCrewFragment fragment : fragments) {
            if (fragment.getView() != null) {
                fragment.showAvailableCrew();
            }
        }
    }
}
