/*
 * Base class for one address row in the main menu. It holds the address in three forms (suggested,
 * saved and pre-creation), the row's role, its stop index and a work mode, all set from outside
 * through setters. Subclasses supply the title, the content filling, the interactive state and the
 * reset. The only state it reads beyond its own fields is global order and crew data, consulted by
 * isCrewTypeSelectable.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.crew.CrewTypeManager;

import il.SuggestedAddress;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;

import app.order2.PreliminaryOrder;

import yf.SavedAddress;

public abstract class AddressPresentationView extends BaseOverScrollView {

    protected int stopIndex;

    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView iconView;
    protected View container;

    protected SuggestedAddress address;
    protected SavedAddress selectedAddress;
    protected AddressBeforeCreating initialAddress;

    protected AddressType addressType = AddressType.NONE;
    protected boolean focusable;
    protected boolean interactable;

    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        NONE
    }

    public abstract String getAddressTitle();

    protected String getStopTypeString() {
        // Inserts stopIndex into the stop label resource, so setStopIndex must run before this for
        // the label to name the right stop.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach to a window sets the flag back to true, overriding an earlier
        // setFocusable(false).
        focusable = true;
    }

    @Override
    public abstract void onContentReady();

    public void setAddress(SuggestedAddress address) {
        this.address = address;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Writes only this class's own flag, which the next onAttachedToWindow resets to true.
        this.focusable = focusable;
    }

    public void setInitialAddress(AddressBeforeCreating initialAddress) {
        this.initialAddress = initialAddress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
        // The value is stored first and the subclass hook is called right after, so
        // applyInteractable can read the new value.
        applyInteractable();
    }

    public void setSelectedAddress(SavedAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void swapAddressType() {
        // Only DEPARTURE and ARRIVAL trade places; STOP and NONE stay as they are.
        if (addressType == AddressType.DEPARTURE) {
            addressType = AddressType.ARRIVAL;
        } else if (addressType == AddressType.ARRIVAL) {
            addressType = AddressType.DEPARTURE;
        }
    }

    public void clearAddresses() {
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    protected boolean isCrewTypeSelectable() {
        // -1 marks "no crew group". The answer comes from the crew type only in ORDER_EDIT mode,
        // with a preliminary order whose crew group is set; an id with no known crew type gives
        // false. Every other case, such as USUAL mode or a null crew group, falls back to whether
        // the delivery crew applies.
        int crewTypeId = -1;
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            PreliminaryOrder preliminaryOrder = OrderManager.getInstance().getPreliminaryOrder();
            if (preliminaryOrder != null) {
                crewTypeId = preliminaryOrder.getCrewGroup() != null ? preliminaryOrder.getCrewGroup() : -1;
                if (crewTypeId != -1) {
                    CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
                    return crewType != null && crewType.isSelectable();
                }
            }
        }
        return CrewTypeManager.getInstance().isDeliveryCrew();
    }

    protected abstract void applyInteractable();

    public abstract void resetView();
}
