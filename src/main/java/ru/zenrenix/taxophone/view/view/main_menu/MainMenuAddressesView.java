/*
 * Shows the departure row and, when the order manager has arrivals enabled, the arrival rows,
 * sizing itself and its container between a collapsed 60 dp and an expanded 120 dp. Clicks on the
 * departure row and callbacks from ArrivalAddressViews are passed on to an AddressesViewListener,
 * which also runs the height animations that updateLayoutHeight asks for. onContentReady and
 * applyLayoutHeight set heights at once, and needAnimation keeps onContentReady from doing so
 * while an animation drives the height. setDisplayingType records which address is being chosen,
 * and setLoading sends its indicator to the matching row.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.crew.CrewTypeManager;

import preferences.AppPreferences;

import suggestions.AddressDisplayType;
import address.AddressSelectionMode;
import il.SavedAddressType;

import app.util.DisplayUtils;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.order.OrderManager;

public class MainMenuAddressesView extends BaseOverScrollView implements ArrivalAddressViews.ArrivalListener {

    private AddressView departureView;
    private ArrivalAddressViews arrivalViews;
    private LinearLayout addressesContainer;
    /**
     * Set by setDisplayingType and read by setLoading, so setDisplayingType must run first or
     * setLoading fails on the null field.
     */
    private AddressSelectionMode selectionMode;

    private AddressesViewListener listener;

    /**
     * When true, onContentReady skips its immediate expand or collapse and leaves the height
     * change to the listener's animation.
     */
    private boolean needAnimation = false;

    public MainMenuAddressesView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true makes this view the root, so the lookups below search
        // its own children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);

        addressesContainer = rootView.findViewById(R.id.addresses);

        departureView = rootView.findViewById(R.id.departure_address_view);
        departureView.setDisplayingType(AddressDisplayType.DEPARTURE);

        arrivalViews = rootView.findViewById(R.id.arrival_address_views);

        // Refreshes the departure row's content right after inflation, before any layout has
        // happened.
        setDepartureLoading(true);

        bindClickListeners();
        // At construction there is no listener and no parent yet, and this view's own layout
        // params are normally still null, so in practice only the container height takes effect
        // here.
        applyLayoutHeight();
    }

    private void bindClickListeners() {
        departureView.setOnAddressClickListener(this::onDepartureClick);
        departureView.setOnEntranceClickListener(this::onEntranceClick);
    }

    /**
     * Refreshes both rows before telling the listener that the departure is to be edited, then
     * logs the event with an empty bundle.
     */
    private void onDepartureClick(View view) {
        setDepartureLoading(true);
        arrivalViews.refreshAddressViews();
        if (listener != null) {
            listener.onDepartureEdit();
        }
        Analytics.getInstance().logEvent("on_departure_edit", new Bundle());
    }

    private void onEntranceClick(View view) {
        if (this.listener != null) {
            listener.onEntranceClicked();
        }
    }

    /**
     * Placed again (the search closed), the departure row shows the departure: it was refreshed while detached, and
     * fills its texts only once laid out; the arrival row is rebuilt for the route as the search left it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both refreshes are posted, so they run from the message queue after the current attach
        // pass rather than inside it.
        post(this::refreshDepartureView);
        post(arrivalViews::onContentReady);
    }

    /**
     * Without a pending animation it first snaps to 120 or 60 dp for the arrival setting. Then,
     * once laid out, it refreshes both rows and sizes the container from the departure row's
     * measured height: one row's height, or two when arrivals are on. Example: a 150 px departure
     * row gives a 300 px container with arrivals and 150 px without. A zero height, meaning not
     * yet measured, leaves the container as the snap set it.
     */
    @Override
    public void onContentReady() {

        if (!needAnimation) {
            if (OrderManager.getInstance().isArrivalEnabled()) {
                expandLayout();
            } else {
                collapseLayout();
            }
        }

        if (isLaidOutCompat()) {
            if (arrivalViews != null) {
                arrivalViews.onContentReady();
            }

            if (departureView != null) {
                departureView.onContentReady();
            }

            if (departureView != null && arrivalViews != null) {
                int height = departureView.getMeasuredHeight();

                if (height != 0 && addressesContainer != null) {
                    ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();

                    params.height = OrderManager.getInstance().isArrivalEnabled() ? height * 2 : height;
                    addressesContainer.setLayoutParams(params);
                    addressesContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Points the saved-addresses provider at the address type being chosen and refreshes the rows.
     * Choosing the departure refreshes the arrival rows, and choosing the arrival reloads them.
     * Any other mode returns before the departure loading indicator is cleared.
     */
    public void setDisplayingType(AddressSelectionMode type) {
        this.selectionMode = type;

        switch (type) {
            case SELECTING_DEPARTURE_ADDRESS:
                SavedAddressesProvider.getInstance().setAddressType(SavedAddressType.DEPARTURE);
                setDepartureLoading(true);
                arrivalViews.refreshAddressViews();
                break;

            case SELECTING_ARRIVAL_ADDRESS:
                SavedAddressesProvider.getInstance().setAddressType(SavedAddressType.ARRIVAL);
                setDepartureLoading(false);
                arrivalViews.onContentReady();
                break;

            default:
                return;
        }

        departureView.setLoadingIndicator(false);
    }

    private void setDepartureLoading(boolean isLoading) {
        departureView.onContentReady();
    }

    /**
     * The indicator goes to the departure row while the departure is being chosen, and to the
     * arrival rows in every other mode.
     */
    public void setLoading(boolean isLoading) {
        if (selectionMode.equals(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS)) {
            departureView.setLoadingIndicator(isLoading);
        } else {
            arrivalViews.setLoadingIndicator(isLoading);
        }
    }

    /**
     * Each ArrivalListener callback here calls one AddressesViewListener method and does nothing
     * without a listener; onListChanged and onEditAllowed also refresh the departure row first.
     */
    @Override
    public void onRestricted() {
        if (listener != null) {
            listener.onAddressesDone();
        }
    }

    @Override
    public void onListChanged() {
        setDepartureLoading(false);
        if (listener != null) {
            listener.onArrivalsStarted();
        }
    }

    @Override
    public void onAddressAdded() {
        if (listener != null) {
            listener.onAddressesScrolled();
        }
    }

    @Override
    public void onEditAllowed() {
        setDepartureLoading(false);
        if (listener != null) {
            listener.onAddressesFinished();
        }
    }

    /**
     * True only when the order feature is available and the crew type is not on holding. In that
     * case it also needs one of these: the crew type has a bus id, the crew type allows map orders
     * while the order manager enables them, or the preferences both show and hold an entrance.
     * With no current crew type, only the preference test can make it true.
     */
    private boolean shouldShowEntrance() {
        AppPreferences preferences = AppPreferences.getInstance();
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean hasBusId = crewType != null && crewType.hasBusId();
        boolean allowMapOrder = crewType != null && crewType.allowsMapOrder() && OrderManager.getInstance().isMapOrderEnabled();
        boolean onHolding = crewType != null && crewType.isOnHolding();

        if (OrderManager.getInstance().isFeatureAvailable() && !onHolding)
            return hasBusId || allowMapOrder || (preferences.isEntranceShown() && preferences.hasEntrance());
        return false;
    }

    /**
     * Shows the arrival addresses and applies the expanded height.
     */
    private void expandLayout() {
        // The arrival rows report to this view only while shown; collapseLayout removes the
        // listener again.
        if (arrivalViews != null) {
            arrivalViews.setListener(this);
            arrivalViews.setVisibility(VISIBLE);
        }
        if (addressesContainer != null) {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            // The container and this view both take 120 dp, the expanded height that
            // updateLayoutHeight compares against.
            params.height = DisplayUtils.dpToPixels(120);
            addressesContainer.setLayoutParams(params);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = DisplayUtils.dpToPixels(120);
            setLayoutParams(params);
            requestLayout();
        }
        // The parent is resized only when the listener asks for it, whereas collapseLayout always
        // resizes a ViewGroup parent.
        if (listener != null && listener.shouldResizeParent()) {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                ViewGroup.LayoutParams parentParams = viewGroup.getLayoutParams();
                if (parentParams != null) {
                    parentParams.height = DisplayUtils.dpToPixels(120);
                    viewGroup.setLayoutParams(parentParams);
                    viewGroup.requestLayout();
                }
            }
        }
    }

    /**
     * Hides the arrival addresses and applies the collapsed height.
     */
    private void collapseLayout() {
        if (arrivalViews != null) {
            arrivalViews.setVisibility(GONE);
            arrivalViews.setListener(null);
        }
        // One row's height, the same 60 dp that updateLayoutHeight uses as its collapsed
        // threshold.
        int collapsedHeight = DisplayUtils.dpToPixels(60);
        if (addressesContainer != null) {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = collapsedHeight;
            addressesContainer.setLayoutParams(params);
        }
        ViewGroup.LayoutParams selfParams = getLayoutParams();
        if (selfParams != null) {
            selfParams.height = collapsedHeight;
            setLayoutParams(selfParams);
            requestLayout();
        }
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams parentParams = viewGroup.getLayoutParams();
            if (parentParams != null) {
                parentParams.height = collapsedHeight;
                viewGroup.setLayoutParams(parentParams);
                viewGroup.requestLayout();
            }
        }
    }

    public void refreshDepartureView() {
        if (departureView != null) {
            departureView.onContentReady();
        }
    }

    public void setListener(AddressesViewListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only when the measured height is off the target for the arrival setting. Example: with
     * arrivals on and a height below 120 dp, it asks the listener to animate from 60 to 120 dp,
     * attaching the arrival listener when that ends. With arrivals off and a height above 60 dp,
     * it animates out only when the entrance is shown, detaching at the end; otherwise it
     * collapses at once. Without a listener, neither branch does anything.
     */
    public void updateLayoutHeight() {
        if (OrderManager.getInstance().isArrivalEnabled()) {
            if (getMeasuredHeight() < DisplayUtils.dpToPixels(120)) {
                if (listener != null) {
                    listener.animateLayoutIn(arrivalViews, addressesContainer, MainMenuAddressesView.this, departureView.getDividers(), DisplayUtils.dpToPixels(60), DisplayUtils.dpToPixels(120), this::attachArrivalListener);
                }
            }
        } else {
            if (getMeasuredHeight() > DisplayUtils.dpToPixels(60) && listener != null) {
                if (shouldShowEntrance()) {
                    listener.animateLayoutOut(arrivalViews, addressesContainer, MainMenuAddressesView.this, departureView.getDividers(), DisplayUtils.dpToPixels(60), this::detachArrivalListener);
                } else {
                    collapseLayout();
                }
            }
        }
    }

    /**
     * Used as animation end callbacks, so the arrival rows report to this view only while
     * expanded.
     */
    private void attachArrivalListener() {
        arrivalViews.setListener(MainMenuAddressesView.this);
    }

    private void detachArrivalListener() {
        arrivalViews.setListener(null);
    }

    public void setNeedAnimation(boolean needAnimation) {
        this.needAnimation = needAnimation;
    }

    /**
     * Immediately updates the layout height without animation.
     */
    public void applyLayoutHeight() {
        // Unlike updateLayoutHeight, this applies the target height whatever the current measured
        // height is.
        if (OrderManager.getInstance().isArrivalEnabled()) {
            expandLayout();
        } else {
            collapseLayout();
        }
    }

    /**
     * The animate methods receive the rows, this view and the departure dividers along with an end
     * callback; attaching or detaching the arrival listener happens only when the implementation
     * calls that callback.
     */
    public interface AddressesViewListener {

        void onDepartureEdit();

        void onAddressesFinished();

        void onAddressesDone();

        void onArrivalsStarted();

        void onAddressesScrolled();

        void animateLayoutOut(View view, View topContainer, View bottomContainer, View[] divider, int heightTo, AnimationUtils.AnimationEndCallback callback);

        void animateLayoutIn(View view, View topContainer, View bottomContainer, View[] divider, int heightFrom, int heightTo, AnimationUtils.AnimationEndCallback callback);

        void onEntranceClicked();

        boolean shouldResizeParent();
    }
}
