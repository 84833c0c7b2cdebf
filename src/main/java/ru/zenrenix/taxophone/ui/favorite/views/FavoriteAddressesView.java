/*
 * Renders the favourite-address screen that the presenter drives through the FavoriteAddressView
 * methods. It shows the list of favourites, the form for one favourite, a search panel with
 * suggestion rows, and a map layer with a centre pin. User input is forwarded through callbacks
 * the presenter registers: text watchers, click handlers, the edit, remove and recent-item index
 * listeners, and the addressChanges subject. The camera position set by moveCamera and the
 * canGeocode flag gate geocodeMapCenter. That method looks up an address on a background thread
 * and delivers it on the main thread. release disposes that request and completes the subject.
 */
package ru.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import address.OrderQuery;
import address.history.HistoryAddress;
import addresses.AddressSelectionListener;
import addresses.FavoriteAddressView;
import callbacks.Callback0;
import callbacks.Callback1;
import il.GeoPoint;
import il.SuggestedAddress;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import mapmodel.GeoPoint2;
import mvp.BackCallback;
import reactive.StatusSubject;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import app.service.ServiceState;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import map.overlays.FavoriteAddressMapProvider;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapController;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * The favourite-address screen: the list of favourites, the form of the one being added or edited,
 * the address search panel over them, and the map layer the address may be picked on.
 */
public class FavoriteAddressesView extends FrameLayout implements FavoriteAddressView {
    private final TopBarView topBar;
    private final LinearLayout favoritesList;
    private final TextView emptyView;
    private final View form;
    private final TextView addressView;
    private final EditText nameEdit;
    private final EditText entranceEdit;
    private final EditText apartmentEdit;
    private final EditText commentEdit;
    private final View progress;
    private final TextView actionButton;
    private final View searchBackground;
    private final View searchFields;
    private final EditText addressInput;
    private final View showMapButton;
    private final LinearLayout suggestions;
    private final MapViewTouchableLayer mapLayer;
    private final View pin;
    /**
     * Every change to the address input is pushed here. Programmatic setText calls, including
     * clearing, emit as well.
     */
    private final StatusSubject<String> addressChanges = new StatusSubject<>();

    /**
     * Called with the index of a favourite row; set together with removeListener through
     * setPinPositionListeners.
     */
    private Callback1<? super Integer, Unit> editListener;
    private Callback1<? super Integer, Unit> removeListener;
    /**
     * Receives the index of a tapped suggestion row, for both recent items and search suggestions.
     */
    private Callback1<? super Integer, Unit> recentItemListener;
    private MapViewTouchableLayer.MapTouchListener mapTouchListener;
    private MapController.Listener mapListener;
    private AddressSelectionListener selectionListener;
    /**
     * Created once, by showMapSelection; stays null if the provider could not create a map.
     */
    private BaseMapView map;
    /**
     * Last position given to moveCamera; null until then, and again after clearMapSelection.
     * geocodeMapCenter needs it.
     */
    private GeoPoint2 camera;
    /**
     * Set by the presenter; when false, geocodeMapCenter does not geocode from the camera.
     */
    private boolean canGeocode;
    /**
     * Holds the latest geocoding request so that release can dispose it.
     */
    private Disposable geocodeRequest;

    public FavoriteAddressesView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_favorite_addresses, this);
        topBar = findViewById(R.id.favorite_top_bar);
        favoritesList = findViewById(R.id.favorite_list);
        emptyView = findViewById(R.id.favorite_empty);
        form = findViewById(R.id.favorite_form);
        addressView = findViewById(R.id.favorite_address);
        nameEdit = findViewById(R.id.favorite_name);
        entranceEdit = findViewById(R.id.favorite_entrance);
        apartmentEdit = findViewById(R.id.favorite_apartment);
        commentEdit = findViewById(R.id.favorite_comment);
        progress = findViewById(R.id.favorite_progress);
        actionButton = findViewById(R.id.favorite_action);
        searchBackground = findViewById(R.id.favorite_search_background);
        searchFields = findViewById(R.id.favorite_search_fields);
        addressInput = findViewById(R.id.favorite_address_input);
        showMapButton = findViewById(R.id.favorite_show_map);
        suggestions = findViewById(R.id.favorite_suggestions);
        mapLayer = findViewById(R.id.favorite_map_layer);
        pin = findViewById(R.id.favorite_pin);
        // Pushes the final text after each edit, so subscribers always see the whole field
        // content.
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                addressChanges.onNext(s.toString());
            }
        });
        // Returning true consumes every touch on the map layer, so touches never reach views
        // beneath it. They are forwarded only when a map touch listener is set.
        mapLayer.setOnTouchListener((v, event) -> {
            if (mapTouchListener != null) {
                mapTouchListener.onTouch(event);
            }
            return true;
        });
    }

    @Override
    public void setOpenSearchClickHandler(Callback0<Unit> c) {
        addressView.setOnClickListener(v -> c.invoke());
    }

    @Override
    public void dispatchMapTouch(MotionEvent e) {
        // Only the finger lifting (ACTION_UP) counts as the camera coming to rest; down and move
        // events are ignored here.
        if (mapListener != null && e.getActionMasked() == MotionEvent.ACTION_UP) {
            mapListener.onCameraIdle();
        }
    }

    @Override
    public View getSearchFields() {
        return searchFields;
    }

    @Override
    public String getAddressText() {
        return addressInput.getText().toString();
    }

    @Override
    public View getBackgroundView() {
        return searchBackground;
    }

    @Override
    public View getAddressInputView() {
        return addressInput;
    }

    @Override
    public View getNameEditView() {
        return nameEdit;
    }

    @Override
    public void setHideSearchClickHandler(Callback0<Unit> c) {
        // This is the same close button as setCloseClickHandler; whichever of the two is called
        // last keeps the click.
        findViewById(R.id.favorite_search_close).setOnClickListener(v -> c.invoke());
    }

    @Override
    public void setTopBarTitle(String t) {
        topBar.setTitle(t);
    }

    @Override
    public void clearAddressInput() {
        addressInput.setText("");
    }

    @Override
    public void setSearchViewsVisible(boolean v) {
        // The search fields and their background are always shown and hidden together.
        searchFields.setVisibility(v ? VISIBLE : GONE);
        searchBackground.setVisibility(v ? VISIBLE : GONE);
    }

    @Override
    public void setScrollEventHandler(Callback0<Unit> c) {
        // The handler fires on every scroll step of the suggestions list and receives no offsets.
        findViewById(R.id.favorite_suggestions_scroll).setOnScrollChangeListener((v, x, y, oldX, oldY) -> c.invoke());
    }

    @Override
    public void setCanGeocodeFromMapPosition(boolean v) {
        canGeocode = v;
    }

    @Override
    public void setSaveEnabled(boolean v) {
        actionButton.setEnabled(v);
    }

    @Override
    public void showRecentItems(List<? extends HistoryAddress> l) {
        suggestions.removeAllViews();
        for (HistoryAddress address : l) {
            addSuggestion(address.getTitle());
        }
    }

    @Override
    public void hideKeyboard() {
        inputMethods().hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setAddressChangeListener(FavoriteAddressEditTextView.AddressChangeListener l) {
        // The field is emptied before the listener runs, so addressChanges has already emitted the
        // empty text by then.
        findViewById(R.id.favorite_address_clear).setOnClickListener(v -> {
            addressInput.setText("");
            l.onClearClick();
        });
        addressInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's done action is consumed; any other action returns false and
            // keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                l.onDoneClick();
                return true;
            }
            return false;
        });
    }

    @Override
    public void setPinPositionListeners(Callback1<? super Integer, Unit> d, Callback1<? super Integer, Unit> l) {
        // d becomes the row-tap (edit) listener and l the remove-icon listener used by
        // showFavorites.
        editListener = d;
        removeListener = l;
    }

    @Override
    public void setMapTouchListener(MapViewTouchableLayer.MapTouchListener l) {
        mapTouchListener = l;
    }

    @Override
    public void setPinInitial(int p) {
        // The offset is in pixels along Y and replaces any earlier offset, including one added by
        // liftPin.
        pin.setTranslationY(p);
    }

    @Override
    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    @Override
    public void hideActionButton() {
        actionButton.setVisibility(GONE);
    }

    @Override
    public void moveMapTo(GeoPoint p, boolean b) {
        // Converts the GeoPoint to a GeoPoint2 and goes through moveCamera, so the stored camera
        // and the map listener are updated too.
        moveCamera(new GeoPoint2(p.latitude(), p.longitude()), b);
    }

    @Override
    public void setEditable(boolean v) {
        nameEdit.setEnabled(v);
        entranceEdit.setEnabled(v);
        apartmentEdit.setEnabled(v);
        commentEdit.setEnabled(v);
    }

    @Override
    public void setMapVisible(boolean b) {
        mapLayer.setVisibility(b ? VISIBLE : GONE);
    }

    @Override
    public void showMapSelection(BaseMapView.MapListener m, AddressSelectionListener l) {
        // The favourite's map: moving it picks the address being edited.
        if (mapLayer.getChildCount() == 0) {
            map = new FavoriteAddressMapProvider().createMap(getContext(), m);
            if (map != null) {
                map.setFavoriteEditListener(l);
                mapLayer.addView(map);
            }
        }
        // The layer is shown even when no map could be created.
        setMapVisible(true);
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    @Override
    public void fillAddressFields(String name, String street, String entrance, String apartment, String comment,
                                  String city, boolean showApartment, boolean showEntrance, boolean showComment) {
        // For example, street "A" with city "B" shows "A, B", and street "A" with no city shows
        // "A"; with no street the field is cleared whatever the city.
        addressView.setText(street == null ? null : city == null ? street : street + ", " + city);
        // The name field is always shown; the other three follow their flags, and each gets its
        // text even when hidden.
        setField(nameEdit, name, true);
        setField(entranceEdit, entrance, showEntrance);
        setField(apartmentEdit, apartment, showApartment);
        setField(commentEdit, comment, showComment);
    }

    @Override
    public void showSuggestions(List<? extends SuggestedAddress> list) {
        suggestions.removeAllViews();
        for (SuggestedAddress address : list) {
            // Each row reads "name: title" when the suggestion has a name, and just the title
            // otherwise.
            addSuggestion(address.getName() != null ? address.getName() + ": " + address.getTitle() : address.getTitle());
        }
    }

    @Override
    public void showActionButton() {
        actionButton.setVisibility(VISIBLE);
    }

    @Override
    public void showMapView() {
        // The map's pick is where its camera came to rest: the presenter takes it as the current address.
        showMapSelection(null, address -> {
            selectionListener.onAddressSelected(address);
            mapListener.onCameraIdle();
        });
    }

    @Override
    public void clearMap() {
        pin.setVisibility(GONE);
    }

    @Override
    public void showKeyboard() {
        inputMethods().showSoftInput(addressInput, 0);
    }

    @Override
    public void setBackClickHandler(Callback0<Unit> h) {
        topBar.setClickListener(v -> h.invoke());
    }

    @Override
    public void setRecentItemListener(Callback1<? super Integer, Unit> l) {
        recentItemListener = l;
    }

    @Override
    public void setShowMapClickHandler(Callback0<Unit> h) {
        showMapButton.setOnClickListener(v -> h.invoke());
    }

    @Override
    public void hideMapButton() {
        showMapButton.setVisibility(GONE);
    }

    @Override
    public TopBarView getTopBar() {
        return topBar;
    }

    @Override
    public StatusSubject<String> getAddressChangeObservable() {
        return addressChanges;
    }

    @Override
    public void setTouchListener(Callback1<? super MotionEvent, Unit> e) {
        // Returning false lets the search fields handle the touch as usual after the presenter has
        // seen it.
        searchFields.setOnTouchListener((v, event) -> {
            e.invoke(event);
            return false;
        });
    }

    @Override
    public void setActionButtonVisible(boolean b) {
        actionButton.setVisibility(b ? VISIBLE : GONE);
    }

    @Override
    public void showConfirmDialog(String title, String text, Callback0<Unit> owner) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With a null callback, OK only closes the dialog; showErrorMessage relies on
                    // that.
                    if (owner != null) {
                        owner.invoke();
                    }
                })
                .show();
    }

    @Override
    public void setFieldChangeListeners(Callback1<? super String, Unit> c, Callback1<? super String, Unit> d,
                                        Callback1<? super String, Unit> c1, Callback1<? super String, Unit> l) {
        onText(nameEdit, c);
        onText(entranceEdit, d);
        onText(apartmentEdit, c1);
        onText(commentEdit, l);
    }

    @Override
    public void clearMapSelection() {
        // Only the stored position is dropped, which stops geocodeMapCenter until moveCamera is
        // called again; the map itself does not move.
        camera = null;
    }

    @Override
    public void setDragInAction(boolean v) {
        // Suggestion rows are disabled while a drag is in progress and enabled again when it ends.
        suggestions.setEnabled(!v);
    }

    @Override
    public void showErrorMessage(String key, String message) {
        showConfirmDialog(key, message, null);
    }

    @Override
    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    @Override
    public void showSearchFields() {
        setSearchViewsVisible(true);
    }

    @Override
    public void bindAddressList(BackCallback c) {
        topBar.setClickListener(v -> c.call());
    }

    @Override
    public void setCloseClickHandler(Callback0<Unit> h) {
        findViewById(R.id.favorite_search_close).setOnClickListener(v -> h.invoke());
    }

    @Override
    public void setLoadingState(boolean state) {
        progress.setVisibility(state ? VISIBLE : GONE);
    }

    @Override
    public void setActionButtonClickHandler(Callback0<Unit> h) {
        actionButton.setOnClickListener(v -> h.invoke());
    }

    @Override
    public void hideSearchFields() {
        setSearchViewsVisible(false);
    }

    @Override
    public void resetSearchState() {
        suggestions.removeAllViews();
    }

    @Override
    public void resetInputs() {
        nameEdit.clearFocus();
        entranceEdit.clearFocus();
        apartmentEdit.clearFocus();
        commentEdit.clearFocus();
    }

    @Override
    public void setEditFormVisible(boolean visible) {
        form.setVisibility(visible ? VISIBLE : GONE);
        // The form and the favourites list replace each other on screen.
        findViewById(R.id.favorite_list_scroll).setVisibility(visible ? GONE : VISIBLE);
        // The empty-list message is hidden only when the form opens; on return to the list it
        // stays as showFavorites or showEmptyFavorites left it.
        if (visible) {
            emptyView.setVisibility(GONE);
        }
    }

    @Override
    public void setListLoading(boolean loading) {
        progress.setVisibility(loading ? VISIBLE : GONE);
    }

    @Override
    public void hideAddressCard(Callback0<Unit> then) {
        mapLayer.setVisibility(GONE);
        pin.setVisibility(GONE);
        // then is optional and runs at once, after the map and pin are hidden.
        if (then != null) {
            then.invoke();
        }
    }

    @Override
    public void showCenterPin() {
        pin.setVisibility(VISIBLE);
    }

    @Override
    public void showFormPanel() {
        form.setVisibility(VISIBLE);
    }

    @Override
    public void hideFormPanel() {
        form.setVisibility(GONE);
    }

    @Override
    public void setSearchQuery(String title, String city) {
        addressInput.setText(title);
        // The cursor goes to the end of the new text; setText has already emitted on
        // addressChanges. The city argument is not used here.
        if (title != null) {
            addressInput.setSelection(title.length());
        }
    }

    /**
     * Looks up the address at the map's center off the main thread and hands the nearest one over.
     */
    @Override
    public void geocodeMapCenter(Callback1<? super HistoryAddress, Unit> found) {
        // The map has geocoded its center already.
        if (map != null && SavedAddressesProvider.getInstance().getEditedAddress() != null) {
            HistoryAddress address = new HistoryAddress(SavedAddressesProvider.getInstance().getEditedAddress());
            addressView.setText(address.getTitle());
            found.invoke(address);
            return;
        }
        // Without a camera position, or while geocoding is switched off, nothing is looked up and
        // found is never called.
        if (camera == null || !canGeocode) {
            return;
        }
        // The lookup runs on the io scheduler, and results are handled on the main thread, where
        // the view may be updated.
        geocodeRequest = ServiceState.getInstance().loadOrdersAsync(new OrderQuery(camera.getLatitude(), camera.getLongitude()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Only the first result is used. An empty result leaves the address and found
                    // untouched, and errors are swallowed without calling found.
                    if (!list.isEmpty()) {
                        HistoryAddress address = new HistoryAddress(list.get(0));
                        addressView.setText(address.getTitle());
                        found.invoke(address);
                    }
                }, error -> { });
    }

    @Override
    public void liftPin() {
        // Raises the pin by half its height in pixels; for a height of 40 it moves up 20. Repeated
        // calls add up until setPinInitial resets it.
        pin.setTranslationY(pin.getTranslationY() - pin.getHeight() / 2f);
    }

    @Override
    public void prepareSearch() {
        suggestions.removeAllViews();
    }

    @Override
    public void moveCamera(GeoPoint2 point, boolean animate) {
        // The position is stored even when no map exists, so a later geocodeMapCenter can still
        // use it.
        camera = point;
        if (map != null) {
            map.moveCamera(point, animate);
        }
        if (mapListener != null) {
            // The map listener is told about every move, animated or not.
            mapListener.onMapPositionChanged(point);
        }
    }

    @Override
    public void focusNameField() {
        nameEdit.requestFocus();
    }

    @Override
    public void setAddressDialogVisible(boolean visible) {
        pin.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void refreshAddress() {
        addressView.invalidate();
    }

    @Override
    public void resetDrag() {
        // Puts the search panel back at its resting place after a drag.
        searchFields.setTranslationY(0f);
    }

    @Override
    public void release() {
        if (geocodeRequest != null) {
            // Stops a pending lookup so its result is not delivered after release.
            geocodeRequest.dispose();
        }
        // Completing the subject ends every subscription to address changes.
        addressChanges.onComplete();
    }

    @Override
    public void showFavorites(List<? extends HistoryAddress> favorites) {
        emptyView.setVisibility(GONE);
        favoritesList.removeAllViews();
        for (int i = 0; i < favorites.size(); i++) {
            // Each row captures its own index, so an edit or remove tap reports that favourite's
            // position in the list.
            int position = i;
            HistoryAddress address = favorites.get(i);
            LinearLayout row = new LinearLayout(getContext());
            TextView text = new TextView(getContext());
            // The label reads "name: title".
            text.setText(address.getName() + ": " + address.getTitle());
            text.setOnClickListener(v -> editListener.invoke(position));
            ImageView remove = new ImageView(getContext());
            remove.setImageResource(R.drawable.ic_remove_addr);
            remove.setOnClickListener(v -> removeListener.invoke(position));
            // Zero width with weight 1 lets the text take the space left over, which keeps the
            // remove icon at the row's end.
            row.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            row.addView(remove);
            favoritesList.addView(row);
        }
    }

    @Override
    public void showEmptyFavorites() {
        // The rows are removed as well, so the empty message never appears next to old entries.
        favoritesList.removeAllViews();
        emptyView.setVisibility(VISIBLE);
    }

    @Override
    public void setMapListeners(MapController.Listener mapListener, AddressSelectionListener selectionListener) {
        this.mapListener = mapListener;
        this.selectionListener = selectionListener;
    }

    @Override
    public void bindAddressForm(String title, String subtitle, String name, String entrance, String apartment,
                                String comment, boolean entranceEnabled, boolean apartmentEnabled, boolean commentEnabled) {
        // Reorders the arguments for fillAddressFields: title is the street, subtitle the city,
        // and each enabled flag becomes the matching field's visibility.
        fillAddressFields(name, title, entrance, apartment, comment, subtitle, apartmentEnabled, entranceEnabled, commentEnabled);
    }

    private void addSuggestion(String text) {
        // The row's index is the child count before it is added, so the first row reports 0. This
        // holds because callers clear the list first.
        int position = suggestions.getChildCount();
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setOnClickListener(v -> recentItemListener.invoke(position));
        suggestions.addView(row);
    }

    private void setField(EditText field, String text, boolean shown) {
        // The text is set even when the field is hidden, so its content is kept for when it is
        // shown.
        field.setText(text);
        field.setVisibility(shown ? VISIBLE : GONE);
    }

    private static void onText(EditText field, Callback1<? super String, Unit> listener) {
        // A null listener leaves the field without a watcher.
        if (listener == null) {
            return;
        }
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.invoke(s.toString());
            }
        });
    }

    private InputMethodManager inputMethods() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
