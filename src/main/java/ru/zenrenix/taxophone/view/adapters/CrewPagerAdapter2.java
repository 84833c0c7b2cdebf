/*
 * Serves one CrewGroupDetailFragment per crew type to a fragment pager and keeps every fragment it
 * creates in a list. getItem first reuses a stored fragment whose crew type has the same id.
 * Otherwise it creates one with newInstance, gives it the current scroll listener and stores it.
 * setCrewTypes only swaps the list and does not notify the pager.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dalrifen.CrewGroupDetailFragment;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;

public class CrewPagerAdapter2 extends androidx.fragment.app.v_2 {
    /**
     * Grows in getItem; nothing here removes entries, so fragments for crew types that are no
     * longer listed stay cached.
     */
    private final List<CrewGroupDetailFragment> fragments = new ArrayList<>();
    private List<CrewType> crewTypes;
    private CrewGroupView.PageListener listener;

    public CrewPagerAdapter2(FragmentManager fm) { super(fm, 1); }

    private CrewGroupDetailFragment findFragment(CrewType crewType) {
        if (crewType == null) {
            return null;
        }
        for (CrewGroupDetailFragment fragment : fragments) {
            if (fragment == null || fragment.getCrewType() == null) {
                continue;
            }

            // Matches by id alone, so a changed crew type with the same id gets the old fragment
            // back.
            if (fragment.getCrewType().getId().equals(crewType.getId())) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        } else {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int i) {
        CrewType crewType = crewTypes.get(i);

        // Пытаемся получить фрагмент из списка
        CrewGroupDetailFragment fragment = findFragment(crewType);
        if (fragment != null) {
            return fragment;
        }

        fragment = CrewGroupDetailFragment.newInstance(crewType);
        // The listener is captured at creation, so setListener must be called before the first
        // getItem for every fragment to receive it.
        fragment.setScrollListener(listener);

        fragments.add(fragment);
        return fragment;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }
    public void setListener(CrewGroupView.PageListener listener) {
        this.listener = listener;
    }
}
