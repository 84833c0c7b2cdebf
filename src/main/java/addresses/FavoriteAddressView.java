/*
 * Contract for the view side of the favorite-address screen, driven entirely by the presenter.
 * Setters install callbacks for clicks, map touches, pin movement, field edits and list picks, so
 * user input leaves the view through those callbacks, through the address-change stream and
 * through the views it exposes. Commands go the other way: they show or hide panels, progress,
 * keyboard, map and dialogs, and fill lists of history addresses or suggestions. Form contents
 * arrive as plain strings, with boolean flags that choose which optional fields appear.
 */
package addresses;

import android.view.MotionEvent;
import android.view.View;

import callbacks.Callback0;
import callbacks.Callback1;

import mvp.BackCallback;

import il.GeoPoint;
import il.SuggestedAddress;

import address.history.HistoryAddress;

import mapmodel.GeoPoint2;

import java.util.List;

import kotlin.Unit;

import reactive.StatusSubject;

import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapController;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

public interface FavoriteAddressView {

  void setOpenSearchClickHandler(Callback0<Unit> c);

  void dispatchMapTouch(MotionEvent e);

  View getSearchFields();

  String getAddressText();

  View getBackgroundView();

  View getAddressInputView();

  View getNameEditView();

  void setHideSearchClickHandler(Callback0<Unit> c);

  void setTopBarTitle(String t);

  void clearAddressInput();

  void setSearchViewsVisible(boolean v);

  void setScrollEventHandler(Callback0<Unit> c);

  void setCanGeocodeFromMapPosition(boolean v);

  void setSaveEnabled(boolean v);

  void showRecentItems(List<? extends HistoryAddress> l);

  void hideKeyboard();

  void setAddressChangeListener(FavoriteAddressEditTextView.AddressChangeListener l);

  /**
   * Two separate integer callbacks taken as a pair; they are positional, so swapping the arguments
   * swaps which handler gets which event.
   */
  void setPinPositionListeners(Callback1<? super Integer, Unit> d, Callback1<? super Integer, Unit> l);

  void setMapTouchListener(MapViewTouchableLayer.MapTouchListener l);

  void setPinInitial(int p);

  void showProgress();

  void hideActionButton();

  void moveMapTo(GeoPoint p, boolean b);

  void setEditable(boolean v);

  void setMapVisible(boolean b);

  void showMapSelection(BaseMapView.MapListener m, AddressSelectionListener l);

  void hideProgress();

  /**
   * The three flags come in the order apartment, entrance, comment, which differs from
   * bindAddressForm's entrance, apartment, comment, so check the order when switching between the
   * two.
   */
  void fillAddressFields(String name, String street, String entrance,
      String apartment, String comment, String city,
      boolean showApartment, boolean showEntrance, boolean showComment);

  void showSuggestions(List<? extends SuggestedAddress> suggestions);

  void showActionButton();

  void showMapView();

  void clearMap();

  void showKeyboard();

  void setBackClickHandler(Callback0<Unit> h);

  void setRecentItemListener(Callback1<? super Integer, Unit> l);

  void setShowMapClickHandler(Callback0<Unit> h);

  void hideMapButton();

  TopBarView getTopBar();

  /**
   * Address text is exposed as a subscribable stream as well as through the listener set by
   * setAddressChangeListener.
   */
  StatusSubject<String> getAddressChangeObservable();

  void setTouchListener(Callback1<? super MotionEvent, Unit> e);

  void setActionButtonVisible(boolean b);

  void showConfirmDialog(String title, String text, Callback0<Unit> owner);

  /**
   * Four text callbacks passed by position only, so the argument order must match the fields the
   * implementation wires them to.
   */
  void setFieldChangeListeners(Callback1<? super String, Unit> c, Callback1<? super String, Unit> d,
      Callback1<? super String, Unit> c1, Callback1<? super String, Unit> l);

  void clearMapSelection();

  void setDragInAction(boolean v);

  void showErrorMessage(String key, String message);

  void setActionButtonText(String text);

  void showSearchFields();

  void bindAddressList(BackCallback c);

  void setCloseClickHandler(Callback0<Unit> h);

  void setLoadingState(boolean state);

  void setActionButtonClickHandler(Callback0<Unit> h);

  void hideSearchFields();

  void resetSearchState();

  void resetInputs();

  void setEditFormVisible(boolean visible);

  void setListLoading(boolean loading);

  /**
   * Follow-up work is passed in as a callback rather than run by the caller after this returns.
   */
  void hideAddressCard(Callback0<Unit> then);

  void showCenterPin();

  void showFormPanel();

  void hideFormPanel();

  void setSearchQuery(String title, String city);

  /**
   * The result is delivered through the callback as a HistoryAddress, not returned.
   */
  void geocodeMapCenter(Callback1<? super HistoryAddress, Unit> found);

  void liftPin();

  void prepareSearch();

  void moveCamera(GeoPoint2 point, boolean animate);

  void focusNameField();

  void setAddressDialogVisible(boolean visible);

  void refreshAddress();

  void resetDrag();

  void release();

  void showFavorites(List<? extends HistoryAddress> favorites);

  void showEmptyFavorites();

  /**
   * Takes the same AddressSelectionListener type as showMapSelection, paired with a
   * controller-level map listener instead of a BaseMapView one.
   */
  void setMapListeners(MapController.Listener mapListener, AddressSelectionListener selectionListener);

  /**
   * The address's title and subtitle, then the form's name, entrance, apartment and comment; the
   * three flags tell which of entrance, apartment and comment are asked for.
   */
  void bindAddressForm(String title, String subtitle, String name, String entrance, String apartment,
      String comment, boolean entranceEnabled, boolean apartmentEnabled, boolean commentEnabled);
}
