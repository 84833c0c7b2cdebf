/*
 * Supplies crew-list pages for a tabbed pager. Each tab position maps to a list type (nearest,
 * featured or favorite) chosen from app config, and its CrewListFragment is built once and kept in
 * a position-keyed cache. The cache also lets the host pause or resume every page built so far and
 * read a crew count from them. Tab count and titles come from the constructor, so titles must hold
 * at least tabCount entries.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.v_2;

import dalrifen.CrewListFragment;

import config.AppConfig;

import java.util.Collection;
import java.util.HashMap;

import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

public class CrewPagerAdapter extends v_2 {

    private final int tabCount;
    /**
     * Keeps fragments by tab position and never removes entries, so getItem returns the same
     * instance for a position on every call.
     */
    private final HashMap<Integer, CrewListFragment> fragmentCache = new HashMap<>();
    private final CrewListFragment.CrewListListener listener;
    private final String[] titles;

    public CrewPagerAdapter(FragmentManager fm, String[] titles, CrewListFragment.CrewListListener listener, int tabCount) {
        super(fm, 1);
        this.tabCount = tabCount;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        CrewListFragment fragment = fragmentCache.get(position);
        if (fragment == null) {
            fragment = CrewListFragment.newInstance(getFragmentType(position), listener);
            fragmentCache.put(position, fragment);
        }
        return fragment;
    }

    /**
     * Position 0, and any position above 2, gives NEAREST. Position 1 gives FEATURED whenever
     * most-rated is enabled, else FAVORITE if favorites are enabled, else NEAREST. Position 2
     * always gives FAVORITE. Config is read on every call.
     */
    public SelectCrewPagerView.FragmentType getFragmentType(int position) {
        SelectCrewPagerView.FragmentType fragmentType = SelectCrewPagerView.FragmentType.NEAREST;
        boolean isFeatured = AppConfig.getInstance().isMostRatedEnabled();
        boolean isFavorite = AppConfig.getInstance().isFavoritesEnabled();
        switch (position) {
            case 0:
                break;
            case 1:
                if ((isFeatured && isFavorite) || isFeatured) {
                    fragmentType = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (isFavorite) {
                    fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
                }
                break;
            case 2:
                fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
        }
        return fragmentType;
    }

    /**
     * Returns the crew count of the first cached fragment, in hash-map order, whose count is
     * nonzero; it is not a sum. With counts 0 and 7 it gives 7, and with no fragments or all zero
     * it gives 0.
     */
    public int getLoadedFragmentCount() {
        if (!fragmentCache.isEmpty()) {
            Collection<CrewListFragment> fragments = fragmentCache.values();
            if (!fragments.isEmpty()) {
                for (CrewListFragment fragment : fragments) {
                    if (fragment != null && fragment.getCrewCount() != 0) {
                        return fragment.getCrewCount();
                    }
                }
            }
        }
        return 0;
    }

    public void resumeFragments() {
        if (!fragmentCache.isEmpty()) {
            Collection<CrewListFragment> fragments = fragmentCache.values();
            if (!fragments.isEmpty()) {
                for (CrewListFragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.resume();
                    }
                }
            }
        }
    }

    public void pauseFragments() {
        if (!fragmentCache.isEmpty()) {
            Collection<CrewListFragment> fragments = fragmentCache.values();
            if (!fragments.isEmpty()) {
                for (CrewListFragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.pause();
                    }
                }
            }
        }
    }
}
