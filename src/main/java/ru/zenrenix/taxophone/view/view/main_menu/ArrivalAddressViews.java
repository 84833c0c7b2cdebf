/*
 * Shows the arrival address row of the draft order and turns its taps into add, delete and edit
 * flows reported to an ArrivalListener. Each onContentReady after layout clears the layout and,
 * unless arrivals are hidden, builds one AddressView for the last stop. The shared state is the
 * OrderManager stop index: taps and deletion set it, and setLoadingIndicator reads it to pick a
 * child. The addPending flag links a tap on add to the next row build, so onAddressAdded fires
 * once that row exists.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.dialogs.ArrivalAddressDeleteDialog;

import preferences.AppPreferences;

import suggestions.AddressDisplayType;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.order.OrderManager;

import app.order2.Order2;

public class ArrivalAddressViews extends BaseOverScrollView implements ArrivalAddressDeleteDialog.ArrivalAddressDeleteListener {

    private LinearLayout addressesLayout;

    private ArrivalListener listener;

    /**
     * Set by onAddClick and cleared by the next addAddressView, which then reports onAddressAdded
     * once.
     */
    private boolean addPending;

    public interface ArrivalListener {

        void onListChanged();

        void onAddressAdded();

        void onRestricted();

        void onEditAllowed();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = contentView.findViewById(R.id.arrival_addresses_layout);
    }

    private void reloadAddresses() {
        addressesLayout.removeAllViews();
        // The reset makes the list visible first, so the hidden-arrivals branch below must come
        // after it to take effect.
        resetVisibility();

        int count = OrderManager.getInstance().getDraft().getStopsCount();
        if (AppPreferences.getInstance().isArrivalHidden()) {
            addressesLayout.setVisibility(GONE);
        } else {
            addressesLayout.setVisibility(VISIBLE);
            // Only one row is built, for the last stop. With 3 stops it gets index 2, and with
            // zero stops the index is -1.
            addAddressView(--count);
        }
    }

    private void resetVisibility() {
        AnimationUtils.cancelAnimations(this);
        AnimationUtils.cancelAnimations(addressesLayout);

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        if (getAlpha() != 1.0f) {
            setAlpha(1.0f);
        }
        if (addressesLayout.getVisibility() != VISIBLE) {
            addressesLayout.setVisibility(VISIBLE);
        }
        if (addressesLayout.getAlpha() != 1.0f) {
            addressesLayout.setAlpha(1.0f);
        }
    }

    private void addAddressView(int stopIndex) {
        final AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(AddressDisplayType.ARRIVAL);
        addressView.setArrivalIndex(stopIndex);
        // Edit mode is read once here, and every handler of this row keeps that value until the
        // row is rebuilt.
        final boolean editMode = OrderManager.getInstance().getDraft().isEditMode();
        addressView.setOnAddressClickListener(v -> onAddressClick(stopIndex, editMode, v));
        addressView.setOnEntranceClickListener(v -> onEntranceClick(editMode, v));
        addressView.setDeleteAddressClickListener(v -> onDeleteClick(editMode, stopIndex, v));
        addressView.setOnAddAddressClickListener(v -> onAddClick(editMode, v));
        addressesLayout.addView(addressView);
        // A row just made fills its texts only once laid out: after its first layout, which may come some frames later
        addressView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                v.post(addressView::onContentReady);
            }
        });

        if (addPending) {
            addPending = false;
            listener.onAddressAdded();
        }
    }

    public void refreshAddressViews() {
        // Clearing the stop index makes setLoadingIndicator do nothing until a row is picked
        // again.
        OrderManager.getInstance().setStopIndex(-1);
        for (int i = 0; i < addressesLayout.getChildCount(); ++i) {
            ((AddressView) addressesLayout.getChildAt(i)).onContentReady();
        }
    }

    private void onAddClick(boolean editMode, View v) {
        if (editMode) {
            listener.onRestricted();
            Analytics.getInstance().logEvent("on_stops_edit", new Bundle());
        } else {
            addPending = true;
            v.setVisibility(GONE);
            OrderManager.getInstance().getDraft().setStopsCallback(null);
            // The new stop index is count minus one, so with 2 stops both the new row and the
            // current stop index are 1. Because addPending is already set, addAddressView reports
            // onAddressAdded before onContentReady rebuilds the list.
            int stopIndex = OrderManager.getInstance().getDraft().getStopsCount();
            OrderManager.getInstance().setStopIndex(--stopIndex);
            addAddressView(stopIndex);
            onContentReady();
            Analytics.getInstance().trackStopAdd();
            Analytics.getInstance().logEvent("on_stop_add", new Bundle());
        }
    }

    private void onDeleteClick(boolean editMode, int stopIndex, View v) {
        if (editMode) {
            listener.onRestricted();
        } else {
            final ArrivalAddressDeleteDialog deleteDialog = new ArrivalAddressDeleteDialog();
            deleteDialog.setListener(this);
            final Bundle args = new Bundle();
            args.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", stopIndex);
            deleteDialog.setArguments(args);
            // The context must be a FragmentActivity, or this cast throws. The dialog gets the row
            // index under its argument key and reports back through onArrivalAddressDelete on this
            // view.
            deleteDialog.show(((androidx.fragment.app.FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onEntranceClick(boolean editMode, View v1) {
        // Outside edit mode, a tap on the entrance does nothing here.
        if (listener != null && editMode) {
            listener.onRestricted();
        }
    }

    private void onAddressClick(int stopIndex, boolean editMode, View v) {
        // The stop index is set before the listener check, so it changes even when no listener is
        // set.
        OrderManager.getInstance().setStopIndex(stopIndex);
        if (listener != null) {
            if (editMode) {
                listener.onRestricted();
            } else {
                listener.onEditAllowed();
                Analytics.getInstance().logEvent("on_arrival_edit", new Bundle());
            }
        }
    }

    @Override
    public void onArrivalAddressDelete(int index) {
        Order2 order2 = OrderManager.getInstance().getDraft();
        order2.removeArrivalAt(index);

        // lastIndex is taken after the removal. For example, if 3 arrivals remain, lastIndex is 2,
        // and deleting at index 2 or above sets the stop index to 2.
        int lastIndex = order2.getArrivals().size() - 1;
        // Removing the only arrival leaves size 0 and a lastIndex of -1, so the stop index becomes
        // -1.
        if (index >= lastIndex) {
            OrderManager.getInstance().setStopIndex(lastIndex);
        } else {
            OrderManager.getInstance().setStopIndex(index);
        }

        if (listener != null) {
            listener.onListChanged();
        }

        onContentReady();

        Analytics.getInstance().trackAddressDeleted();
    }

    @Override
    public void onContentReady() {
        // Calls made before this view is laid out are dropped. Only a call made after layout
        // builds the list.
        if (isLaidOutCompat()) {
            reloadAddresses();
        }
    }

    public void setListener(ArrivalListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(boolean visible) {
        int index = OrderManager.getInstance().getStopIndex();
        // The stop index doubles as the child position. getChildAt returns null for a position
        // with no child, and the check below skips that case.
        if (index >= 0) {
            AddressView childView = (AddressView) addressesLayout.getChildAt(index);
            if (childView != null) {
                childView.setLoadingIndicator(visible);
            }
        }
    }
}
