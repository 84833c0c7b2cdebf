/*
 * Runs the favorite-addresses screen. It lists saved favorites and lets the user add or edit one
 * through a form, a typed search with suggestions, or a map pin, then adds, updates or removes the
 * record through SavedAddressesProvider. The screen's state is a FavoriteAddressMode value (list,
 * edit, manual search, map search). Every mode change goes through changeMode, which remembers one
 * previous mode, and onStart then redraws the view for the current mode. The address being worked
 * on lives in the provider's current address, while the typed name, entrance, apartment and
 * comment stay in addressDetails and are merged in only on confirmation. attachView must come
 * before initView, which wires every view callback and starts the debounced search stream, and all
 * Rx subscriptions share one CompositeDisposable released in onDestroy.
 */
package addresses

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import clientinfo.ClientInfoProvider
import address.history.HistoryAddress
import mvp.BackCallback as CallListener
import preferences.AppPreferences as SpecialTransportProvider
import logging.ErrorReporter
import mapsettings.MapSettings
import il.SuggestedAddress as AddressListItem
import il.SavedAddressType as AddressType
import mapmodel.MarkerData as MapMarker
import mapmodel.GeoPoint2 as MapPoint
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import analytics.Analytics
import ml.DragListener
import location.LocationProvider
import app.util.DebugLog
import app.util.DisplayUtils as ScreenUtils
import app.dialogs2.SavedAddressLostDialog as AddressLostDialog
import app.dialogs2.SavedAddressNoAddressDialog as AddressNotSelectedDialog
import app.dialogs2.SavedAddressNoNameDialog as EmptyNameDialog
import app.dialogs2.SavedAddressLimitDialog as FavoritesLimitDialog
import app.dialogs2.SavedAddressRemoveDialog as RemoveAddressDialog
import app.service.ServiceState as GeocodingProvider
import app.zones.UserLocation
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import ru.zenrenix.taxophone.utils.animation_utils.AnimationController
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.map.maps.MapController
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import search.AddressUtils as AddressFormatter
import search.AddressSource
import app.order.OrderManager as OrderProvider
import app.address3.AddressBeforeCreating as GeoAddress
import yf.AddressDraft as HousesSearchAddress
import yf.SavedAddress
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Presenter for FavoriteAddressView; the context supplies strings, dimensions and what shortcut
 * building needs.
 */
class FavoriteAddressesPresenter(
    private val context: Context
) : FavoritePresenter {

    /**
     * These injected fields are filled by injectDependencies in init, so they are set before any
     * other member runs; reading a lateinit field earlier throws.
     */
    @Inject
    lateinit var savedAddressProvider: SavedAddressesProvider

    @Inject
    lateinit var orderProvider: OrderProvider

    @Inject
    lateinit var geocodingProvider: GeocodingProvider

    @Inject
    lateinit var specialTransportProvider: SpecialTransportProvider

    @Inject
    lateinit var loggingProvider: ErrorReporter

    @Inject
    lateinit var analyticsProvider: Analytics

    /**
     * Set by attachView. Every method that touches the view needs attachView first, otherwise
     * Kotlin throws UninitializedPropertyAccessException. Keyboard calls cast it to View, so the
     * attached object must also be a View.
     */
    lateinit var view: FavoriteAddressView
    /**
     * Host callbacks; most uses go through ?. and are skipped while this is null.
     */
    private var listener: FavoritePresenter.FavoriteInteractionListener? = null
    /**
     * Set from outside through setLoading and read only by onSyncError, to decide whether a failed
     * sync gets a retry dialog.
     */
    private var loading: Boolean = false
    /**
     * Current screen mode; write it only through changeMode so previousMode stays in step.
     */
    private var mode: FavoriteAddressMode = FavoriteAddressMode.ADDRESSES_LIST
    /**
     * Holds one step of history only, because changeMode copies mode here before overwriting it.
     * Example: LIST, then SEARCH_MANUAL, then SEARCH_ON_MAP leaves SEARCH_MANUAL here. A back
     * press returns to SEARCH_MANUAL and stores SEARCH_ON_MAP here.
     */
    var previousMode: FavoriteAddressMode = mode
    /**
     * Collects every subscription the presenter starts, so onDestroy can cancel pending loads,
     * saves and timers together.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Form values typed by the user. They stay apart from the current address until
     * onAddressConfirmed or a tapped list entry writes them into it through buildDetails.
     */
    private val addressDetails: AddressDetails = AddressDetails()
    /**
     * Last list from loadFavorites. The edit and remove listeners index it by row position and the
     * limit check reads its size, so it must match the rows on screen.
     */
    private var favoritesList: ArrayList<HistoryAddress> = ArrayList()
    /**
     * Recent addresses from the last load; the recent item listener uses it when the tapped
     * position is not inside suggestedList.
     */
    private var recentList: ArrayList<HistoryAddress> = ArrayList()
    /**
     * Geocoding results of the latest search. It is cleared whenever a screen is redrawn or
     * recents load, so taps resolve against suggestions only while they are showing.
     */
    private var suggestedList: ArrayList<SavedAddress> = ArrayList()
    /**
     * Snapshot of the address at the start of an edit. Its sourceId decides update versus add on
     * confirmation, and hasUnsavedChanges compares against it.
     */
    private var initialAddress: HistoryAddress? = null
    /**
     * Set when the user confirms the address-lost dialog, which makes hasUnsavedChanges return
     * false; reset by showAddNewAddress.
     */
    private var canceled: Boolean = false
    /**
     * Returned by isCompleted. It becomes true after a successful save or update and is reset each
     * time the list screen is drawn.
     */
    private var completed: Boolean = false
    /**
     * True while the search panel is open. It changes at the end of the open and hide animations,
     * not at their start.
     */
    private var searching: Boolean = false
    private val animationHelper: AnimationController = AnimationController()
    private var searchTitle: String? = null
    /**
     * House-only query draft for the picked street; dropped once the typed text no longer contains
     * its street text.
     */
    private var addressForOnlyHousesSearch: HousesSearchAddress? = null
    /**
     * Street suggestion the user picked. It enables the house-only branch and is cleared after
     * every delivered result list.
     */
    private var defaultAddress: SavedAddress? = null
    /**
     * True while searches should be limited to houses of the picked street.
     */
    private var houseSearchActive: Boolean = false
    /**
     * sourceId taken from a tapped recent address and passed to updateFavorite.
     */
    private var editedAddressId: Int? = null
    /**
     * Lazy, so each flag is computed once on first use and kept; later changes in orderProvider do
     * not reach the form.
     */
    private val isEntranceEnabled by lazy { isEntranceAvailable() }
    private val isApartmentEnabled by lazy { isApartmentAvailable() }
    private val isCommentEnabled by lazy { isCommentAvailable() }

    /**
     * Holder for the four form fields; null and an empty string both mean not entered.
     */
    private class AddressDetails(
        var name: String? = null,
        var entrance: String? = null,
        var apartment: String? = null,
        var comment: String? = null
    ) {
        /**
         * Only the name is reset, so the next form pass falls back to the address name through the
         * ?: in the show methods.
         */
        fun clearName() {
            name = null
        }

        /**
         * True when any field, name included, is non-empty. buildDetails ignores the name, so a
         * form with only a name passes this check yet yields null details.
         */
        fun hasData(): Boolean {
            return !name.isNullOrEmpty() || !entrance.isNullOrEmpty() ||
                !apartment.isNullOrEmpty() || !comment.isNullOrEmpty()
        }
    }

    companion object {}

    /**
     * Injection runs first so the injected providers are ready before any handler can fire.
     */
    init {
        injectDependencies()
        animationHelper.setDragListener(createDragListener())
        animationHelper.setDragFactor(1.0f)
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().getAppComponent().injectFavoriteAddressesPresenter(this)
    }

    /**
     * Row tap on a favorite; positions outside favoritesList are ignored. It makes the row the
     * current address, clears the typed name so the form shows the saved name, switches to
     * EDIT_ADDRESS and redraws. initialAddress is built after onStart from that same address, so
     * it carries the sourceId that sends confirmation down the update path.
     */
    private fun createEditFavoriteListener(): (Int) -> Unit {
        return { position ->
            if (favoritesList.isNotEmpty() && position >= 0 && position < favoritesList.size) {
                val address = favoritesList[position]
                savedAddressProvider.setCurrentAddress(address)
                addressDetails.clearName()
                changeMode(FavoriteAddressMode.EDIT_ADDRESS)
                onStart()
                initialAddress = HistoryAddress(address)
            }
        }
    }

    /**
     * Draws the manual add form. Unless mode is SEARCH_ON_MAP, addressDetails is refilled from the
     * current address. The name keeps a typed value and falls back to the address name. Entrance,
     * apartment and comment are re-extracted from the address entrance text, or set to null when
     * their field is disabled.
     */
    private fun showManualSearch() {
        suggestedList.clear()
        val address = savedAddressProvider.getCurrentAddress()
        if (mode != FavoriteAddressMode.SEARCH_ON_MAP) {
            addressDetails.name = addressDetails.name ?: address?.getName()
            addressDetails.entrance = if (isEntranceEnabled) GeoAddress.extractEntrance(address?.getEntrance()) else null
            addressDetails.apartment = if (isApartmentEnabled) GeoAddress.extractApartment(address?.getEntrance()) else null
            addressDetails.comment = if (isCommentEnabled) GeoAddress.extractComment(address?.getEntrance()) else null
        }
        // Inputs are reset before bindAddressForm, so the form shows only the values passed below.
        view.resetSearchState()
        view.resetInputs()
        view.setEditFormVisible(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_add_favorite))
        view.bindAddressForm(
            address?.getTitle(),
            address?.getSubtitle(),
            addressDetails.name,
            addressDetails.entrance,
            addressDetails.apartment,
            addressDetails.comment,
            isEntranceEnabled,
            isApartmentEnabled,
            isCommentEnabled
        )
    }

    /**
     * Loads recents off the main thread and delivers them to onRecentAddressesLoaded or
     * onRecentAddressesError on the main thread.
     */
    private fun loadRecentAddresses() {
        val disposable = savedAddressProvider.loadRecentAddresses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onRecentAddressesLoaded(it) }, { onRecentAddressesError(it) })
        disposables.add(disposable)
    }

    /**
     * Same form as showManualSearch but with edit titles. addressDetails is refilled only when a
     * current address exists and mode is not SEARCH_ON_MAP; otherwise the earlier values are bound
     * unchanged.
     */
    private fun showEditAddress() {
        suggestedList.clear()
        view.resetSearchState()
        view.resetInputs()
        view.setEditFormVisible(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_edit_favorite))
        val address = savedAddressProvider.getCurrentAddress()
        if (mode != FavoriteAddressMode.SEARCH_ON_MAP && address != null) {
            addressDetails.name = addressDetails.name ?: address.getName()
            addressDetails.entrance = if (isEntranceEnabled) GeoAddress.extractEntrance(address.getEntrance()) else null
            addressDetails.apartment = if (isApartmentEnabled) GeoAddress.extractApartment(address.getEntrance()) else null
            addressDetails.comment = if (isCommentEnabled) GeoAddress.extractComment(address.getEntrance()) else null
        }
        view.bindAddressForm(
            address?.getTitle(),
            address?.getSubtitle(),
            addressDetails.name,
            addressDetails.entrance,
            addressDetails.apartment,
            addressDetails.comment,
            isEntranceEnabled,
            isApartmentEnabled,
            isCommentEnabled
        )
    }

    /**
     * Draws the list screen. It resets per-edit state (snapshot, canceled, completed, search
     * title, suggestions), clears the current address and reloads favorites. A caller that marks
     * success must set completed after calling onStart, because this method resets it.
     */
    private fun showAddNewAddress() {
        initialAddress = null
        canceled = false
        completed = false
        searchTitle = null
        suggestedList.clear()
        view.resetSearchState()
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add))
        view.setActionButtonVisible(true)
        view.resetInputs()
        view.setEditFormVisible(false)
        view.setListLoading(false)
        view.setTopBarTitle(context.getString(R.string.menu_item_favorite_addresses))
        listener?.onHideKeyboard(view as View)
        savedAddressProvider.setCurrentAddress(null)
        loadFavorites()
    }

    /**
     * Map pick mode. The top bar animates out and becomes GONE only when the animation ends. The
     * form and card are hidden, the center pin is shown, and then the camera is centered.
     */
    private fun showSearchOnMap() {
        suggestedList.clear()
        if (view.getTopBar().visibility == View.VISIBLE) {
            AnimationUtils.hideTopBar(view.getTopBar()) {
                view.getTopBar().visibility = View.GONE
            }
        }
        view.hideAddressCard(null)
        view.resetInputs()
        view.setEditFormVisible(false)
        view.setActionButtonText(context.getString(R.string.fragment_referral_code_checked_button))
        view.showMapView()
        view.showCenterPin()
        moveToMapAddress()
    }

    /**
     * Returns a closure that animates the search panel away, hiding the keyboard at animation
     * start. At the end the search views hide, the query is cleared, and the form is redrawn for
     * edit or manual mode. searching turns false only after that, so isSearchActive stays true
     * during the animation.
     */
    private fun createHideSearchHandler(): () -> Unit {
        return {
            AnimationUtils.hideSearchPanel(
                view.getBackgroundView(),
                view.getSearchFields(),
                { listener?.onHideKeyboard(view as View) },
                {
                    view.setSearchViewsVisible(false)
                    view.setActionButtonVisible(true)
                    view.showFormPanel()
                    view.setSearchQuery(null, null)
                    if (mode == FavoriteAddressMode.EDIT_ADDRESS) {
                        showEditAddress()
                    } else {
                        showManualSearch()
                    }
                    searching = false
                }
            )
        }
    }

    /**
     * Row remove action; asks for confirmation before deleting the favorite at that position.
     */
    private fun createRemoveFavoriteListener(): (Int) -> Unit {
        return { position ->
            val address = favoritesList[position]
            showRemoveDialog(address)
        }
    }

    private fun trackFavoriteOpen() {
        analyticsProvider.logEvent("on_favorite_open", Bundle())
    }

    /**
     * Forwards list scroll events to the animation controller.
     */
    private fun createScrollHandler(): () -> Unit {
        return { animationHelper.onScroll() }
    }

    private fun trackFavoriteRemove() {
        analyticsProvider.logEvent("on_favorite_remove", Bundle())
    }

    private fun trackManualTab() {
        analyticsProvider.logEvent("on_favorite_tab_manual", Bundle())
    }

    /**
     * Map callbacks act only in SEARCH_ON_MAP. When the camera stops or the map finishes loading,
     * the center is reverse geocoded and the result becomes the current address; the empty
     * callbacks ignore their events.
     */
    private fun createMapListener(): MapController.Listener {
        return object : MapController.Listener {
            override fun onCameraIdle() {
                if (mode == FavoriteAddressMode.SEARCH_ON_MAP) {
                    view.geocodeMapCenter { address -> savedAddressProvider.setCurrentAddress(address) }
                }
            }

            override fun onCameraMoveStarted() {
            }

            override fun onCameraMove() {
            }

            override fun onMapLoaded() {
                if (mode == FavoriteAddressMode.SEARCH_ON_MAP) {
                    view.geocodeMapCenter { address -> savedAddressProvider.setCurrentAddress(address) }
                }
            }

            override fun onMapClick() {
            }

            override fun onUserMapGesture() {
                if (mode == FavoriteAddressMode.EDIT_ADDRESS || mode == FavoriteAddressMode.SEARCH_MANUAL) {
                    searchTitle = "map"
                }
            }

            override fun onMarkerClick(marker: MapMarker?) {
            }

            override fun onLocationChanged(location: UserLocation?) {
            }

            override fun onMapPositionChanged(position: MapPoint?) {
            }
        }
    }

    private fun trackMapTab() {
        analyticsProvider.logEvent("on_favorite_tab_map", Bundle())
    }

    /**
     * Touches on the map layer are handled, and forwarded through dispatchMapTouch, only in
     * SEARCH_ON_MAP; in other modes they go nowhere.
     */
    private fun createMapTouchListener(): MapViewTouchableLayer.MapTouchListener {
        return object : MapViewTouchableLayer.MapTouchListener {
            override fun onDoubleTap(event: MotionEvent?) {
            }

            override fun onLongPress(event: MotionEvent?) {
            }

            override fun onTouch(event: MotionEvent?) {
                val action = event?.action
                if (mode == FavoriteAddressMode.SEARCH_ON_MAP && action != null) {
                    // Finger down starts a pin drag: the address card hides, the pin lifts, and
                    // geocoding from the new map position is allowed.
                    if (action == MotionEvent.ACTION_DOWN) {
                        view.hideAddressCard(null)
                        view.liftPin()
                        view.setCanGeocodeFromMapPosition(true)
                    } else if (action == MotionEvent.ACTION_UP &&
                        geocodingProvider.isReverseGeocodingEnabled() &&
                        savedAddressProvider.getEditedAddress() != null
                    ) {
                        // On finger up the center is geocoded at once, but only when reverse
                        // geocoding is on and an edited address exists.
                        view.geocodeMapCenter { address -> savedAddressProvider.setCurrentAddress(address) }
                    }
                    view.dispatchMapTouch(event)
                }
            }
        }
    }

    /**
     * Confirmation from the form, with checks in order: a non-empty, valid current address, then a
     * name, then the favorites limit. Each failed check shows its own dialog and stops. The limit
     * check runs before the update branch, so it also applies when editing an existing favorite
     * while favoritesList is at the limit. Only after all checks pass are the name and details
     * written into the address.
     */
    override fun onAddressConfirmed() {
        val address = savedAddressProvider.getCurrentAddress()
        if (address != null && !address.isEmptyAddress() && address.isValid()) {
            if (addressDetails.name.isNullOrEmpty()) {
                showNameDialog()
                return
            }
            if (isSavedAddressLimitReached()) {
                showLimitDialog()
                return
            }
            address.setName(addressDetails.name)
            address.setEntrance(buildDetails())
            // The snapshot's sourceId wins, so the edited record keeps its id; without a snapshot
            // the address keeps its own id.
            address.setSourceId(initialAddress?.getSourceId() ?: address.getSourceId())
            // A snapshot that has an id means an existing record, which is updated; otherwise a
            // new favorite is added.
            if (initialAddress != null && initialAddress!!.getSourceId() != null) {
                updateExistingAddress(address)
                return
            }
            saveFavorite(address)
            return
        }
        showNoAddressDialog()
    }

    /**
     * Name edits go straight into addressDetails; nothing reaches the address until confirmation.
     */
    private fun createNameChangeListener(): (String) -> Unit {
        return { name -> addressDetails.name = name }
    }

    /**
     * Turns on the loading state and adds the favorite off the main thread, continuing in
     * onSaveSuccess or onSaveError on the main thread.
     */
    private fun saveFavorite(address: HistoryAddress) {
        view.setLoadingState(true)
        val disposable = savedAddressProvider.addFavorite(address)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSaveSuccess() }, { onSaveError(it) })
        disposables.add(disposable)
    }

    /**
     * Returns a closure that animates the search panel in, hiding the action button at animation
     * start. At the end recents load and the form panel hides. The query is prefilled with the
     * current title and subtitle, searching turns true, and the address input gets focus and the
     * keyboard.
     */
    private fun createOpenSearchHandler(): () -> Unit {
        return {
            AnimationUtils.showSearchPanel(
                view.getBackgroundView(),
                view.getSearchFields(),
                { view.setActionButtonVisible(false) },
                {
                    loadRecentAddresses()
                    view.setSearchViewsVisible(true)
                    view.hideFormPanel()
                    view.prepareSearch()
                    val address = savedAddressProvider.getCurrentAddress()
                    view.setSearchQuery(address?.getTitle(), address?.getSubtitle())
                    searching = true
                    listener?.onShowKeyboard(view.getAddressInputView())
                    view.getAddressInputView().requestFocus()
                }
            )
        }
    }

    /**
     * Ends the loading state, logs the error and shows the message chosen by getErrorMessage.
     */
    fun onSaveError(e: Throwable) {
        view.setLoadingState(false)
        loggingProvider.logError(e)
        view.showConfirmDialog(getErrorMessage(e), null, null)
    }

    /**
     * Clears the snapshot, syncs favorites, then redraws the list. completed is set after onStart
     * because showAddNewAddress resets it; swapping those two lines would leave it false.
     */
    private fun onSaveSuccess() {
        initialAddress = null
        syncFavorites()
        view.setLoadingState(false)
        changeMode(FavoriteAddressMode.ADDRESSES_LIST)
        onStart()
        completed = true
        listener?.onFavoritesChanged()
        analyticsProvider.logFavoriteAdded()
    }

    /**
     * Runs on every text change before the debounce, so an emptied field clears results at once
     * rather than after the 500 ms wait.
     */
    private fun onAddressTextChanged(text: String) {
        if (TextUtils.isEmpty(text)) {
            geocodingProvider.setQueryEmpty(true)
            geocodingProvider.clearResults()
        } else {
            geocodingProvider.setQueryEmpty(false)
        }
    }

    // Sends the current favorites list to the client info on the server.
    private fun syncFavorites() {
        // Loads favorites, converts them, and sends them through sendFavorites. Failures are
        // reported in doOnError through onSyncError. The empty error consumer in subscribe keeps
        // RxJava from passing the error on to its global handler.
        val disposable = savedAddressProvider.loadFavoriteAddresses()
            .subscribeOn(Schedulers.io())
            .flatMap { sendFavorites(convertAddresses(it)) }
            .doOnError { onSyncError(it) }
            .subscribeOn(Schedulers.io())
            .flatMap { Single.just(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { })
        disposables.add(disposable)
    }

    /**
     * Closes the search panel the same way as the hide handler, then switches to SEARCH_ON_MAP.
     * changeMode stores the form mode as previousMode, which back and the action button use to
     * return.
     */
    private fun createShowMapHandler(): () -> Unit {
        return {
            AnimationUtils.hideSearchPanel(
                view.getBackgroundView(),
                view.getSearchFields(),
                { listener?.onHideKeyboard(view as View) },
                {
                    view.setSearchViewsVisible(false)
                    view.setActionButtonVisible(true)
                    view.showFormPanel()
                    view.setSearchQuery(null, null)
                    changeMode(FavoriteAddressMode.SEARCH_ON_MAP)
                    onStart()
                    searching = false
                }
            )
        }
    }

    /**
     * Drag on the search panel. Starting it hides the form and keyboard, finishing it closes the
     * search and shows the edit form, and cancelling it snaps the panel back.
     */
    private fun createDragListener(): DragListener {
        return object : DragListener {
            override fun onDragFinished() {
                // Shows the edit form whichever of EDIT_ADDRESS or SEARCH_MANUAL is active.
                showEditAddress()
                view.setDragInAction(false)
                searching = false
                listener?.onHideKeyboard(view as View)
            }

            override fun onDragCancelled() {
                view.resetDrag()
                view.setDragInAction(false)
            }

            override fun onDragStarted() {
                DebugLog.log("onStartDragEvent")
                view.setDragInAction(true)
                view.hideFormPanel()
                listener?.onHideKeyboard(view as View)
            }
        }
    }

    /**
     * Tap handler for the search list, which shows either suggestions or recents; its body runs
     * 200 ms later on the main looper. A tap resolves against suggestedList when the position lies
     * inside it, else against recentList. onRecentAddressesLoaded empties suggestedList, so
     * recents are used while they are the rows on screen.
     */
    private fun createRecentItemListener(): (Int) -> Unit {
        return { position ->
            Handler(Looper.getMainLooper()).postDelayed({
                searchTitle = "search"
                houseSearchActive = false
                if (suggestedList.isNotEmpty() && position < suggestedList.size) {
                    val suggestion = suggestedList[position]
                    // A street from one of the four listed providers starts a house search instead
                    // of being picked. A street from any other provider sets nothing, and the
                    // panel just closes.
                    if (suggestion.getKind() != null && suggestion.getKind() == SavedAddress.AddressKind.STREET) {
                        val source = suggestion.getProviderType()
                        if (source == AddressSource.ProviderType.TAXI_MASTER || source == AddressSource.ProviderType.LOCAL ||
                            source == AddressSource.ProviderType.GOOGLE || source == AddressSource.ProviderType.DOUBLE_GIS
                        ) {
                            // A street was picked: keep the search open to choose a house on it.
                            defaultAddress = suggestion
                            houseSearchActive = true
                            suggestion.setSelected(true)
                            geocodingProvider.setSearchCity(suggestion.getCity())
                            // The trailing space is part of the query. Pushing the same text into
                            // the change observable triggers the house-only search in
                            // subscribeToAddressChanges.
                            view.setSearchQuery(suggestion.getShortTitle() + " ", suggestion.getCity())
                            view.getAddressChangeObservable().onNext(suggestion.getShortTitle() + " ")
                        }
                    } else {
                        // Any non-street suggestion becomes the current address, with the form
                        // details attached.
                        val address = HistoryAddress(suggestion)
                        address.setEntrance(buildDetails())
                        savedAddressProvider.setCurrentAddress(address)
                    }
                } else {
                    // Recent pick: the form details are written into the address and then read
                    // back from that same text into addressDetails. Storing the address's sourceId
                    // in the snapshot and in editedAddressId makes a later confirmation update
                    // that record instead of adding a new one.
                    val address = recentList[position]
                    address.setEntrance(buildDetails())
                    savedAddressProvider.setCurrentAddress(address)
                    addressDetails.entrance = if (isEntranceEnabled) GeoAddress.extractEntrance(address.getEntrance()) else null
                    addressDetails.apartment = if (isApartmentEnabled) GeoAddress.extractApartment(address.getEntrance()) else null
                    addressDetails.comment = if (isCommentEnabled) GeoAddress.extractComment(address.getEntrance()) else null
                    initialAddress = HistoryAddress(address)
                    editedAddressId = address.getSourceId()
                }
                // A house search keeps the panel open for the house query; every other outcome
                // closes it.
                if (!houseSearchActive) {
                    createHideSearchHandler().invoke()
                }
            }, 200L)
        }
    }

    /**
     * Centers the camera for map mode. With an edited address, it moves to that point after 300 ms
     * and geocodes the center if the address is not precise. After another 300 ms it moves there
     * again. Without one, it moves to the MapSettings initial position after 300 ms, and camera
     * calls run on the main thread.
     */
    private fun moveToMapAddress() {
        val mapAddress = savedAddressProvider.getEditedAddress()
        val disposable = if (mapAddress != null) {
            val position = MapPoint(mapAddress.getLatitude(), mapAddress.getLongitude())
            val unit = TimeUnit.MILLISECONDS
            Completable.timer(300L, unit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    view.moveCamera(position, true)
                    if (savedAddressProvider.getEditedAddress() != null && !mapAddress.isPrecise()) {
                        view.geocodeMapCenter { address -> savedAddressProvider.setCurrentAddress(address) }
                    }
                }
                .delay(300L, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.moveCamera(position, true) }, loggingProvider::logError)
        } else {
            val initial = MapSettings.getInstance().getInitialPosition()
            Completable.timer(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.moveCamera(initial, true) }, loggingProvider::logError)
        }
        disposables.add(disposable)
    }

    /**
     * Fails with IllegalArgumentException when no client info is loaded. Otherwise it passes only
     * the favourites list, with every other updateClientInfo argument null.
     */
    private fun sendFavorites(list: List<ClientInfo.Favourite>): Single<Boolean> {
        if (ClientInfoProvider.getInstance().getClientInfo() == null) {
            return Single.error(IllegalArgumentException())
        }
        return ClientInfoProvider.getInstance().updateClientInfo(null, null, null, null, null, list)
    }

    /**
     * Compares the last loaded favorites count with the limit; for example, a limit of 10 with ten
     * loaded favorites gives true. The limit comes from the provider singleton, not the injected
     * instance.
     */
    private fun isSavedAddressLimitReached(): Boolean {
        return favoritesList.size >= SavedAddressesProvider.getInstance().getFavoritesLimit()
    }

    /**
     * True in both form modes, where search dragging is allowed.
     */
    private fun isEditingMode(): Boolean {
        return mode == FavoriteAddressMode.EDIT_ADDRESS || mode == FavoriteAddressMode.SEARCH_MANUAL
    }

    /**
     * Loads favorites off the main thread; results go to onFavoritesLoaded or onFavoritesError.
     */
    private fun loadFavorites() {
        val disposable = savedAddressProvider.loadFavoriteAddresses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onFavoritesLoaded(it) }, { onFavoritesError(it) })
        disposables.add(disposable)
    }

    /**
     * Non-cancelable confirmation dialog, handed to the host through onAddressPicked with a tag.
     * Confirming dismisses it and then deletes.
     */
    private fun showRemoveDialog(address: HistoryAddress) {
        val dialog = RemoveAddressDialog()
        dialog.setAddressName(address.getName())
        dialog.isCancelable = false
        dialog.setListener(object : RemoveAddressDialog.Listener {
            override fun onConfirm() {
                dialog.dismiss()
                deleteFavorite(address)
            }
        })
        listener?.onAddressPicked(dialog, "SAVED_ADDRESS_REMOVE_DIALOG_TAG")
    }

    /**
     * Shown when confirmation has no usable address; confirming opens the search panel so one can
     * be picked.
     */
    private fun showNoAddressDialog() {
        val dialog = AddressNotSelectedDialog()
        dialog.isCancelable = false
        dialog.setListener(object : AddressNotSelectedDialog.Listener {
            override fun onConfirm() {
                createOpenSearchHandler().invoke()
            }
        })
        listener?.onAddressPicked(dialog, "SAVED_ADDRESS_REMOVE_DIALOG_TAG")
    }

    /**
     * The apartment field is enabled exactly when orderProvider.isCardPayEnabled() returns true.
     */
    private fun isApartmentAvailable(): Boolean {
        return orderProvider.isCardPayEnabled()
    }

    /**
     * Shown when the name is empty; confirming focuses the name field and opens the keyboard on
     * it.
     */
    private fun showNameDialog() {
        val dialog = EmptyNameDialog()
        dialog.isCancelable = false
        dialog.setListener(object : EmptyNameDialog.Listener {
            override fun onConfirm() {
                view.focusNameField()
                listener?.onShowKeyboard(view.getNameEditView())
            }
        })
        listener?.onAddressPicked(dialog, "SAVED_ADDRESS_REMOVE_DIALOG_TAG")
    }

    /**
     * Always true, so the comment field is always enabled and createCommentListener never returns
     * null.
     */
    private fun isCommentAvailable(): Boolean {
        return true
    }

    /**
     * Confirming returns to the list without saving.
     */
    private fun showLimitDialog() {
        val dialog = FavoritesLimitDialog()
        dialog.isCancelable = false
        dialog.setListener(object : FavoritesLimitDialog.Listener {
            override fun onConfirm() {
                changeMode(FavoriteAddressMode.ADDRESSES_LIST)
                onStart()
            }
        })
        listener?.onAddressPicked(dialog, "SAVED_ADDRESS_LIMIT_DIALOG_TAG")
    }

    /**
     * The entrance field follows orderProvider.isFeatureAvailable().
     */
    private fun isEntranceAvailable(): Boolean {
        return orderProvider.isFeatureAvailable()
    }

    /**
     * Updates the record named by editedAddressId and continues in onUpdateSuccess or
     * onUpdateError.
     */
    private fun updateExistingAddress(address: HistoryAddress) {
        view.setLoadingState(true)
        val disposable = savedAddressProvider.updateFavorite(address, editedAddressId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onUpdateSuccess() }, { onUpdateError(it) })
        disposables.add(disposable)
    }

    /**
     * Clear button of the address input. It blanks the title, subtitle and coordinates on the same
     * current address object and stores it again, then refreshes recents. Without a current
     * address, only the loading states and recents change.
     */
    private fun clearAddress() {
        val address = savedAddressProvider.getCurrentAddress()
        if (address != null) {
            address.setTitle(null)
            address.setSubtitle(null)
            address.setLatitude(0.0)
            address.setLongitude(0.0)
            savedAddressProvider.setCurrentAddress(address)
        }
        view.setLoadingState(false)
        view.setListLoading(false)
        loadRecentAddresses()
    }

    // Joins entrance, apartment and comment into one details line.
    private fun buildDetails(): String? {
        // Example: entrance 3, empty apartment and comment "gate": the result is the entrance text
        // formatted with entrance_internal_format, a space, then "gate". trim drops the trailing
        // space when no comment follows. All fields empty, or only a name set, gives null.
        if (addressDetails.hasData()) {
            val builder = StringBuilder()
            val entrance = addressDetails.entrance
            if (entrance != null && entrance.isNotEmpty()) {
                val format = context.getString(R.string.entrance_internal_format)
                builder.append(String.format(format, entrance.toString()))
                builder.append(" ")
            }
            val apartment = addressDetails.apartment
            if (apartment != null && apartment.isNotEmpty()) {
                val format = context.getString(R.string.apartment_internal_format)
                builder.append(String.format(format, apartment.toString()))
                builder.append(" ")
            }
            val comment = addressDetails.comment
            if (comment != null && comment.isNotEmpty()) {
                builder.append(comment)
            }
            val details = builder.toString()
            if (details.isNotEmpty()) {
                return details.trim()
            }
        }
        return null
    }

    /**
     * The retry dialog appears only while the host has set loading, and its action reruns the
     * whole sync; the error is logged either way.
     */
    private fun onSyncError(e: Throwable) {
        if (loading) {
            view.showConfirmDialog(
                context.getString(R.string.favorite_address_sync_failure),
                context.getString(R.string.favorite_address_sync_repeat)
            ) { syncFavorites() }
        }
        loggingProvider.logError(e)
    }

    /**
     * Same handling as onSaveError, for updates.
     */
    fun onUpdateError(e: Throwable) {
        view.setLoadingState(false)
        loggingProvider.logError(e)
        view.showConfirmDialog(getErrorMessage(e), null, null)
    }

    /**
     * Pin start offset is 40 percent of screen height minus the pin height; for example, a 2000 px
     * screen and a 100 px pin give 800 - 100 = 700.
     */
    private fun getPinInitialOffset(): Int {
        return (ScreenUtils.getScreenHeight() * 0.4f -
            context.resources.getDimension(R.dimen.pin_approximate_height)).toInt()
    }

    /**
     * Done key of the address input. Non-empty typed text becomes the title of the current
     * address, or of a new HistoryAddress when none exists; the search closes either way.
     */
    private fun applyAddressText() {
        if (view.getAddressText().isNotEmpty()) {
            val address = savedAddressProvider.getCurrentAddress() ?: HistoryAddress()
            address.setTitle(view.getAddressText())
            savedAddressProvider.setCurrentAddress(address)
        }
        createHideSearchHandler().invoke()
    }

    /**
     * Same order as onSaveSuccess, with completed set after onStart resets it; no add event is
     * logged here.
     */
    private fun onUpdateSuccess() {
        initialAddress = null
        syncFavorites()
        view.setLoadingState(false)
        changeMode(FavoriteAddressMode.ADDRESSES_LIST)
        onStart()
        completed = true
        listener?.onFavoritesChanged()
    }

    /**
     * Dragging is allowed while the panel's top margin lies between the large margin and the full
     * screen height, both ends included.
     */
    private fun isSearchPanelInDragRange(): Boolean {
        val minMargin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
        val maxMargin = ScreenUtils.getScreenHeight()
        val topMargin = (view.getSearchFields().layoutParams as ViewGroup.MarginLayoutParams).topMargin
        return topMargin in minMargin..maxMargin
    }

    /**
     * Search stream fed by the address input and by street picks in the recent item listener. Text
     * is debounced by 500 ms, a repeat of the last text is skipped, and text shorter than
     * getMinSearchLength never searches. switchMapSingle drops an older search when newer text
     * arrives, so only the latest results reach the list. An error in a single search becomes an
     * empty list.
     */
    private fun subscribeToAddressChanges() {
        val disposable = view.getAddressChangeObservable()
            .hide()
            .map { it.toString() }
            .doOnNext { onAddressTextChanged(it) }
            .debounce(500L, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .filter { address -> address.length >= geocodingProvider.getMinSearchLength() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Each new search clears the cancelled flag so its results are not thrown away
                // below.
                geocodingProvider.setSearchCancelled(false)
                view.setLoadingState(true)
            }
            .switchMapSingle { titleString ->
                val title = AddressFormatter.normalize(titleString)
                // Leaves house mode once the normalized text no longer contains the street text,
                // so later searches are general again.
                if (addressForOnlyHousesSearch != null &&
                    !title.contains(addressForOnlyHousesSearch!!.getText())
                ) {
                    houseSearchActive = false
                    addressForOnlyHousesSearch = null
                }
                // defaultAddress is cleared whenever a result list is delivered, so only the
                // search right after a street pick takes this branch; later queries use the
                // general branch.
                if (defaultAddress != null && houseSearchActive) {
                    // Search only houses on the picked street.
                    var city = defaultAddress!!.getCity()
                    // When the street has no city, one is taken from its full address line.
                    if (TextUtils.isEmpty(city)) {
                        city = AddressFormatter.extractCity(defaultAddress!!.getAddressLine())
                    }
                    addressForOnlyHousesSearch = HousesSearchAddress()
                    addressForOnlyHousesSearch!!.setCity(city)
                    addressForOnlyHousesSearch!!.setText(defaultAddress!!.getTitle())
                    // A non-empty suffix of the typed text goes into the draft's extra field.
                    val house = AddressFormatter.extractSuffix(titleString)
                    if (house != null && house.isNotEmpty()) {
                        addressForOnlyHousesSearch!!.setExtra(house)
                    }
                    geocodingProvider.loadRoutesAsync(null, addressForOnlyHousesSearch, AddressType.DEPARTURE)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn { ArrayList<SavedAddress>() }
                } else {
                    geocodingProvider.loadRoutesAsync(titleString, null, AddressType.DEPARTURE)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn { ArrayList<SavedAddress>() }
                }
            }
            .onErrorReturn { ArrayList<SavedAddress>() }
            .doOnNext { list ->
                if (list != null && !geocodingProvider.isSearchCancelled()) {
                    // True when every item has a kind, house mode is on, and each item is a house,
                    // or there is no picked street, or it carries the picked street's title. An
                    // empty list is also true, since all holds on no items. Example: picked street
                    // Main St, results Main St (street) and Main St 5 (house): true, so the street
                    // entry is removed and only the house remains.
                    val onlyPickedStreetHouses = list.all { item ->
                        item.getKind() != null && houseSearchActive &&
                            (item.getKind() == SavedAddress.AddressKind.HOUSE || defaultAddress == null ||
                                item.getTitle() == defaultAddress!!.getTitle())
                    }
                    if (onlyPickedStreetHouses) {
                        var pickedStreet: SavedAddress? = null
                        for (item in list) {
                            // If several items carry the street title, the last one is the one
                            // removed.
                            if (defaultAddress != null && item.getTitle() == defaultAddress!!.getTitle()) {
                                pickedStreet = item
                            }
                        }
                        if (pickedStreet != null) {
                            list.remove(pickedStreet)
                        }
                    }
                }
            }
            .doOnNext { view.setLoadingState(false) }
            .subscribe({ list ->
                if (list != null) {
                    // The list is stored before display so row taps index the same order. Rows
                    // show only in the two form modes, and the panel opens first if it is closed.
                    suggestedList = list
                    val items = ArrayList<AddressListItem>()
                    for (suggestion in list) {
                        items.add(AddressListItem(suggestion))
                    }
                    if (mode == FavoriteAddressMode.EDIT_ADDRESS || mode == FavoriteAddressMode.SEARCH_MANUAL) {
                        if (!searching) {
                            createOpenSearchHandler().invoke()
                        }
                        view.showSuggestions(items)
                    }
                    defaultAddress = null
                }
            }, { e ->
                view.setLoadingState(false)
                loggingProvider.logError(e)
                defaultAddress = null
            })
        disposables.add(disposable)
    }

    /**
     * Conversion is delegated to the ClientInfoProvider singleton.
     */
    private fun convertAddresses(list: List<HistoryAddress>): List<ClientInfo.Favourite> {
        return ClientInfoProvider.getInstance().convertAddresses(list)
    }

    /**
     * Null or empty input gives an empty list; otherwise there is one row per address, in order.
     */
    private fun toListItems(list: List<HistoryAddress>?): List<AddressListItem> {
        if (list != null && list.isNotEmpty()) {
            val items = ArrayList<AddressListItem>()
            for (address in list) {
                items.add(AddressListItem(address))
            }
            return items
        }
        return emptyList()
    }

    /**
     * Turns loading on and removes the favorite off the main thread, then continues in
     * onDeleteSuccess or onDeleteError.
     */
    fun deleteFavorite(address: HistoryAddress) {
        view.setLoadingState(true)
        val disposable = savedAddressProvider.removeFavorite(address)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDeleteSuccess() }, { onDeleteError(it) })
        disposables.add(disposable)
    }

    /**
     * Hands control back to the host through its call method.
     */
    private fun finish() {
        listener?.call()
    }

    /**
     * Main button by mode. On the list it starts a new favorite in SEARCH_MANUAL with the name
     * cleared. In the form modes it confirms. On the map it hides the address card and, once that
     * is done, returns to previousMode.
     */
    private fun createActionButtonHandler(): () -> Unit {
        return {
            when (mode) {
                FavoriteAddressMode.ADDRESSES_LIST -> {
                    addressDetails.clearName()
                    changeMode(FavoriteAddressMode.SEARCH_MANUAL)
                    onStart()
                    trackFavoriteAdd()
                }
                FavoriteAddressMode.EDIT_ADDRESS, FavoriteAddressMode.SEARCH_MANUAL -> onAddressConfirmed()
                FavoriteAddressMode.SEARCH_ON_MAP -> view.hideAddressCard {
                    changeMode(previousMode)
                    onStart()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Clear and done buttons of the address input; plain typing is handled by the change
     * observable instead.
     */
    private fun createAddressEditListener(): FavoriteAddressEditTextView.AddressChangeListener {
        return object : FavoriteAddressEditTextView.AddressChangeListener {
            override fun onTextChanged() {
            }

            override fun onClearClick() {
                clearAddress()
            }

            override fun onDoneClick() {
                applyAddressText()
            }
        }
    }

    /**
     * Returns null when the apartment field is disabled, so the view gets no apartment listener.
     */
    private fun createApartmentListener(): ((String) -> Unit)? {
        if (isApartmentAvailable()) {
            return { apartment -> addressDetails.apartment = apartment }
        }
        return null
    }

    /**
     * Forwards to listener at the moment of the call, so a listener set later still receives it.
     */
    private fun createCallListener(): CallListener {
        return object : CallListener {
            override fun call() {
                listener?.call()
            }
        }
    }

    /**
     * A failed delete still shows the generic message, returns to the list, reloads it and
     * notifies the host.
     */
    fun onDeleteError(e: Throwable) {
        view.setLoadingState(false)
        loggingProvider.logError(e)
        view.showConfirmDialog(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
        changeMode(FavoriteAddressMode.ADDRESSES_LIST)
        onStart()
        listener?.onFavoritesChanged()
    }

    private fun createCommentListener(): ((String) -> Unit)? {
        if (isCommentAvailable()) {
            return { comment -> addressDetails.comment = comment }
        }
        return null
    }

    /**
     * Runs in order: loading off, sync, list mode, removal event, then redraw and reload, with the
     * host told last.
     */
    private fun onDeleteSuccess() {
        view.setLoadingState(false)
        syncFavorites()
        changeMode(FavoriteAddressMode.ADDRESSES_LIST)
        trackFavoriteRemove()
        onStart()
        listener?.onFavoritesChanged()
    }

    /**
     * Drags only while search is open in a form mode and the panel top is in range. The drag is
     * computed from the touch relative to the large margin.
     */
    private fun createSearchTouchListener(): (MotionEvent) -> Unit {
        return { motionEvent ->
            if (searching && isEditingMode() && isSearchPanelInDragRange()) {
                val margin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
                animationHelper.applyDrag(
                    animationHelper.computeDrag(margin, motionEvent, view.getSearchFields(), view.getBackgroundView())
                )
            }
        }
    }

    /**
     * On a load failure the cached list is emptied, so the edit and remove listeners and the limit
     * check see no favorites.
     */
    fun onFavoritesError(e: Throwable) {
        favoritesList.clear()
        view.setListLoading(false)
        loggingProvider.logError(e)
        view.showConfirmDialog(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    /**
     * Returns null when the entrance field is disabled.
     */
    private fun createEntranceListener(): ((String) -> Unit)? {
        if (isEntranceAvailable()) {
            return { entrance -> addressDetails.entrance = entrance }
        }
        return null
    }

    /**
     * Replaces the cached list and shows the rows, or the empty state when the list is null or
     * empty.
     */
    fun onFavoritesLoaded(list: List<HistoryAddress>?) {
        favoritesList.clear()
        if (list != null && list.isNotEmpty()) {
            favoritesList.addAll(list)
        }
        view.setListLoading(false)
        if (list != null && list.isNotEmpty()) {
            view.showFavorites(list)
        } else {
            view.showEmptyFavorites()
        }
    }

    /**
     * Maps two exact error messages to their own texts. Any other message, an empty one or a null
     * error gives the generic text, and matching is exact and case-sensitive.
     */
    private fun getErrorMessage(e: Throwable?): String {
        val message = e?.message
        return if (message != null && message.isNotEmpty()) {
            when (message) {
                "Favorites list limit reached" ->
                    context.getString(R.string.favorite_addr_activity_limit_reached_error_msg)
                "Item with the same name exists" ->
                    context.getString(R.string.favorite_addr_activity_name_exists_error_msg)
                else -> context.getString(R.string.dialog_about_unable_to_cancel_order_title)
            }
        } else {
            context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    /**
     * On a recents failure it clears the cache and the rows on screen, then logs the error and
     * shows the generic message.
     */
    fun onRecentAddressesError(e: Throwable) {
        recentList.clear()
        view.setListLoading(false)
        view.showSuggestions(emptyList())
        loggingProvider.logError(e)
        view.showConfirmDialog(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    /**
     * The selected address argument is not read; a selection only closes the address dialog and
     * refreshes the address on screen.
     */
    private fun createAddressSelectionListener(): AddressSelectionListener {
        return object : AddressSelectionListener {
            override fun onAddressSelected(address: GeoAddress?) {
                view.setAddressDialogVisible(false)
                view.refreshAddress()
            }
        }
    }

    /**
     * Clearing suggestedList here sends later row taps in the recent item listener to recentList.
     */
    fun onRecentAddressesLoaded(list: List<HistoryAddress>?) {
        recentList.clear()
        suggestedList.clear()
        if (list != null && list.isNotEmpty()) {
            recentList.addAll(list)
        }
        view.setListLoading(false)
        view.showSuggestions(toListItems(list))
    }

    override fun isSearchActive(): Boolean {
        return searching
    }

    fun trackFavoriteAdd() {
        analyticsProvider.logEvent("on_favorite_add", Bundle())
    }

    override fun getMode(): FavoriteAddressMode {
        return mode
    }

    /**
     * Builds a HistoryAddress from the current one and applies the typed name and details to it.
     * After a cancel the result is false. In SEARCH_MANUAL, any current address or any typed field
     * counts as a change. In EDIT_ADDRESS it needs a snapshot, a difference from it by isSameAs,
     * and some typed field; other modes give false.
     */
    override fun hasUnsavedChanges(): Boolean {
        val address = if (savedAddressProvider.getCurrentAddress() != null) {
            HistoryAddress(savedAddressProvider.getCurrentAddress())
        } else {
            null
        }
        if (address != null) {
            val name = addressDetails.name
            address.setName(if (name != null && name.isNotEmpty()) name else address.getName())
        }
        if (address != null) {
            address.setEntrance(buildDetails() ?: address.getEntrance())
        }
        if (!canceled) {
            if (mode == FavoriteAddressMode.SEARCH_MANUAL) {
                if (address != null || addressDetails.hasData()) {
                    return true
                }
            } else if (mode == FavoriteAddressMode.EDIT_ADDRESS) {
                if (initialAddress != null && !initialAddress!!.isSameAs(address) && addressDetails.hasData()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Releases the view, clears the provider's edited address and cancels all pending
     * subscriptions; the isDisposed check skips a second dispose.
     */
    override fun onDestroy() {
        view.release()
        savedAddressProvider.setEditedAddress(null)
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Redraws the screen for the current mode, so call it after every changeMode. The edit, manual
     * and map modes also log their tab event.
     */
    override fun onStart() {
        when (mode) {
            FavoriteAddressMode.ADDRESSES_LIST -> showAddNewAddress()
            FavoriteAddressMode.EDIT_ADDRESS -> {
                showEditAddress()
                trackFavoriteOpen()
            }
            FavoriteAddressMode.SEARCH_MANUAL -> {
                showManualSearch()
                trackManualTab()
            }
            FavoriteAddressMode.SEARCH_ON_MAP -> {
                showSearchOnMap()
                trackMapTab()
            }
            else -> {
            }
        }
    }

    override fun isCompleted(): Boolean {
        return completed
    }

    /**
     * Animates the top bar back in, with no end action.
     */
    override fun showTopBar() {
        AnimationUtils.showTopBar(view.getTopBar()) {}
    }

    override fun trackFavoritesOpened() {
        analyticsProvider.logEvent("on_favorites_open", Bundle())
    }

    /**
     * Runs the same closure as the hide button.
     */
    override fun hideSearch() {
        createHideSearchHandler().invoke()
    }

    override fun setInteractionListener(listener: FavoritePresenter.FavoriteInteractionListener) {
        this.listener = listener
    }

    /**
     * Returns the injected analytics provider.
     */
    override fun getNavigator(): Analytics {
        return analyticsProvider
    }

    /**
     * Logs the same event name as trackFavoritesOpened.
     */
    override fun onScreenOpened() {
        analyticsProvider.logEvent("on_favorites_open", Bundle())
    }

    /**
     * Back returns to previousMode; in map mode this happens only after the address card has
     * finished hiding.
     */
    override fun onBackPressed() {
        if (mode == FavoriteAddressMode.SEARCH_ON_MAP) {
            view.hideAddressCard {
                changeMode(previousMode)
                onStart()
            }
        } else {
            changeMode(previousMode)
            onStart()
        }
    }

    /**
     * Confirming marks the edit canceled, so hasUnsavedChanges returns false, then dismisses the
     * dialog and closes the screen.
     */
    override fun showAddressLostDialog() {
        val dialog = AddressLostDialog()
        dialog.isCancelable = false
        dialog.setListener(object : AddressLostDialog.Listener {
            override fun onConfirm() {
                canceled = true
                dialog.dismiss()
                finish()
            }
        })
        listener?.onAddressPicked(dialog, "SAVED_ADDRESS_LOST_DIALOG_TAG")
    }

    /**
     * Must come before initView and any method that draws.
     */
    override fun attachView(view: FavoriteAddressView) {
        this.view = view
    }

    /**
     * Wires every view callback and needs attachView first. The search stream is subscribed last,
     * after all handlers are in place.
     */
    override fun initView() {
        view.bindAddressList(createCallListener())
        view.setPinInitial(getPinInitialOffset())
        view.setActionButtonClickHandler(createActionButtonHandler())
        view.setPinPositionListeners(createEditFavoriteListener(), createRemoveFavoriteListener())
        view.setRecentItemListener(createRecentItemListener())
        view.setMapTouchListener(createMapTouchListener())
        view.setOpenSearchClickHandler(createOpenSearchHandler())
        view.setHideSearchClickHandler(createHideSearchHandler())
        view.setTouchListener(createSearchTouchListener())
        view.setScrollEventHandler(createScrollHandler())
        view.setAddressChangeListener(createAddressEditListener())
        view.setShowMapClickHandler(createShowMapHandler())
        view.setMapListeners(createMapListener(), createAddressSelectionListener())
        view.setFieldChangeListeners(
            createNameChangeListener(),
            createEntranceListener(),
            createApartmentListener(),
            createCommentListener()
        )
        subscribeToAddressChanges()
    }

    /**
     * Stores the outgoing mode as previousMode but does not redraw, so callers follow with
     * onStart.
     */
    override fun changeMode(mode: FavoriteAddressMode) {
        previousMode = this.mode
        this.mode = mode
    }

    /**
     * Only affects whether onSyncError offers a retry.
     */
    override fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Publishes dynamic launcher shortcuts for named favorites, only on API 25 and above, where
     * ShortcutManager exists, when shortcuts are enabled and special transport mode is off.
     * Favorites are sorted by the provider against the last location, then re-sorted with
     * HistoryAddress.ByNameComparator. Collections.sort is stable, so the comparator sets the
     * final order and the location order survives only among ties. Each shortcut id is the
     * favorite's sourceId as text.
     */
    override fun createShortcuts(shortcutManager: ShortcutManager) {
        if (Build.VERSION.SDK_INT >= 25 && orderProvider.areShortcutsEnabled() &&
            !specialTransportProvider.isSpecialTransportMode()
        ) {
            val shortcuts = ArrayList<ShortcutInfo>()
            val disposable = savedAddressProvider.loadFavoriteAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    if (list != null && list.isNotEmpty()) {
                        val location = LocationProvider.getInstance().getLastLocation()
                        val sorted = savedAddressProvider.sortByLocation(list, location)
                        Collections.sort(sorted, HistoryAddress.ByNameComparator())
                        for (address in sorted) {
                            val name = address.getName()
                            // Favorites without a name are skipped, and once five shortcuts exist
                            // the rest are ignored.
                            if (name != null && name.isNotEmpty() && shortcuts.size < 5) {
                                val info = ShortcutInfo.Builder(context, address.getSourceId().toString())
                                    .setShortLabel(name)
                                    .setIcon(Icon.createWithResource(context, R.drawable.ic_bookmark))
                                    .setIntent(listener!!.createShortcutIntent(address.getSourceId()))
                                    .build()
                                shortcuts.add(info)
                            }
                        }
                        // Existing dynamic shortcuts are removed and replaced by the new set; a
                        // null or empty favorites list just removes them.
                        shortcutManager.removeAllDynamicShortcuts()
                        shortcutManager.setDynamicShortcuts(shortcuts)
                    } else {
                        shortcutManager.removeAllDynamicShortcuts()
                    }
                }, loggingProvider::logError)
            disposables.add(disposable)
        }
    }
}
