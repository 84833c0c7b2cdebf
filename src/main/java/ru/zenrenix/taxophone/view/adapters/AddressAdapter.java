/*
 * Shows suggested addresses as a list of AddressView rows. A row fades in the first time its
 * position is further down than any position bound before. setAddresses swaps the whole list and
 * resets that high-water mark, so a new list animates again from the top. onViewRecycled cancels
 * any running fade and restores full opacity before a row view is reused.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import suggestions.AddressDisplayType;
import il.SuggestedAddress;

import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

import recycler.BaseRecyclerAdapter;

public class AddressAdapter extends BaseRecyclerAdapter<AddressAdapter.AddressViewHolder> {

    /**
     * Highest position already faded in. -1 means none, so position 0 qualifies after a reset.
     * Example: binding 0 to 5 animates each row, then scrolling back to 2 does not animate,
     * because 2 is not above 5.
     */
    private int selectedPosition = -1;

    private ArrayList<SuggestedAddress> addresses = new ArrayList<>();

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView addressView = new AddressView(parent.getContext());
        addressView.setDisplayType(AddressView.DisplayType.LIST);
        addressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(addressView);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        holder.bind(addresses.get(position), position);
        animateAppear(holder.itemView, position);
    }

    // Fades in each item the first time its position is shown
    private void animateAppear(View view, int position) {
        if (position > selectedPosition) {
            view.setAlpha(0);
            ViewPropertyAnimator animator = view.animate();
            animator.alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            selectedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // A null list, which setAddresses accepts, counts as empty rather than failing.
        return (addresses != null ? addresses.size() : 0);
    }

    public ArrayList<SuggestedAddress> getAddresses() {
        // Returns the list the adapter holds, so changes made through it show only after the
        // adapter is notified.
        return addresses;
    }

    public void setAddresses(ArrayList<SuggestedAddress> addresses) {
        this.addresses = addresses;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(AddressViewHolder holder) {
        // Without this, a row reused for a position at or below selectedPosition gets no new fade
        // and could stay mid-fade or transparent.
        holder.resetView();
        super.onViewRecycled(holder);
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        private final AddressView addressView;

        public AddressViewHolder(View view) {
            super(view);
            addressView = (AddressView) view;
        }

        public void bind(SuggestedAddress address, int position) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(AddressDisplayType.SUGGESTED);
            // Posted: a row just made is bound before the list lays it out, and fills its texts only once laid out
            addressView.post(addressView::onContentReady);
            setupItemView(addressView, position);
        }

        void resetView() {
            addressView.clearAnimation();
            itemView.animate().cancel();
            itemView.setAlpha(1);
        }
    }
}
