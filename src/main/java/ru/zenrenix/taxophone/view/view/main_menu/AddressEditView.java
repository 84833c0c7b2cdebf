/*
 * An address input row made of an EditText with a title label, a subtitle, a type icon, a progress
 * bar and a clear button. onContentReady sets it up in a fixed order: labels and text from
 * selectedAddress or address first, then a delayed focus request, the icon, and last the text
 * listeners, so the initial setTitle calls happen before the watcher is attached. Typed text goes
 * through the watcher into contentChangeSubject. Erasing the text or pressing the clear button
 * passes an empty SavedAddress to clearSubject and drops both address fields, and the IME Done
 * action passes a SavedAddress to submitSubject. Programmatic text changes set a view tag so the
 * watcher can tell them apart from typing.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.Analytics;

import n9.c_2;

import p9.b_2;

import app.service.ServiceState;
import app.util.DisplayUtils;
import search.AddressSource;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;

import yf.SavedAddress;

public class AddressEditView extends AddressPresentationView {
    private EditText addressEdit;
    private ProgressBar progressBar;
    private ImageView clearIcon;

    /**
     * Both focus fields are non-null only while a delayed focus request is pending; getFocus posts
     * one only when both are null, and cancelPendingFocus removes it and nulls them.
     */
    private Handler focusHandler;
    private Runnable focusRunnable;

    private c_2<String> contentChangeSubject;
    private b_2<SavedAddress> clearSubject;
    private b_2<SavedAddress> submitSubject;

    public AddressEditView(Context context) {
        super(context);

        initViews();
    }

    private void setupClearButton() {
        clearIcon.setOnClickListener(this::onClearClicked);
    }

    private void setupTextListeners() {
        addressEdit.addTextChangedListener(getAddressTitleWatcher());
        addressEdit.setOnEditorActionListener(getOnEditorActionListener());
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);

        findViews();
        setupFilters();
        setupDeleteIcon();
        setupClearButton();
        initSubjects();
    }

    private void initSubjects() {
        contentChangeSubject = c_2.z0();
        submitSubject = b_2.j0();
        clearSubject = b_2.j0();
    }

    private void findViews() {
        addressEdit = findViewById(R.id.address_name);
        titleView = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);
        iconView = findViewById(R.id.address_icon);
        progressBar = findViewById(R.id.progress_icon);
        clearIcon = findViewById(R.id.icon_delete_address);
        container = findViewById(R.id.root_view);
    }

    /**
     * setTitle sets a non-null tag only for the length of its setText call, and TextWatcher
     * callbacks run synchronously inside setText, so a null tag here means the change came from
     * the keyboard.
     */
    private boolean isUserEditing() {
        return getTag() == null;
    }

    /**
     * Returns true only when the view is shown and its global visible rect overlaps the screen.
     * For example, a rect of (0, 2000, 1080, 2100) on a 1080x1920 screen does not intersect, so
     * the result is false.
     */
    private static boolean isViewVisibleOnScreen(View view) {
        if (view == null) {
            return false;
        }

        if (!view.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        final Rect screen = new Rect(0, 0, DisplayUtils.getScreenWidth(),
                DisplayUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    /**
     * Resets in the same way as erasing the text by hand. setTitle(null) runs under the non-user
     * tag, so the watcher does not send a second clear event.
     */
    private void onClearClicked(View v) {
        clearSubject.c(SavedAddress.empty());

        address = null;
        selectedAddress = null;
        setTitle(null);
        setSubtitle(null);
        updateLabelState();

        Analytics.getInstance().logEvent("on_address_remove_by_x", new Bundle());
    }

    private void requestFocusIfVisible() {
        // focusable is set to false after a successful focus, so a later getFocus posts nothing.
        // If the view is off screen, focusable stays true.
        if (isViewVisibleOnScreen(this) && focusable) {

            if (addressEdit != null) {
                addressEdit.requestFocus();
                // Puts the cursor after the existing text so typing continues, for example, a
                // prefilled "Main St, ".
                addressEdit.setSelection(addressEdit.getText().length());
                toggleSoftKeyboard();
                focusable = false;
            }
        }
    }

    /**
     * Picks the first available source in this order: the stored address, then the trimmed typed
     * text, then getAddressTitle, and otherwise an empty title. Every path returns false, so the
     * IME still runs its own handling of the action.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (address != null) {
                submitSubject.c(new SavedAddress(address));
            } else if (!TextUtils.isEmpty(addressEdit.getText())) {
                submitSubject.c(new SavedAddress(addressEdit.getText().toString().trim()));
            } else if (getAddressTitle() != null && !getAddressTitle().isEmpty()) {
                submitSubject.c(new SavedAddress(getAddressTitle().trim()));
            } else {
                submitSubject.c(new SavedAddress(""));
                return false;
            }
        }
        return false;
    }

    private void updateFromAddress() {

        /**hint updates**/
        if (addressType == AddressType.DEPARTURE) {
            if (isCrewTypeSelectable()) {
                addressEdit.setHint(R.string.delivery_addr_label);
            } else {
                addressEdit.setHint(R.string.departure_address_lable);
            }
        } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
            addressEdit.setHint(R.string.arrival_address_lable);
        }

        if (selectedAddress != null) {
            if (selectedAddress.isStreet()) {
                // A street without a house number gets a trailing ", " so the user can type the
                // house next, for example "Main St" becomes "Main St, ". A street that has a
                // house, or already contains ", ", leaves the field text unchanged.
                if (TextUtils.isEmpty(selectedAddress.getHouse()) && !selectedAddress.getTitle().contains(", ")) {
                    setTitle(selectedAddress.getTitle() + ", ");
                }
            } else {
                setTitle(selectedAddress.getTitle());
            }

            setClearButtonVisible(!TextUtils.isEmpty(selectedAddress.getTitle()));
            subtitleView.setText(selectedAddress.getSubtitle());
            // INVISIBLE rather than GONE keeps the subtitle's space, so the row height does not
            // jump when a subtitle appears.
            subtitleView.setVisibility(TextUtils.isEmpty(selectedAddress.getSubtitle()) ? View.INVISIBLE : View.VISIBLE);
        } else if (address != null) {
            setTitle(address.getTitle());
            setClearButtonVisible(!TextUtils.isEmpty(address.getTitle()));
            subtitleView.setText(address.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(address.getSubtitle()) ? View.INVISIBLE : View.VISIBLE);
        } else {
            setTitle(null);
            setClearButtonVisible(false);
            subtitleView.setText(null);
        }
    }

    private void setupDeleteIcon() {
        clearIcon.setImageDrawable(BitmapUtils.createIcon(R.drawable.ic_delete_addr,
                R.color.auth_view_toolbar_action_color, R.color.attrs_divider_color));
    }

    private void clearStopTypeLabel() {
        titleView.setText(null);
    }

    private void setupFilters() {
        // Keeps any filters already on the EditText, such as ones from the layout, and appends
        // CommentInputFilter instead of replacing them.
        final ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(addressEdit.getFilters()));
        inputFilters.add(new CommentInputFilter());

        final InputFilter[] array = new InputFilter[inputFilters.size()];
        inputFilters.toArray(array);
        addressEdit.setFilters(array);
    }

    /**
     * With neither address set, the title label is blanked. Otherwise it shows the label for the
     * current addressType.
     */
    private void updateLabelState() {
        if (address == null && selectedAddress == null) {
            clearStopTypeLabel();
        } else {
            updateLabelText();
        }
    }

    private void updateLabelText() {
        if (addressType == AddressType.DEPARTURE) {
            if (isCrewTypeSelectable()) {
                titleView.setText(R.string.delivery_addr_label);
            } else {
                titleView.setText(R.string.departure_address_label);
            }
        } else if (addressType == AddressType.ARRIVAL) {
            titleView.setText(R.string.arrival_address_label);
        } else if (addressType == AddressType.STOP) {
            titleView.setText(getStopTypeString());
        } else {
            titleView.setText(null);
        }
    }

    private void cancelPendingFocus() {
        if (focusHandler == null || focusRunnable == null) {
            return;
        }
        focusHandler.removeCallbacks(focusRunnable);
        focusHandler = null;
        focusRunnable = null;
    }

    private TextWatcher getAddressTitleWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before every change, including programmatic setTitle calls, because it sits
                // outside the isUserEditing check.
                ServiceState.getInstance().release();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (isUserEditing()) {
                    // For DOUBLE_GIS results, the text is split on "(" plus the city and rejoined
                    // with a space. For example, "Main St (Springfield)" with city "Springfield"
                    // splits into "Main St " and ")", which become "Main St  )". The city goes
                    // into the regex as is.
                    if (selectedAddress != null && selectedAddress.getProviderType().equals(AddressSource.ProviderType.DOUBLE_GIS)
                            && text.contains("(" + selectedAddress.getCity())) {
                        contentChangeSubject.c(TextUtils.join(" ", text.split("\\(" + selectedAddress.getCity())));
                    } else {
                        contentChangeSubject.c(text);
                    }

                    if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(View.INVISIBLE);
                    }

                    setClearButtonVisible(!TextUtils.isEmpty(text));
                    ServiceState.getInstance().setSessionToken(text);

                    // An empty field acts like the clear button: an empty SavedAddress goes to
                    // clearSubject and both address fields are dropped.
                    if (TextUtils.isEmpty(text)) {
                        clearSubject.c(SavedAddress.empty());
                        address = null;
                        selectedAddress = null;
                        clearStopTypeLabel();
                    } else {
                        updateLabelText();
                    }
                } else {
                    // For programmatic changes, text is forwarded only when the selected address
                    // is valid and a street, for example after the ", " suffix is appended for
                    // house entry.
                    final boolean hasValidGisAddress = selectedAddress != null
                            && selectedAddress.isValid()
                            && selectedAddress.isStreet();

                    if (hasValidGisAddress) {
                        if (selectedAddress.getProviderType().equals(AddressSource.ProviderType.DOUBLE_GIS)) {
                            contentChangeSubject.c(addressEdit.getText().toString());
                        } else contentChangeSubject.c(text);
                    }
                }
            }
        };
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return this::onEditorAction;
    }

    private void setTitle(String text) {
        // The tag brackets setText so that isUserEditing returns false for the watcher calls that
        // setText triggers. It is reset to null immediately afterwards.
        setTag("TAG_NON_USER_EDITING");
        addressEdit.setText(text);
        setTag(null);
    }

    protected void updateIcon() {
        // STOP keeps zero padding. A type that no case handles leaves icon null, so the current
        // drawable stays.
        if (addressType != AddressType.NONE) {

            Drawable icon = null;
            int padding = 0;

            switch (addressType) {
                case DEPARTURE:
                    icon = BitmapUtils.getDrawable(R.drawable.ic_departure);
                    padding = (int) getResources().getDimension(R.dimen.micro_margin);
                    break;

                case ARRIVAL:
                    icon = BitmapUtils.getDrawable(R.drawable.ic_arrival);
                    padding = (int) getResources().getDimension(R.dimen.micro_margin);
                    break;

                case STOP:
                    icon = BitmapUtils.getDrawable(R.drawable.ic_stop);
                    break;

            }

            if (icon != null) {
                iconView.setImageDrawable(icon);
                iconView.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Публичные методы
     */
    public void setClearButtonVisible(boolean visible) {
        clearIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public b_2<SavedAddress> getAddressClearObservable() {
        return clearSubject;
    }

    public b_2<SavedAddress> getAddressSubmitObservable() {
        return submitSubject;
    }

    @Override
    public String getAddressTitle() {
        // Trimmed, so "  Main St " is reported as "Main St".
        return addressEdit.getText().toString().trim();
    }

    public c_2<String> getContentChangeObservable() {
        return contentChangeSubject;
    }

    public void getFocus() {
        // Posts one focus attempt 500 ms later. When the runnable runs, the fields are not nulled;
        // only cancelPendingFocus clears them.
        if (focusHandler == null && focusRunnable == null && focusable) {
            focusHandler = new Handler();
            focusRunnable = this::requestFocusIfVisible;
            focusHandler.postDelayed(focusRunnable, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a pending focus request so it does not run against a view that has left the
        // window.
        cancelPendingFocus();
        super.onDetachedFromWindow();
    }

    @Override
    public void onContentReady() {
        // Order matters: label and text are set before setupTextListeners attaches the watcher, so
        // the initial setTitle is not reported as a content change.
        updateLabelState();
        updateFromAddress();
        getFocus();
        updateIcon();
        setupTextListeners();
    }

    public void setLoading(boolean isLoading) {
        // The icon and progress bar swap places in the same slot; INVISIBLE keeps the slot's size.
        if (isLoading) {
            iconView.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void applyInteractable() {
        if (interactable) {
            container.setBackgroundResource(R.drawable.edited_address_background);
        } else {
            container.setBackgroundResource(R.drawable.edited_address_background_disabled);
        }
    }

    @Override
    public void resetView() {
        addressEdit.setSelection(addressEdit.getText().length());
    }
}
