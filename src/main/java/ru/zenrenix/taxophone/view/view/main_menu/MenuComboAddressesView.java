/*
 * Runs a search panel for choosing the departure, arrival or stop address of an order, either on
 * the OrderManager draft (WorkMode.USUAL) or on a PreliminaryOrder being edited
 * (WorkMode.ORDER_EDIT). Construction inflates the layout and builds two address views in code,
 * and onContentReady then places them in the departure and arrival containers according to
 * displayType and workMode. While attached, the edit view's text, submit and clear streams are
 * subscribed: typed text is debounced and sent to ServiceState's route search, and the results
 * replace the saved favorites and history shown in the RecyclerView. A tapped result either
 * narrows the next search (a street) or is written into the order, after which commitSelection
 * tells the ComboListener to finish. Fields such as displayType, addressList, listReady,
 * hasSelection and hasPendingSelect carry state between these paths, so setWorkMode,
 * setDisplayType and setUpdatedOrder must be followed by onContentReady.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import location.CityDetector;

import address.history.HistoryAddress;

import preferences.AppPreferences;

import logging.ErrorReporter;

import il.SavedAddressType;
import il.SuggestedAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;

import io.reactivex.schedulers.Schedulers;

import vtm.VtmGroupProvider;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.service.ServiceState;

import app.zones.CityZone;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import search.AddressSource;
import search.AddressUtils;

import app.order.OrderManager;

import features.FeatureFlags;

import app.address3.AddressBeforeCreating;
import app.order2.OrderOption;

import app.order2.Order2;
import app.order2.PreliminaryOrder;

import yf.AddressDraft;
import yf.SavedAddress;

/**
 * Each Rx chain here except the submit chain hops to the main thread before touching views; the
 * submit chain has no observeOn, so it runs on whatever thread the edit view's submit observable
 * emits on.
 */
public class MenuComboAddressesView extends BaseOverScrollView {

    /**
     * Full screen height in pixels, supplied by the host through setScreenHeight;
     * updateBottomMargin subtracts the visible window height from it to get the space covered by
     * the keyboard, so it must be set before layouts run.
     */
    private int screenHeight = 0;
    /**
     * Starts at -1 so that the first computed margin, normally zero or more, differs and is
     * applied.
     */
    private int lastBottomMargin = -1;
    private FrameLayout mapButtonContainer;
    private TextView mapButtonText;

    /**
     * The CompoundSimpleTextView built in findViews; it shows the other end of the trip, and
     * tapping it swaps which end is being edited.
     */
    private AddressPresentationView alternateAddressView;
    /**
     * Epoch milliseconds of the last submit that isSubmitAllowed accepted; 0 lets the very first
     * submit through.
     */
    private long lastSubmitTime = 0;

    private ComboListener listener;
    /**
     * USUAL writes chosen addresses into OrderManager's draft; ORDER_EDIT writes them into
     * updatedOrder and changes which views arrangeContainers shows.
     */
    private WorkMode workMode = WorkMode.USUAL;

    /**
     * Always an AddressEditView (see findViews); several methods cast it without checking.
     */
    private AddressPresentationView addressView;
    /**
     * Created once in initView so that the same instance is added on attach and removed on detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private FrameLayout departureContainer;
    private FrameLayout arrivalContainer;

    private ImageButton swapButton;
    private ImageButton addButton;

    private ImageView favoriteButton;
    private RecyclerView addressRecycler;

    /**
     * Recent addresses converted for the adapter by buildSavedLists; shown after favoriteItems in
     * showSavedAddresses.
     */
    private List<SuggestedAddress> historyItems;

    /**
     * Draft built from a chosen street in searchAddresses; dropped as soon as the normalized query
     * no longer contains its text.
     */
    private AddressDraft currentAddress;
    private ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimator animationHelper;
    /**
     * Latest search results, matching adapter positions; set to null by every exit of
     * commitSelection, and rebuilt from the adapter's items in onItemSelected when null or empty.
     */
    private ArrayList<SavedAddress> addressList;

    private AddressAdapter addressAdapter;
    private DisplayType displayType = DisplayType.DEPARTURE;
    private List<SuggestedAddress> favoriteItems;
    /**
     * When non-null, the set*Address methods read addresses from this order instead of the draft;
     * write paths choose by workMode.
     */
    private PreliminaryOrder updatedOrder;
    /**
     * Street picked as an intermediate step; showSuggestions resets it, so a chosen street shapes
     * only the next search.
     */
    private SavedAddress selectedAddress;
    /**
     * False from resetQuery until results or a failure arrive; commitSelection does nothing while
     * it is false.
     */
    private boolean listReady;

    private boolean returnToTrack;
    /**
     * Set when a list item is tapped, so commitSelection does not also apply the typed text;
     * cleared by every exit of commitSelection.
     */
    private boolean hasPendingSelect;
    /**
     * When false, commitSelection never sends onFinishEditing or onSingleAddressFinish.
     */
    private boolean canSendFinishViewEvent = true;
    /**
     * True while selectedAddress is a street that the next search should be limited to.
     */
    private boolean hasSelection;
    /**
     * Cleared on detach and refilled on attach; clear() rather than dispose() keeps the container
     * usable for later attaches.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Both constructors end in initView, so all view fields are bound before any public method can
     * run.
     */
    public MenuComboAddressesView(Context context) {
        super(context);
        initView();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Turns on the edit view's spinner; the query parameter exists only so the method fits the
     * doOnNext step.
     */
    private void setLoading(String query) throws Exception {
        AddressEditView editView = (AddressEditView) addressView;
        editView.setLoading(true);
    }

    /**
     * Returns the route search for the debounced query. With no active street selection, the
     * normalized text is searched on its own. With one, the search uses an AddressDraft built from
     * the street and passes a null query. Errors become an empty list, so the outer chain shows
     * "no results" instead of failing. The search is subscribed on the io scheduler and its result
     * is delivered on the main thread for the following UI steps.
     */
    private SingleSource<ArrayList<SavedAddress>> searchAddresses(String rawQuery) throws Exception {
        String query = AddressUtils.normalize(rawQuery);

        // Example: a draft with text "Main St" and a new query "Oak Ave 5" does not contain "Main
        // St", so the selection is dropped and a free-text search runs.
        if (currentAddress != null && !query.contains(currentAddress.getText())) {
            hasSelection = false;
            currentAddress = null;
        }

        // selectedAddress is set only by onItemSelected for streets from the listed providers and
        // is reset after each result list, so most searches take this branch.
        if (selectedAddress == null || !hasSelection) {
            return ServiceState.getInstance()
                    .loadRoutesAsync(query, null, getRequestType())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> new ArrayList<>());
        }

        // The POI id is preferred as the draft text; when it is empty, a title taken from the
        // street's subtitle is used instead.
        String address = selectedAddress.getPoiId();
        if (TextUtils.isEmpty(address)) {
            address = AddressUtils.extractTitle(selectedAddress.getSubtitle());
        }

        currentAddress = new AddressDraft();
        currentAddress.setText(address);
        currentAddress.setTitle(selectedAddress.getTitle());

        // Whatever AddressUtils finds after the street part of the query is attached to the draft
        // as extra text; an empty suffix is ignored.
        String extra = AddressUtils.extractSuffix(query);
        if (extra != null && !extra.isEmpty()) {
            currentAddress.setExtra(extra);
        }

        // The edit view's subtitle shows the street's own subtitle, or the draft text when the
        // street has none.
        if (!TextUtils.isEmpty(selectedAddress.getSubtitle())) {
            address = selectedAddress.getSubtitle();
            addressView.setSubtitle(selectedAddress.getSubtitle());
        } else {
            addressView.setSubtitle(address);
        }

        return ServiceState.getInstance()
                .loadRoutesAsync(null, currentAddress, getRequestType())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(error -> new ArrayList<>());
    }

    // Drops the selected street itself when the results are only its houses
    private void removeCurrentFromResults(ArrayList<SavedAddress> list) throws Exception {
        // Does nothing while ServiceState is locked or when there are no results.
        if (list == null) {
            return;
        }
        if (ServiceState.getInstance().getLocked()) {
            return;
        }

        boolean treatAsCurrent = true;
        // treatAsCurrent stays true only if every item has a kind, a street selection is active,
        // and each item is a HOUSE or shares the selected street's title. Example: with "Main St"
        // selected, results [Main St (street), Main St 1 (house), Main St 2 (house)] all pass. An
        // empty list also passes, but then nothing matches below.
        for (SavedAddress item : list) {
            if (item.getKind() == null
                    || (!hasSelection)
                    || (!item.getKind().equals(SavedAddress.AddressKind.HOUSE)
                    && selectedAddress != null
                    && !item.getTitle().equals(selectedAddress.getTitle()))
            ) {
                treatAsCurrent = false;
                break;
            }
        }

        if (!treatAsCurrent) {
            return;
        }

        SavedAddress mirrorItem = null;
        // If several items share the selected title, the loop keeps the last one, so only that one
        // is removed.
        for (SavedAddress item : list) {
            if (selectedAddress != null
                    && item.getTitle().equals(selectedAddress.getTitle())) {
                mirrorItem = item;
            }
        }

        if (mirrorItem != null) {
            list.remove(mirrorItem);
        }
    }

    /**
     * Turns the spinner off after results arrive; the list parameter exists only for doOnNext.
     */
    private void hideLoading(ArrayList<SavedAddress> list) throws Exception {
        AddressEditView editView = (AddressEditView) addressView;
        editView.setLoading(false);
    }

    /**
     * Marks the list ready even when items is null, so commitSelection is unblocked either way.
     */
    private void showSuggestions(ArrayList<SavedAddress> items) throws Exception {
        listReady = true;

        if (items == null) {
            return;
        }

        // Kept so onItemSelected can map an adapter position back to the SavedAddress it came
        // from.
        addressList = items;
        ArrayList<SuggestedAddress> dataset = new ArrayList<>();

        for (SavedAddress item : items) {
            dataset.add(new SuggestedAddress(item));
        }

        addressAdapter.setAddresses(dataset);
        addressAdapter.notifyDataSetChanged();
        // An empty result hides the recycler instead of showing an empty list.
        addressRecycler.setVisibility(dataset.size() == 0 ? GONE : VISIBLE);
        // Clearing the street here means the next typed query runs as a plain search unless a
        // street is picked again.
        selectedAddress = null;
    }

    /**
     * Runs only if an error reaches the subscriber; it unblocks commitSelection, stops the spinner
     * and reports the error.
     */
    private void onSearchFailed(Throwable throwable) throws Exception {
        listReady = true;
        AddressEditView editView = (AddressEditView) addressView;
        editView.setLoading(false);
        ErrorReporter.getInstance().report(throwable);
        selectedAddress = null;
    }

    /**
     * Example: with a minimum length of 3, "ab" is dropped after debounce and "abc" goes on to the
     * search.
     */
    private static boolean isLongEnough(String text) throws Exception {
        return text.length() >= ServiceState.getInstance().getMinSearchLength();

    }

    /**
     * Runs before each search: disables the add button, and marks both this list and ServiceState
     * not ready, so commitSelection waits until the new results or a failure arrive.
     */
    private void resetQuery(String query) throws Exception {
        setAddButtonEnabled(false);
        listReady = false;
        ServiceState.getInstance().setReady(false);
    }

    /**
     * Lifts the map button above the soft keyboard. The covered height is screenHeight minus the
     * visible window height: for example, with screenHeight 2400 and a visible frame 1500 tall,
     * the margin is 900; with the keyboard closed it falls back to 0. getContext() must be an
     * AppCompatActivity.
     */
    private void updateBottomMargin() {
        if (!isShown()) {
            return;
        }

        Rect r = new Rect();
        ((AppCompatActivity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        final int currentVisibleDisplayFrameHeight = screenHeight - (r.bottom - r.top);

        // Runs on every global layout; changing the params only when the value moved stops its own
        // requestLayout from starting an endless series of passes.
        if (currentVisibleDisplayFrameHeight != lastBottomMargin) {
            ViewGroup.MarginLayoutParams mapButtonContainerLayoutParams = (ViewGroup.MarginLayoutParams) mapButtonContainer.getLayoutParams();
            if (mapButtonContainerLayoutParams != null) {
                mapButtonContainerLayoutParams.bottomMargin = currentVisibleDisplayFrameHeight;
                mapButtonContainer.setLayoutParams(mapButtonContainerLayoutParams);
                mapButtonContainer.requestLayout();
            }

        }

        lastBottomMargin = currentVisibleDisplayFrameHeight;
    }

    /**
     * Handles a tap on a suggestion. ServiceState is marked not ready, then the tapped item is
     * either kept as a street to search inside or stored as the departure, arrival or stop, after
     * which commitSelection closes the panel. In USUAL mode the listener hears onAddressChosen at
     * once; in ORDER_EDIT mode it hears it only after the address has been written.
     */
    private void onItemSelected(int position) {
        ServiceState.getInstance().setReady(false);

        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressChosen();
        }

        // When the saved favorites and history are showing there are no search results, so the
        // list is rebuilt from the adapter to keep positions aligned.
        if (addressList == null || addressList.isEmpty()) {
            addressList = new ArrayList<>();
            addressList.addAll(toAddressItems(addressAdapter.getAddresses()));
        }

        hasPendingSelect = true;

        // A position past the list end is ignored, but hasPendingSelect has already been set.
        if (position >= addressList.size()) {
            return;
        }

        SavedAddress item = addressList.get(position);

        // Streets from the four listed providers become selectedAddress for the next search; any
        // other provider clears it. The street is also marked selected and shown in the edit view,
        // and the add button is enabled. commitSelection is not called, so the panel stays open.
        if (item.getKind() != null && item.getKind() == SavedAddress.AddressKind.STREET) {
            // A street is only a step towards a house, so the search goes on
            if (item.getProviderType() == AddressSource.ProviderType.TAXI_MASTER
                    || item.getProviderType() == AddressSource.ProviderType.LOCAL
                    || item.getProviderType() == AddressSource.ProviderType.GOOGLE
                    || item.getProviderType() == AddressSource.ProviderType.DOUBLE_GIS) {
                selectedAddress = item;
                hasSelection = true;
            } else {
                selectedAddress = null;
                hasSelection = false;
            }

            item.setSelected(true);
            ServiceState.getInstance().setSelectedId(item.getId());
            addressView.setSelectedAddress(item);
            addressView.onContentReady();
            setAddButtonEnabled(true);
        } else {
            // Any non-street item is wrapped as an order address tagged with the "search" source.
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(item, "search");

            switch (displayType) {
                case DEPARTURE:
                    // In edit mode the departure is written only into updatedOrder, and the
                    // listener is told only when that order exists.
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setDeparture(addressBeforeCreating);

                            if (listener != null) {
                                listener.onAddressChosen();
                            }
                        }
                    } else {
                        // In usual mode the address goes to the draft's setLastAddress, and the
                        // draft is stored back through setDraft.
                        Order2 draftOrder = OrderManager.getInstance().getDraft();

                        if (draftOrder != null) {
                            draftOrder.setLastAddress(addressBeforeCreating);
                            OrderManager.getInstance().setDraft(draftOrder);
                        }

                        if (listener != null) {
                            listener.onAddressChosen();
                        }
                    }

                    addressView.setSelectedAddress(item);
                    addressView.onContentReady();
                    setAddButtonEnabled(true);

                    if (listener != null) {
                        // A city zone is looked up for the chosen departure; the listener gets it
                        // only when one is found.
                        CityZone cityZone = CityDetector.getInstance().findCity(addressBeforeCreating, true);
                        if (cityZone != null) {
                            listener.onAddressInfoReady(cityZone);
                        }
                    }
                    break;

                // Arrival and stop share saveArrivalAddress, which decides the insert position
                // from the stop index.
                case ARRIVAL:
                case STOP:
                    saveArrivalAddress(addressBeforeCreating);

                    addressView.setSelectedAddress(item);
                    addressView.onContentReady();

                    if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                        listener.onAddressChosen();
                    }

                    setAddButtonEnabled(true);
                    break;

                default:
                    break;
            }

            // Favorites get their own counter; the logged event name depends on whether the
            // address carries a name.
            if (addressBeforeCreating.isFavorite()) {
                Analytics.getInstance().reportFavorite();
            }

            if (addressBeforeCreating.getName() != null && !addressBeforeCreating.getName().isEmpty()) {
                Analytics.getInstance().logEvent("on_favorite_address_select", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_suggested_address_select", new Bundle());
            }

            // Finishes the pick; it returns early without finishing unless listReady is true and a
            // listener is set.
            commitSelection();
            addressBeforeCreating.setCity(item.getSubtitle());
        }

        // Runs for both streets and final picks.
        addressView.resetView();
    }

    /**
     * Runs inside the zip combiner before the observeOn hop, filling both saved lists; favorites
     * are first narrowed to the current VtmGroupProvider group. The empty list it returns only
     * signals completion.
     */
    private ArrayList buildSavedLists(SavedAddressesProvider provider, List<HistoryAddress> recentAddresses,
                                      List<HistoryAddress> favoriteAddresses) throws Exception {
        historyItems = toAddressModels(recentAddresses);
        favoriteItems = toAddressModels(provider.filterByGroup(favoriteAddresses, VtmGroupProvider.getInstance().getGroupId()));
        return new ArrayList<>();
    }

    /**
     * Without refresh, the new lists stay unseen until the next onContentReady.
     */
    private void onSavedListsLoaded(boolean refresh, ArrayList list) throws Exception {
        if (refresh) {
            onContentReady();
        }
    }

    /**
     * Runs after the swap animation: both views are cleared and rebound from the order without
     * refreshing, then refreshed once. displayType flips between DEPARTURE and ARRIVAL (STOP is
     * left as is), the saved-address provider is told the new side, and onContentReady moves the
     * views to their new containers.
     */
    private void onSwapAnimationEnd() {
        if (alternateAddressView != null) {
            alternateAddressView.clearAddresses();
        }
        if (addressView != null) {
            addressView.clearAddresses();
        }

        setDepartureAddress(false);
        setArrivalAddress(false);

        if (alternateAddressView != null) {
            alternateAddressView.onContentReady();
        }
        if (addressView != null) {
            addressView.onContentReady();
            addressView.resetView();
        }

        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setAddressType(SavedAddressType.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setAddressType(SavedAddressType.DEPARTURE);
                break;
            default:
                break;
        }

        onContentReady();
    }

    /**
     * Compact mode shows only the departure row, with no swap or add controls.
     */
    private void hideExtraControls() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    /**
     * zip waits for both recent and favorite lists before building; a failure in either is
     * reported and leaves the lists unchanged.
     */
    private void loadSavedAddresses(boolean refresh) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        Disposable disposable = Single.zip(provider.loadRecentAddresses(), provider.loadFavoriteAddresses(),
                        (recentAddresses, favoriteAddresses) -> buildSavedLists(provider, recentAddresses, favoriteAddresses))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onSavedListsLoaded(refresh, list), ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    private void rotateSwapButton() {
        swapButton.setRotation(90.0F);
    }

    private void logAddressesSwap() {
        Analytics.getInstance().logEvent("on_addresses_swap", new Bundle());
    }

    private void logFavoriteClick() {
        Analytics.getInstance().logEvent("on_favorite_btn_click", new Bundle());
    }

    /**
     * Reports after every scroll whether the list can scroll down or up. Example: at the top of a
     * long list it sends (true, false); at the bottom (false, true); a list too short to scroll
     * sends (true, false).
     */
    private void setupScrollListener() {
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // A list that cannot scroll at all counts as scrollable down
                    boolean downState = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollStateChanged(downState, canScrollUp);
                }
            }
        });
    }

    private void logRoundTrip() {
        Analytics.getInstance().logEvent("on_round_trip", new Bundle());
    }

    /**
     * Registered only while attached; removeLayoutListener undoes it on detach.
     */
    private void addLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Clearing the field is handled on the main thread by onAddressCleared; errors are reported
     * and end the subscription.
     */
    private void subscribeAddressClear() {
        if (addressView instanceof AddressEditView) {
            Disposable disposable = ((AddressEditView) addressView).getAddressClearObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(address -> onAddressCleared(address), ErrorReporter.getInstance()::report);
            disposables.add(disposable);
        }
    }

    /**
     * Stores whatever the user typed, without a list pick. For departure it needs free input
     * enabled and non-empty text. For arrival, when the order type is allowed it needs free input
     * enabled, and otherwise free arrival input enabled; both cases also need non-empty text. STOP
     * stores nothing.
     */
    private void applyTypedAddress() {
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(addressView.getAddressTitle()) && FeatureFlags.isFreeInputEnabled()) {
                saveDepartureAddress(new SavedAddress(addressView.getAddressTitle()));
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            AddressBeforeCreating address;
            if (OrderManager.getInstance().isOrderTypeAllowed() && FeatureFlags.isFreeInputEnabled()
                    && !TextUtils.isEmpty(addressView.getAddressTitle())) {
                address = new AddressBeforeCreating();
            } else {
                if (OrderManager.getInstance().isOrderTypeAllowed() || !FeatureFlags.isFreeArrivalInputEnabled()
                        || TextUtils.isEmpty(addressView.getAddressTitle())) {
                    return;
                }
                address = new AddressBeforeCreating();
            }
            address.setObtainedFrom("search");
            address.setTitle(addressView.getAddressTitle());
            saveArrivalAddress(address);
        }
    }

    /**
     * Submits pass the one-second throttle, empty titles are replaced with a fresh empty address,
     * and the result is saved by onAddressSubmitted.
     */
    private void subscribeAddressSubmit() {
        if (addressView instanceof AddressEditView) {
            Disposable disposable = ((AddressEditView) addressView).getAddressSubmitObservable()
                    .filter(address -> isSubmitAllowed(address))
                    .map(address -> normalizeSubmitted(address))
                    .subscribe(address -> onAddressSubmitted(address), error -> reportError(error));
            disposables.add(disposable);
        }
    }

    /**
     * Runs for every text change before debounce, so clearing the field hides results and the
     * spinner at once; the listener hears each query unless ServiceState is paused.
     */
    private void handleQueryChange(String query) {
        ServiceState serviceState = ServiceState.getInstance();
        if (TextUtils.isEmpty(query)) {
            serviceState.setQueryEmpty(true);
            serviceState.clearResults();
            ((AddressEditView) addressView).setLoading(false);
        } else {
            serviceState.setQueryEmpty(false);
        }
        if (listener != null && !serviceState.getPaused()) {
            listener.onSearchQueryChanged(getRequestType(), query);
        }
    }

    private void setupClickListeners() {
        mapButtonContainer.setOnClickListener(view -> onMapButtonClick(view));
        swapButton.setOnClickListener(view -> onSwapClick(view));
        favoriteButton.setOnClickListener(view -> onFavoriteClick(view));
        addButton.setOnClickListener(view -> onAddClick(view));
    }

    /**
     * The add-stop button is enabled only once the draft has a destination.
     */
    private void updateAddButtonState() {
        Order2 order = OrderManager.getInstance().getDraft();
        setAddButtonEnabled(order != null && order.getDestination() != null);
    }

    private void setupAlternateAddressClick() {
        alternateAddressView.setOnClickListener(view -> onAlternateAddressClick(view));
    }

    /**
     * Rebuilds the two rows. Both containers are emptied first, because a view can have only one
     * parent and addView would fail while the views sit in their old containers. Which view goes
     * where, and which of the swap and add buttons show, depends on displayType, workMode,
     * single-address mode and whether arrival is enabled. The chosen side is then passed to
     * SavedAddressesProvider.
     */
    private void arrangeContainers() {
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();
        SavedAddressType addressType;
        switch (displayType) {
            case DEPARTURE: {
                // Usual multi-address departure: the edit view goes on top and the arrival summary
                // below it when arrival is enabled. The add button is INVISIBLE rather than GONE
                // when the order is not countable, so the row keeps its width.
                if (workMode == WorkMode.USUAL) {
                    if (!OrderManager.getInstance().isSingleAddressMode()) {
                        departureContainer.addView(addressView);
                        if (OrderManager.getInstance().isArrivalEnabled()) {
                            arrivalContainer.addView(alternateAddressView);
                        }
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(VISIBLE);
                        if (OrderManager.getInstance().isArrivalEnabled()) {
                            arrivalContainer.setVisibility(VISIBLE);
                            if (OrderManager.getInstance().isOrderCountable()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                        // With round trips enabled, the swap button is rotated when a round trip
                        // is possible and hidden otherwise.
                        if (OrderManager.getInstance().isRoundTripEnabled()) {
                            if (isRoundTripAvailable()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    } else {
                        // Single-address mode shows only the departure edit row.
                        departureContainer.addView(addressView);
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        addButton.setVisibility(GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    // Editing an existing order's departure shows the edit row alone.
                    departureContainer.addView(addressView);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                addressType = SavedAddressType.DEPARTURE;
                break;
            }
            case ARRIVAL:
                // Arrival editing puts the departure summary on top and the edit view in the
                // arrival row, the reverse of the departure layout.
                if (OrderManager.getInstance().isArrivalEnabled()) {
                    if (workMode == WorkMode.USUAL) {
                        if (!OrderManager.getInstance().isSingleAddressMode()) {
                            departureContainer.addView(alternateAddressView);
                            arrivalContainer.addView(addressView);
                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);
                            if (OrderManager.getInstance().isOrderCountable()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.addView(addressView);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                        if (OrderManager.getInstance().isRoundTripEnabled()) {
                            if (isRoundTripAvailable()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        // Editing an existing order's arrival shows only the arrival row; the add
                        // button's visibility is left as it was.
                        arrivalContainer.addView(addressView);
                        departureContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                    }
                    addressType = SavedAddressType.ARRIVAL;
                    break;
                }
                // With arrival disabled, neither view is added, and the early return skips
                // updating the provider's address type.
                arrivalContainer.setVisibility(VISIBLE);
                departureContainer.setVisibility(GONE);
                swapButton.setVisibility(GONE);
                addButton.setVisibility(GONE);
                return;
            case STOP:
                if (OrderManager.getInstance().isArrivalEnabled()) {
                    // The edit view receives OrderManager's current stop index before it is placed
                    // in the arrival row.
                    addressView.setStopIndex(OrderManager.getInstance().getStopIndex());
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(addressView);
                } else {
                    arrivalContainer.addView(addressView);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                }
                addressType = SavedAddressType.ARRIVAL;
                break;
            default:
                return;
        }
        // Lets the saved-address provider know whether departure or arrival entries are being
        // offered.
        SavedAddressesProvider.getInstance().setAddressType(addressType);
    }

    /**
     * Builds the search pipeline. The first emission is dropped and every text is trimmed; each
     * change updates state at once through handleQueryChange. Then 500 ms of quiet, a changed
     * value and the minimum length are required. On the main thread the list is marked not ready
     * and the spinner shown, and switchMapSingle drops a search still running when a newer query
     * arrives. Example: typing "abc" quickly and pausing searches only "abc". debounce emits on
     * its own scheduler, which is why observeOn comes before the UI steps.
     */
    private void subscribeContentChanges() {
        if (addressView instanceof AddressEditView) {
            Disposable disposable = ((AddressEditView) addressView).getContentChangeObservable()
                    .skip(1)
                    .map(String::trim)
                    .doOnNext(query -> handleQueryChange(query))
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter(query -> isLongEnough(query))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(query -> resetQuery(query))
                    .doOnNext(query -> setLoading(query))
                    .switchMapSingle(query -> searchAddresses(query))
                    .onErrorReturn(error -> new ArrayList<>())
                    .doOnNext(list -> removeCurrentFromResults(list))
                    .doOnNext(list -> hideLoading(list))
                    .subscribe(list -> showSuggestions(list), error -> onSearchFailed(error));
            disposables.add(disposable);
        }
    }

    /**
     * Shows favorites first and history after them. When both are missing or empty, the list is
     * emptied and hidden, and it is still marked ready so commitSelection can run.
     */
    private void showSavedAddresses() {
        if (historyItems == null || historyItems.isEmpty()) {
            if (favoriteItems == null || favoriteItems.isEmpty()) {
                addressAdapter.setAddresses(new ArrayList<>());
                addressRecycler.setVisibility(GONE);
                listReady = true;
                return;
            }
        }
        ArrayList<SuggestedAddress> items = new ArrayList<>();
        if (favoriteItems != null && !favoriteItems.isEmpty()) {
            items.addAll(favoriteItems);
        }
        if (historyItems != null && !historyItems.isEmpty()) {
            items.addAll(historyItems);
        }
        addressAdapter.setAddresses(items);
        addressRecycler.setVisibility(VISIBLE);
        addressAdapter.notifyDataSetChanged();
        // The favorite button becomes visible only when there is at least one saved entry.
        favoriteButton.setVisibility(VISIBLE);
        listReady = true;
    }

    /**
     * Swapping needs at least two addresses; without a draft, the button keeps its current state.
     */
    private void updateSwapButtonState() {
        Order2 order = OrderManager.getInstance().getDraft();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            setSwapButtonEnabled(addresses != null && addresses.size() > 1);
        }
    }

    /**
     * Tapping the summary row switches between departure and arrival (STOP stays as is), rebuilds
     * the rows and focuses the edit field.
     */
    private void toggleDisplayType() {
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }
        onContentReady();
        ((AddressEditView) addressView).getFocus();
    }

    /**
     * A new stop goes at the draft's last index; without a draft, the stop index is left
     * unchanged.
     */
    private void addStop() {
        Order2 order = OrderManager.getInstance().getDraft();

        if (order != null) {
            int index = order.getLastIndex();
            OrderManager.getInstance().setStopIndex(index);
        }
    }

    /**
     * STOP requests are treated as ARRIVAL for search and for the listener.
     */
    private SavedAddressType getRequestType() {
        return displayType == DisplayType.DEPARTURE ? SavedAddressType.DEPARTURE : SavedAddressType.ARRIVAL;
    }

    /**
     * Writes a departure into the draft. Example: a draft holding [A, B] and a new address with
     * coordinates becomes [B], and nothing else is written. With comment search off, an address
     * with coordinates is not stored. Otherwise it becomes the draft start, unless it equals the
     * current departure.
     */
    private void saveDepartureAddress(SavedAddress item) {
        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(item, "search");
        Order2 order = OrderManager.getInstance().getDraft();
        List<AddressBeforeCreating> addresses = order != null ? order.getAddresses() : new ArrayList<>();

        if (addresses != null
                && addresses.size() > 1
                && addressBeforeCreating.hasCoordinates()) {
            addresses = addresses.subList(1, addresses.size());

            if (order != null) {
                order.setAddresses(addresses);
                return;
            }
        }

        if (!FeatureFlags.isCommentSearchEnabled() && addressBeforeCreating.hasCoordinates()) {
            return;
        }

        AddressBeforeCreating currentAddress = OrderManager.getInstance().getDeparture();
        final boolean trackingCurrent = currentAddress != null && currentAddress.equals(addressBeforeCreating);

        if (!trackingCurrent) {
            OrderManager.getInstance().setDraftStart(addressBeforeCreating);
        }
    }

    /**
     * The listener only forwards to updateBottomMargin, so it can be added and removed as one
     * object.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return () -> updateBottomMargin();
    }

    /**
     * Skips null entries and always returns a list, empty for null or empty input.
     */
    private List<SuggestedAddress> toAddressModels(List<HistoryAddress> historyItems) {
        List<SuggestedAddress> result = new ArrayList<>();

        if (historyItems != null && !historyItems.isEmpty()) {
            for (HistoryAddress historyItem : historyItems) {
                if (historyItem != null) {
                    result.add(new SuggestedAddress(historyItem));
                }
            }
        }

        return result;
    }

    /**
     * Writes an arrival or stop. When the order type is allowed and comment search is off, an
     * address with coordinates is not stored. In USUAL mode it is inserted into the draft at the
     * stop index, with -1 clamped to 0. In ORDER_EDIT mode it replaces the stop at updatedOrder's
     * own stop index.
     */
    private void saveArrivalAddress(AddressBeforeCreating addressBeforeCreating) {
        if (OrderManager.getInstance().isOrderTypeAllowed() && !FeatureFlags.isCommentSearchEnabled()
                && addressBeforeCreating.hasCoordinates()) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            int stopIndex = Math.max(0, OrderManager.getInstance().getStopIndex());
            OrderManager.getInstance().getDraft().insertAt(addressBeforeCreating, stopIndex);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                int index = updatedOrder.getStopIndex();
                updatedOrder.setStopAddress(addressBeforeCreating, index);
            }
        }
    }

    /**
     * Inverse of toAddressModels for adapter items; null entries are skipped and the result is
     * never null.
     */
    private List<SavedAddress> toAddressItems(List<SuggestedAddress> suggestedAddresses) {
        List<SavedAddress> list = new ArrayList<>();

        if (suggestedAddresses != null && !suggestedAddresses.isEmpty()) {
            for (SuggestedAddress suggestedAddress : suggestedAddresses) {
                if (suggestedAddress != null) {
                    list.add(new SavedAddress(suggestedAddress));
                }
            }
        }

        return list;
    }

    /**
     * When a round trip is possible (two addresses), the list becomes [departure, destination,
     * copy of departure]. Otherwise, for a list [A, B, C], setLastAddress gets C and
     * setDestination gets A; for [A], setLastAddress gets a fresh empty address. A null list is
     * replaced by an empty one without logging.
     */
    private void swapAddresses() {
        Order2 order = OrderManager.getInstance().getDraft();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (isRoundTripAvailable()) {
                // Round trip: departure, destination and back to departure
                List<AddressBeforeCreating> roundTrip = new ArrayList<>();
                AddressBeforeCreating departure = order.getDeparture();
                AddressBeforeCreating destination = order.getDestination();
                if (departure != null && destination != null) {
                    roundTrip.add(departure);
                    roundTrip.add(destination);
                    roundTrip.add(new AddressBeforeCreating(departure));
                    order.setAddresses(roundTrip);
                    if (listener != null) {
                        listener.onRoundTripCreated();
                    }
                    logRoundTrip();
                }
            } else {
                if (addresses == null) {
                    order.setAddresses(new ArrayList<>());
                }
                if (addresses != null && !addresses.isEmpty()) {
                    AddressBeforeCreating first = addresses.get(0);
                    order.setLastAddress(addresses.size() > 1
                            ? addresses.get(addresses.size() - 1) : new AddressBeforeCreating());
                    order.setDestination(first);
                    logAddressesSwap();
                }
            }
        }
        // The animation runs even without a draft, and onSwapAnimationEnd then flips displayType
        // and rebinds.
        animationHelper.animateSwap(departureContainer, arrivalContainer, () -> onSwapAnimationEnd());
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Posting defers the hiding until after the current onContentReady pass, which has just made
     * these controls visible in arrangeContainers.
     */
    private void hideControlsIfNeeded() {
        if (AppPreferences.getInstance().isCompactAddressMode()) {
            arrivalContainer.post(() -> hideExtraControls());
        }
    }

    private void setAddButtonEnabled(boolean enabled) {
        setButtonEnabled(addButton, enabled);
    }

    /**
     * A disabled button also loses clicks and focus, and is faded to 45 % opacity; a null button
     * is ignored.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1.0F : 0.45F);
        }
    }

    private void setSwapButtonEnabled(boolean enabled) {
        setButtonEnabled(swapButton, enabled);
    }

    /**
     * findViews must run first because the listeners and the recycler setup read its fields; the
     * layout listener is only created here and is added on attach.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();
        setupClickListeners();
        animationHelper = new ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimator();
        setupRecycler();
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupAlternateAddressClick();
    }

    /**
     * Overscroll effects are on for API levels above 30 and off below; taps on items go to
     * onItemSelected with the adapter position.
     */
    private void setupRecycler() {
        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new AddressAdapter();
        addressRecycler.setAdapter(addressAdapter);
        if (Build.VERSION.SDK_INT > 30) {
            addressRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            addressRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        addressAdapter.setOnItemClickListener(position -> onItemSelected(position));
    }

    /**
     * The two address views are created in code, not inflated, and join the layout only through
     * arrangeContainers; both start non-interactable.
     */
    private void findViews() {
        departureContainer = (FrameLayout) findViewById(R.id.departure_address_container);
        arrivalContainer = (FrameLayout) findViewById(R.id.arrival_address_container);
        swapButton = (ImageButton) findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(BitmapUtils.getSelectorDrawable(R.drawable.ic_address_swap,
                R.color.order_history_text_color, R.color.settings_text_color));
        favoriteButton = (ImageView) findViewById(R.id.add_favorite_address_btn);
        addButton = (ImageButton) findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(BitmapUtils.getSelectorDrawable(R.drawable.icon_add, R.color.accent,
                R.color.accent_darken));
        mapButtonContainer = (FrameLayout) findViewById(R.id.open_map_button_container);
        mapButtonText = (TextView) findViewById(R.id.open_map_button);
        mapButtonText.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(R.drawable.ic_address_from_map),
                null, null, null);
        CompoundSimpleTextView compoundView = new CompoundSimpleTextView(getContext());
        alternateAddressView = compoundView;
        compoundView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        alternateAddressView.setInteractable(false);
        addressView = new AddressEditView(getContext());
        addressView.setInteractable(false);
        addressRecycler = (RecyclerView) findViewById(R.id.address_recycler);
    }

    /**
     * Runs when the field is cleared, if the order type is not allowed or clearing is allowed. In
     * usual arrival mode the draft destination is removed and the add and swap buttons are
     * disabled, or the swap button is hidden when round trips are on. In edit mode the departure,
     * or the stop at a non-negative index, is removed from updatedOrder. Then the results are
     * dropped and the saved list returns.
     */
    private void onAddressCleared(SavedAddress address) throws Exception {
        boolean clearAllowed = OrderManager.getInstance().isClearAllowed();
        if (!OrderManager.getInstance().isOrderTypeAllowed() || clearAllowed) {
            if (workMode == WorkMode.USUAL) {
                ServiceState.getInstance().setSelectedId(null);
                if (displayType == DisplayType.ARRIVAL) {
                    Order2 order = OrderManager.getInstance().getDraft();
                    if (order != null) {
                        order.setDestination(null);
                        OrderManager.getInstance().notifyDraftChanged();
                        if (OrderManager.getInstance().isRoundTripEnabled()) {
                            setAddButtonEnabled(false);
                            swapButton.setVisibility(INVISIBLE);
                        } else {
                            setSwapButtonEnabled(false);
                            setAddButtonEnabled(false);
                        }
                    }
                }
            } else if (workMode == WorkMode.ORDER_EDIT) {
                if (updatedOrder != null) {
                    if (displayType == DisplayType.DEPARTURE) {
                        updatedOrder.setDeparture(null);
                    } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                        int index = updatedOrder.getStopIndex();
                        if (index >= 0) {
                            updatedOrder.setStopAddress(null, index);
                        }
                    }
                }
            }
            if (addressList != null) {
                addressList.clear();
            }
            showSavedAddresses();
        }
    }

    // Ignores repeated submits within a second
    private boolean isSubmitAllowed(SavedAddress address) throws Exception {
        // Example: an accepted submit at t, a second one at t+600 ms is dropped, and one at t+1200
        // ms passes; dropped submits do not move lastSubmitTime.
        long time = new Date().getTime();
        if (time - lastSubmitTime > 1000L) {
            lastSubmitTime = time;
            return true;
        }
        return false;
    }

    /**
     * An empty title is swapped for a fresh empty address; getTitle must not return null here.
     */
    private static SavedAddress normalizeSubmitted(SavedAddress address) throws Exception {
        return address.getTitle().isEmpty() ? new SavedAddress("") : address;
    }

    /**
     * The order being edited takes precedence over the draft when both exist.
     */
    private void setArrivalAddress(boolean refresh) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(refresh);
        } else {
            setArrivalAddressForUncreatedOrder(refresh);
        }
    }

    /**
     * Binds the view in the arrival row to the draft. In DEPARTURE mode that view is the summary,
     * so it still gets the ARRIVAL type. Stop index -1 means the destination; otherwise the
     * address at that index is used, and the label shows index+1, so index 1 is labelled 2. The
     * address text is passed only when the address has no coordinates; otherwise the view gets
     * null.
     */
    private void setArrivalAddressForUncreatedOrder(boolean refresh) {
        if (arrivalContainer.getChildCount() > 0) {
            View childAt = arrivalContainer.getChildAt(0);
            if (childAt instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) childAt;
                if (displayType == DisplayType.ARRIVAL) {
                    view.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    view.setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (displayType == DisplayType.DEPARTURE) {
                    view.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }
                Order2 order = OrderManager.getInstance().getDraft();
                if (order != null) {
                    int stopIndex = OrderManager.getInstance().getStopIndex();
                    AddressBeforeCreating address;
                    if (stopIndex == -1) {
                        address = order.getDestination();
                    } else {
                        address = order.getAddressAt(stopIndex);
                        view.setStopIndex(stopIndex + 1);
                    }
                    if (address != null && !address.hasCoordinates()) {
                        view.setAddress(new SuggestedAddress(address));
                    } else {
                        view.setAddress(null);
                    }
                    view.setSelectedAddress(null);
                    if (refresh) {
                        view.onContentReady();
                    }
                }
            }
            // Only the row being edited is made focusable.
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                childAt.setFocusable(true);
            }
        }
    }

    /**
     * Same binding as the draft variant but read from updatedOrder; DEPARTURE mode gets the NONE
     * type and no stop label is set.
     */
    private void setArrivalAddressForUpdatedOrder(boolean refresh) {
        if (arrivalContainer.getChildCount() > 0) {
            View childAt = arrivalContainer.getChildAt(0);
            if (childAt instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) childAt;
                view.setAddressType(displayType == DisplayType.ARRIVAL ? AddressPresentationView.AddressType.ARRIVAL
                        : displayType == DisplayType.STOP ? AddressPresentationView.AddressType.STOP
                        : AddressPresentationView.AddressType.NONE);
                if (updatedOrder != null) {
                    int stopIndex = updatedOrder.getStopIndex();
                    AddressBeforeCreating address;
                    if (stopIndex == -1) {
                        address = updatedOrder.getDestination();
                    } else {
                        address = updatedOrder.getAddressAt(stopIndex);
                    }
                    if (address != null && !address.hasCoordinates()) {
                        view.setAddress(new SuggestedAddress(address));
                    } else {
                        view.setAddress(null);
                    }
                    view.setSelectedAddress(null);
                    if (refresh) {
                        view.onContentReady();
                    }
                }
            }
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                childAt.setFocusable(true);
            }
        }
    }

    private void setDepartureAddress(boolean refresh) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(refresh);
        } else {
            setDepartureAddressForUncreatedOrder(refresh);
        }
    }

    /**
     * Binds the departure row to the draft's departure, with the same rule: text only for an
     * address without coordinates, null otherwise.
     */
    private void setDepartureAddressForUncreatedOrder(boolean refresh) {
        if (departureContainer.getChildCount() > 0) {
            View childAt = departureContainer.getChildAt(0);
            if (childAt instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) childAt;
                view.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                Order2 order = OrderManager.getInstance().getDraft();
                if (order != null) {
                    AddressBeforeCreating address = order.getDeparture();
                    if (address != null && !address.hasCoordinates()) {
                        view.setAddress(new SuggestedAddress(address));
                    } else {
                        view.setAddress(null);
                    }
                    view.setSelectedAddress(null);
                    if (refresh) {
                        view.onContentReady();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    childAt.setFocusable(true);
                }
            }
        }
    }

    /**
     * Binds the departure row to updatedOrder's departure using the same coordinate rule.
     */
    private void setDepartureAddressForUpdatedOrder(boolean refresh) {
        if (departureContainer.getChildCount() > 0) {
            View childAt = departureContainer.getChildAt(0);
            if (childAt instanceof AddressPresentationView) {
                AddressPresentationView view = (AddressPresentationView) childAt;
                view.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                if (updatedOrder != null) {
                    AddressBeforeCreating address = updatedOrder.getDeparture();
                    if (address != null && !address.hasCoordinates()) {
                        view.setAddress(new SuggestedAddress(address));
                    } else {
                        view.setAddress(null);
                    }
                    view.setSelectedAddress(null);
                    if (refresh) {
                        view.onContentReady();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    childAt.setFocusable(true);
                }
            }
        }
    }

    /**
     * A STOP submit stores nothing, but commitSelection still runs and may close the panel.
     */
    private void onAddressSubmitted(SavedAddress address) throws Exception {
        switch (displayType) {
            case DEPARTURE:
                saveDepartureAddress(address);
                break;
            case ARRIVAL:
                saveArrivalAddress(new AddressBeforeCreating(address, "search"));
                break;
            default:
                break;
        }
        commitSelection();
    }

    private static void reportError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance().report(throwable);
    }

    private void onMapButtonClick(View view) {
        if (listener != null) {
            listener.onOpenMapClick();
        }
    }

    private void onSwapClick(View view) {
        swapAddresses();
    }

    /**
     * The keyboard is hidden only when a listener will handle the click; the analytics event is
     * logged either way.
     */
    private void onFavoriteClick(View view) {
        if (listener != null) {
            hideKeyboard(addressView);
            listener.onFavoriteClick();
        }
        logFavoriteClick();
    }

    /**
     * Switches to stop mode, rebuilds the rows, records the draft's last index as the stop index,
     * and then resets and refreshes the edit view.
     */
    private void onAddClick(View view) {
        setDisplayType(DisplayType.STOP);
        onContentReady();
        addStop();
        addressView.resetView();
        addressView.onContentReady();
    }

    private void onAlternateAddressClick(View view) {
        toggleDisplayType();
    }

    /**
     * Applies what the user typed and asks the listener to finish. It returns true only when the
     * views are bound, a listener is set, results are ready and no early branch returns. Every
     * path clears addressList and hasPendingSelect. The departure's city zone, if one is found, is
     * reported first.
     */
    public boolean commitSelection() {
        if (isViewReady() && listener != null && listReady) {
            AddressBeforeCreating firstAddress = OrderManager.getInstance().getDeparture();
            CityZone cityZone = CityDetector.getInstance().findCity(firstAddress, true);
            if (cityZone != null) {
                listener.onAddressInfoReady(cityZone);
            }
            OrderManager orderManager = OrderManager.getInstance();
            switch (displayType) {
                case DEPARTURE: {
                    AddressBeforeCreating departure = orderManager.getDeparture();
                    // Free text becomes the departure when strict checking is off, text was typed,
                    // no departure title is stored and the last search found nothing (empty, not
                    // null); this returns false without a finish event.
                    if (!orderManager.isStrictAddressCheckEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle())
                            && (departure == null || TextUtils.isEmpty(departure.getTitle()))) {
                        if (addressList != null && addressList.isEmpty()) {
                            saveDepartureAddress(new SavedAddress(addressView.getAddressTitle()));
                            addressList = null;
                            hasPendingSelect = false;
                            return false;
                        }
                    }
                    // An empty field stores an empty-titled departure.
                    if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                        saveDepartureAddress(new SavedAddress(""));
                        break;
                    }
                    // When nothing was tapped and the typed text differs from the stored departure
                    // title, the typed text is applied.
                    if (!hasPendingSelect && departure != null && departure.getTitle() != null
                            && !departure.getTitle().equals(addressView.getAddressTitle())) {
                        applyTypedAddress();
                    }
                    break;
                }
                case ARRIVAL:
                case STOP: {
                    // Example: stop index -1 with 3 addresses gives index 2; stop index 3 with 3
                    // addresses gives 3. With no addresses and no stop, the index is -1 and the
                    // block below is skipped.
                    int index = Math.max(orderManager.getStopIndex(), orderManager.getAddressCount() - 1);
                    AddressBeforeCreating arrival = orderManager.getDraft().getAddressAt(index);
                    if (index >= 0) {
                        if (orderManager.isArrivalEnabled() && orderManager.isOrderTypeAllowed()) {
                            if (!orderManager.isStrictAddressCheckEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle())
                                    && (arrival == null || TextUtils.isEmpty(arrival.getTitle()))) {
                                if (addressList != null && addressList.isEmpty()) {
                                    saveArrivalAddress(new AddressBeforeCreating(addressView.getAddressTitle()));
                                    addressList = null;
                                    hasPendingSelect = false;
                                    return false;
                                }
                            }
                            // When clearing is not allowed and the field is empty but an arrival
                            // is stored, the panel finishes without changing the order and returns
                            // false.
                            if (!orderManager.isClearAllowed() && TextUtils.isEmpty(addressView.getAddressTitle())
                                    && arrival != null && !TextUtils.isEmpty(arrival.getTitle())) {
                                hideKeyboard(addressView);
                                if (listener != null && canSendFinishViewEvent) {
                                    if (OrderManager.getInstance().isSingleAddressMode()) {
                                        listener.onSingleAddressFinish();
                                    } else {
                                        listener.onFinishEditing();
                                    }
                                }
                                addressList = null;
                                hasPendingSelect = false;
                                return false;
                            }
                        } else if (!orderManager.isStrictAddressCheckEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle())
                                && (arrival == null || TextUtils.isEmpty(arrival.getTitle()))) {
                            if (addressList != null && addressList.isEmpty()) {
                                saveArrivalAddress(new AddressBeforeCreating(addressView.getAddressTitle()));
                                addressList = null;
                                hasPendingSelect = false;
                                return false;
                            }
                        }
                        // Without a list tap, an empty field removes the address at index and
                        // sends the listener an empty query. Either way the order type is tested,
                        // typed text is applied only when strict checking is on and it differs
                        // from the stored arrival title.
                        if (!hasPendingSelect) {
                            if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                                orderManager.getDraft().removeAddressAt(index);
                                if (listener != null) {
                                    listener.onSearchQueryChanged(getRequestType(), "");
                                }
                            } else if (orderManager.isOrderTypeAllowed()
                                    ? orderManager.isStrictAddressCheckEnabled() && arrival != null && arrival.getTitle() != null
                                    && !arrival.getTitle().equals(addressView.getAddressTitle())
                                    : orderManager.isStrictAddressCheckEnabled() && arrival != null && arrival.getTitle() != null
                                    && !arrival.getTitle().equals(addressView.getAddressTitle())) {
                                applyTypedAddress();
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Single-address mode in USUAL work mode ends with onSingleAddressFinish when
            // returning to tracking or not on the departure side; all other cases use
            // onFinishEditing.
            hideKeyboard(addressView);
            if (listener != null && canSendFinishViewEvent) {
                if (OrderManager.getInstance().isSingleAddressMode()
                        && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                    listener.onSingleAddressFinish();
                } else {
                    listener.onFinishEditing();
                }
            }
            addressList = null;
            hasPendingSelect = false;
            return true;
        }
        // Not ready yet: the selection state is dropped and the keyboard hidden, and the listener
        // is not told.
        addressList = null;
        hasPendingSelect = false;
        hideKeyboard(addressView);
        return false;
    }

    /**
     * Refreshes favorites and history in the background; pass true to redraw once they arrive.
     */
    public void reloadSavedAddresses(boolean refresh) {
        loadSavedAddresses(refresh);
    }

    public void requestAddressFocus() {
        addressView.setFocusable(true);
    }

    /**
     * Needs round trips and arrival enabled, USUAL mode, and exactly two addresses in the draft.
     */
    public boolean isRoundTripAvailable() {
        Order2 order = OrderManager.getInstance().getDraft();
        boolean available = false;
        if (order != null) {
            boolean roundTripEnabled = OrderManager.getInstance().isRoundTripEnabled();
            boolean arrivalEnabled = OrderManager.getInstance().isArrivalEnabled();
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (roundTripEnabled && arrivalEnabled && workMode == WorkMode.USUAL && addresses != null
                    && addresses.size() == 2) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Before returning, the order's options are narrowed in place to those OrderManager reports as
     * available.
     */
    public PreliminaryOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            List<OrderOption> options = updatedOrder.getOptions();
            if (options != null && !options.isEmpty()) {
                List<OrderOption> availableOptions = OrderManager.getInstance().filterAvailableOptions(options);
                updatedOrder.setOptions(availableOptions);
            }
        }
        return updatedOrder;
    }

    /**
     * Subscriptions are made on each attach; since detach clears them, re-attaching does not
     * duplicate them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addLayoutListener();
        subscribeContentChanges();
        subscribeAddressSubmit();
        subscribeAddressClear();
    }

    /**
     * Stops the searches and streams, detaches the layout listener, reports both scroll directions
     * as open, and clears the selected id in ServiceState.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        removeLayoutListener();
        if (listener != null) {
            listener.onScrollStateChanged(true, true);
        }
        ServiceState.getInstance().setSelectedId(null);
        super.onDetachedFromWindow();
    }

    /**
     * Runs only once views are bound and the panel is shown, or in edit mode even while hidden.
     * The rows are arranged first so that the binding methods find the right views in each
     * container.
     */
    @Override
    public void onContentReady() {
        if (isViewReady() && (isShown() || workMode == WorkMode.ORDER_EDIT)) {
            mapButtonText.setText(R.string.open_map_button_text);
            arrangeContainers();
            setDepartureAddress(true);
            setArrivalAddress(true);
            updateAddButtonState();
            updateSwapButtonState();
            showSavedAddresses();
            hideControlsIfNeeded();
        }
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    /**
     * Does not redraw; call onContentReady afterwards.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Forwards focusability to the edit view only, without calling super, so the panel's own
     * focusability is not changed.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (addressView != null) {
            addressView.setFocusable(focusable);
        }
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public boolean isReturnToTrack() {
        return returnToTrack;
    }

    /**
     * Needed by updateBottomMargin; see screenHeight.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Switches the binding methods to read from this order; pass null to go back to the draft.
     */
    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Passed on to both address views so they can adapt to edit mode.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        if (alternateAddressView != null) {
            alternateAddressView.setWorkMode(workMode);
        }
        if (addressView != null) {
            addressView.setWorkMode(workMode);
        }
    }

    @Keep
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * STOP edits an intermediate point; search and listener calls treat it as ARRIVAL.
     */
    @Keep
    public enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    /**
     * Callbacks for the host screen; every call site checks the listener for null first.
     */
    public interface ComboListener {
        void onOpenMapClick();

        void onAddressChosen();

        void onRoundTripCreated();

        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);

        void onSearchQueryChanged(SavedAddressType type, String query);

        void onFinishEditing();

        void onFavoriteClick();

        void onSingleAddressFinish();

        void onAddressInfoReady(CityZone cityZone);
    }

    /**
     * The panel's views are bound (initViews has run).
     */
    private boolean isViewReady() {
        return addressView != null && addressRecycler != null;
    }

    /**
     * Hides the soft keyboard attached to the given view's window; a missing input service is
     * ignored.
     */
    private void hideKeyboard(View view) {
        android.view.inputmethod.InputMethodManager keyboard = (android.view.inputmethod.InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
