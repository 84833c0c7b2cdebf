/*
 * Pages through special transport orders, one CrewFragment per order created from the order's id,
 * and keeps every fragment it creates in a list for callers.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import dalrifen.CrewFragment;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

public class TransportPagerAdapter extends androidx.fragment.app.v_2 {
    private List<SpecialTransportOrder> transports;
    private final List<CrewFragment> fragments = new ArrayList<>();

    public TransportPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // transports stays null until setTransports runs, so calling this first throws
        // NullPointerException.
        return transports.size();
    }

    @Override
    public Fragment getItem(int position) {
        CrewFragment fragment = CrewFragment.newInstance(transports.get(position).getId());
        // Each call appends, so a position requested twice is listed twice until clearFragments.
        fragments.add(fragment);
        return fragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<CrewFragment> getFragments() {
        return fragments;
    }

    public void setTransports(List<SpecialTransportOrder> transports) {
        // The list is kept as given and no change notification is sent.
        this.transports = transports;
    }
}
