/*
 * Renders one address row of the order form: a departure, an arrival, an intermediate stop, or a
 * suggestion in a list. It reads the current order from the OrderManager singleton and the current
 * crew type, then sets the text, icons, margins and constraints of an inflated layout. Callers
 * configure the row with setDisplayingType, setArrivalIndex, setSuggestedDisplayingAddress and
 * setDisplayType, then onContentReady runs a fixed sequence of update methods, and only once the
 * view has been laid out. Several of those steps touch the same child views, so a later step can
 * override an earlier one. The LIST versus USUAL constraints and the icon start margin are applied
 * only in onAttachedToWindow, so displayType must be set before attachment to take effect.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import preferences.AppPreferences;

import suggestions.AddressDisplayType;
import il.SuggestedAddress;
import yf.SavedAddress;

import app.address3.AddressBeforeCreating;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * Compound row view that inflates its layout into itself on construction; all visual state is
 * recomputed from OrderManager data each time onContentReady runs, rather than kept in fields.
 */
public class AddressView extends BaseOverScrollView {

    /**
     * Child views looked up once in initViews; both constructors call it, so these are set before
     * any update method can run.
     */
    private ImageView iconView;
    private ProgressBar progressBar;
    private ImageView deleteIconView;

    private TextView addAddressView;
    private View addressClickableArea;
    private View entranceClickableArea;
    private TextView titleView;
    /**
     * Single-line slot used for placeholders and for addresses without a subtitle; each title
     * branch shows either this view or the title/subtitle pair.
     */
    private TextView titleHolderView;
    private TextView subtitleView;
    private TextView entranceNumberView;
    private View departureDivider;
    private View entranceSeparator;
    private TextView entranceLabelView;
    private TextView stopsLabelView;
    private ConstraintLayout rootLayout;

    /**
     * Only read for the SUGGESTED row type, both for the titles and for choosing the icon.
     */
    private SuggestedAddress suggestedAddress;
    /**
     * Role of this row; while it is null, every switch-based update method leaves the views
     * untouched.
     */
    private AddressDisplayType displayingType;
    /**
     * Position in the draft's address list read by ARRIVAL and STOP rows; index 0 also hides the
     * delete icon in updateDeleteIcon.
     */
    private int arrivalIndex = 0;
    /**
     * Chooses between the two constraint and margin layouts applied on attach; defaults to USUAL.
     */
    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Sizes mapped to dimension resources in setImageSize; NORMAL is served by that switch's
     * default branch.
     */
    @Keep
    private enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }

    /**
     * LIST stretches title and subtitle to the end of the root group with a small margin and uses
     * a small icon start margin; USUAL ends them at the icons barrier.
     */
    @Keep
    public enum DisplayType {
        LIST,
        USUAL
    }

    /**
     * Inflation happens here rather than lazily, so setters and listeners can be called straight
     * after construction.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * For ARRIVAL and STOP rows in a countable order, the order of the three calls matters:
     * updateDeleteIconMargin reads the add button's visibility, which updateStopCounter has just
     * set.
     */
    private void updateAddButton() {
        if (displayingType != null) {
            switch (displayingType) {
                case ARRIVAL:
                case STOP:
                    // When the order is not countable, the add button is hidden and its text
                    // cleared, so no stop count lingers from an earlier update.
                    if (!OrderManager.getInstance().isOrderCountable()) {
                        addAddressView.setText(null);
                        addAddressView.setVisibility(GONE);
                    } else {
                        updateStopCounter();
                        updateDeleteIcon();
                        updateDeleteIconMargin();
                    }
                    break;
                case SUGGESTED:
                case DEPARTURE:
                    addAddressView.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * Chooses what goes in the three text slots. Favorite addresses prefer their name and use the
     * full address line as the subtitle. Other addresses are wrapped in SuggestedAddress to get a
     * title/subtitle split. With no subtitle, the text moves into the single-line holder and the
     * pair is hidden.
     */
    private void updateTitles() {
        AddressBeforeCreating addressBeforeCreating;
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    addressBeforeCreating = OrderManager.getInstance().getDeparture();
                    // An address with an empty title is treated the same as no address and falls
                    // through to the placeholder branch.
                    if (addressBeforeCreating != null && !TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                        if (addressBeforeCreating.isFavorite()) {
                            // For example, a favorite named "Home" with title "Main st 1" shows
                            // "Home"; with an empty name it shows "Main st 1".
                            String mainAddressLine = !TextUtils.isEmpty(addressBeforeCreating.getName())
                                    ? addressBeforeCreating.getName() : addressBeforeCreating.getTitle();

                            String subtitle = addressBeforeCreating.getFullAddressLine();
                            // A favorite without a full address line has nothing for a second
                            // line, so its main line goes into the holder alone.
                            if (TextUtils.isEmpty(subtitle)) {
                                titleView.setText(null);
                                subtitleView.setText(null);

                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);

                                titleHolderView.setText(mainAddressLine);
                                titleHolderView.setVisibility(VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(INVISIBLE);

                                titleView.setText(mainAddressLine);
                                titleView.setVisibility(VISIBLE);

                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(VISIBLE);
                            }
                        } else {
                            // Wrapping reuses SuggestedAddress's title and subtitle logic; a
                            // coordinate-only address gets the localized coordinate-only string as
                            // its title.
                            SuggestedAddress suggestedAddress = new SuggestedAddress(addressBeforeCreating);
                            if (suggestedAddress.hasOnlyCoordinates()) {
                                suggestedAddress.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }
                            if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                titleHolderView.setVisibility(GONE);
                                titleHolderView.setText(null);
                                titleView.setText(suggestedAddress.getTitle());
                                subtitleView.setText(suggestedAddress.getSubtitle());
                                titleView.setVisibility(VISIBLE);
                                subtitleView.setVisibility(VISIBLE);
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);
                                titleHolderView.setVisibility(VISIBLE);
                                titleHolderView.setText(suggestedAddress.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                // The layout request is queued on the holder's message queue, so
                                // it runs after this update pass instead of during it.
                                titleHolderView.post(this::requestTitleLayoutOnDeparture);
                            }
                        }
                    } else {
                        // With no departure yet, the holder shows a crew-dependent label in the
                        // secondary colour, marking it as a prompt rather than real data.
                        titleHolderView.setText(getDepartureString());
                        titleHolderView.setVisibility(VISIBLE);
                        titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolderView.post(this::requestTitleLayoutOnDepartureEmpty);
                        titleView.setText(null);
                        subtitleView.setText(null);

                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                    }
                    break;
                case ARRIVAL:
                case STOP:
                    // Reads the draft's address at arrivalIndex; a null result, as well as an
                    // empty title, leads to the arrival placeholder below.
                    addressBeforeCreating = OrderManager.getInstance().getDraft().getAddressAt(arrivalIndex);
                    if (addressBeforeCreating != null && !TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                        if (addressBeforeCreating.isFavorite()) {
                            String mainAddressLine = !TextUtils.isEmpty(addressBeforeCreating.getName())
                                    ? addressBeforeCreating.getName() : addressBeforeCreating.getTitle();

                            String subtitle = addressBeforeCreating.getFullAddressLine();
                            if (TextUtils.isEmpty(subtitle)) {
                                titleView.setText(null);
                                subtitleView.setText(null);

                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);

                                titleHolderView.setText(mainAddressLine);
                                titleHolderView.setVisibility(VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(INVISIBLE);

                                titleView.setText(mainAddressLine);
                                titleView.setVisibility(VISIBLE);

                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(VISIBLE);
                            }

                        } else {
                            SuggestedAddress suggestedAddress = new SuggestedAddress(addressBeforeCreating);
                            if (suggestedAddress.hasOnlyCoordinates()) {
                                suggestedAddress.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }

                            // In this branch, the subtitle text and visibility are set after the
                            // if/else, so the subtitle view is shown in both cases.
                            if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                titleHolderView.setVisibility(GONE);
                                titleHolderView.setText(null);
                                titleView.setText(suggestedAddress.getTitle());
                                titleView.setVisibility(VISIBLE);
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleView.setVisibility(INVISIBLE);
                                titleHolderView.setVisibility(VISIBLE);
                                titleHolderView.setText(suggestedAddress.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.post(this::requestTitleLayoutOnArrival);
                            }

                            // When the subtitle is empty, this still makes the subtitle view
                            // visible, with empty text, next to the holder.
                            subtitleView.setText(suggestedAddress.getSubtitle());
                            subtitleView.setVisibility(VISIBLE);
                        }
                    } else {
                        // Placeholder branch: only the holder is made visible, in the secondary
                        // colour, and the title/subtitle pair is hidden.
                        titleHolderView.setText(getContext().getString(R.string.arrival_address_lable));
                        titleHolderView.setVisibility(VISIBLE);
                        titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolderView.post(this::requestTitleLayoutOnArrivalEmpty);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                    }
                    break;
                case SUGGESTED:
                    // Local copy of the field; when it is null, the SUGGESTED case changes nothing
                    // and the previous texts stay on screen.
                    SuggestedAddress suggestedAddress = this.suggestedAddress;
                    if (suggestedAddress != null) {
                        if (suggestedAddress.isFavorite()) {
                            String title = !TextUtils.isEmpty(suggestedAddress.getName()) ? suggestedAddress.getName() : suggestedAddress.getTitle();
                            String subtitle = suggestedAddress.getFullAddressLine();
                            if (TextUtils.isEmpty(subtitle)) {
                                titleView.setText(null);
                                subtitleView.setText(null);

                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);

                                titleHolderView.setText(title);
                                titleHolderView.setVisibility(VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(INVISIBLE);

                                titleView.setText(title);
                                titleView.setVisibility(VISIBLE);

                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(VISIBLE);
                            }
                        } else {
                            if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                titleView.setVisibility(VISIBLE);
                                subtitleView.setVisibility(VISIBLE);
                                titleView.setText(suggestedAddress.getTitle());
                                subtitleView.setText(suggestedAddress.getSubtitle());
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                // Only the non-favorite suggestion with a subtitle sets the
                                // subtitle colour explicitly, to the primary text colour.
                                subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(INVISIBLE);
                            } else {
                                titleView.setVisibility(INVISIBLE);
                                subtitleView.setVisibility(INVISIBLE);
                                titleHolderView.setText(suggestedAddress.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.setVisibility(VISIBLE);
                                titleHolderView.post(this::requestTitleLayoutOnSuggested);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Sets the entrance number width to either a fixed dimension or half the row's width.
     * halveEntranceWidth reads getWidth, which is zero before layout, so this relies on
     * onContentReady running only after the view is laid out.
     */
    private void updateEntranceLayout() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    // A departure row with editing enabled gets the fixed entrance width;
                    // otherwise the field takes half the row.
                    if (isEditingEnabled()) {
                        setEntranceWidth();
                    } else {
                        halveEntranceWidth();
                    }
                    break;

                case STOP:
                    break;
                case ARRIVAL:
                    // In a non-countable order, the arrival also stretches its address views to
                    // the group end, because the add button is hidden there.
                    if (!OrderManager.getInstance().isOrderCountable()) {
                        halveEntranceWidth();
                        applyEntranceConstraints();
                    } else {
                        Order2 order2 = OrderManager.getInstance().getDraft();
                        int count = order2.getAddressCount();
                        // Only the last address in the draft is adjusted: with 3 addresses, index
                        // 2 qualifies, and indexes 0 and 1 keep their earlier width.
                        if (arrivalIndex == count - 1) {
                            AddressBeforeCreating arrivalAddress = order2.getAddressAt(arrivalIndex);
                            if (arrivalAddress != null) {
                                setEntranceWidth();
                            } else {
                                halveEntranceWidth();
                                applyEntranceConstraints();
                            }
                        }
                    }
                    break;

                // Suggestions always use half the row width for the entrance field.
                case SUGGESTED:
                    halveEntranceWidth();
                    break;
            }
        }
    }

    /**
     * Resets the icon to SMALL first. For SUGGESTED rows, updateSuggestedIcon may then switch it
     * to LARGE, so this ordering decides the final size.
     */
    private void updateIconAndSeparators() {
        if (displayingType != null) {
            setImageSize(ImageSize.SMALL);

            switch (displayingType) {
                case DEPARTURE:
                    String entranceHint;
                    // The entrance hint shows only on a departure without an entrance number and
                    // with editing enabled; otherwise the label is cleared.
                    if (hasNoEntrance() && isEditingEnabled()) {
                        entranceHint = getEntranceHint();
                        entranceLabelView.setText(entranceHint);
                    } else {
                        entranceLabelView.setText(null);
                    }

                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                    boolean isCrewNoBuild = false;
                    boolean isCrewDelivery = false;
                    CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
                    if (currentCrewType != null && currentCrewType.isNoBuild()) {
                        isCrewNoBuild = true;
                    }
                    if (currentCrewType != null && currentCrewType.isDelivery()) {
                        isCrewDelivery = true;
                    }
                    // Divider and separator are shown only when crew selection is enabled,
                    // simplified mode is off, and the current crew type is neither no-build nor
                    // delivery.
                    if (OrderManager.getInstance().isCrewSelectEnabled() && !AppPreferences.getInstance().isSimplifiedMode()
                            && !isCrewNoBuild && !isCrewDelivery) {
                        if (isEditingEnabled()) {
                            departureDivider.setVisibility(VISIBLE);
                            entranceSeparator.setVisibility(VISIBLE);
                        } else {
                            entranceSeparator.setVisibility(GONE);

                            // With editing disabled, a small margin is added below the subtitle
                            // and above the title; nothing in this method resets those margins
                            // later.
                            ViewGroup.MarginLayoutParams subTitleMarginParams = (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
                            subTitleMarginParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            subtitleView.setLayoutParams(subTitleMarginParams);
                            ViewGroup.MarginLayoutParams titleMarginParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                            titleMarginParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            titleView.setLayoutParams(titleMarginParams);
                        }

                    } else {
                        // INVISIBLE rather than GONE, so the divider and separator keep their
                        // space and the layout around them does not shift.
                        departureDivider.setVisibility(INVISIBLE);
                        entranceSeparator.setVisibility(INVISIBLE);
                    }
                    break;

                case STOP:
                    entranceLabelView.setText(null);
                    entranceSeparator.setVisibility(GONE);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    break;
                case ARRIVAL:
                    entranceLabelView.setText(null);
                    // Only the stops label text is set here; its visibility comes from
                    // updateStopsLabel, which runs later in onContentReady.
                    stopsLabelView.setText(R.string.address_editable_stops);
                    entranceSeparator.setVisibility(GONE);
                    departureDivider.setVisibility(GONE);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    break;
                case SUGGESTED:
                    entranceLabelView.setText(null);
                    departureDivider.setVisibility(GONE);
                    entranceSeparator.setVisibility(GONE);
                    updateSuggestedIcon();
                    break;
            }
        }
    }

    /**
     * Only a departure row shows the entrance number, taken from the order's departure; every
     * other row type, or a missing departure, clears the text.
     */
    private void updateEntranceNumber() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDeparture();
        if (addressBeforeCreating != null && displayingType == AddressDisplayType.DEPARTURE) {
            String entrance = addressBeforeCreating.getEntranceNumber();
            if(!TextUtils.isEmpty(entrance)) {
                entranceNumberView.setText(entrance);
            } else {
                entranceNumberView.setText(null);
            }
        } else {
            entranceNumberView.setText(null);
        }
    }

    /**
     * Reads the departure whatever the row type. A non-empty entrance number gives the entrance
     * label a normal top margin so it sits below the number; null or empty resets the margin to
     * zero.
     */
    private void updateEntranceMargin() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDeparture();
        if (addressBeforeCreating != null && addressBeforeCreating.getEntranceNumber() != null) {
            if (!addressBeforeCreating.getEntranceNumber().isEmpty()) {
                if (addressBeforeCreating.getEntranceNumber() != null) {
                    if (!addressBeforeCreating.getEntranceNumber().isEmpty()) {
                        ViewGroup.MarginLayoutParams entranceLabelLayoutParams = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
                        entranceLabelLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
                        entranceLabelView.setLayoutParams(entranceLabelLayoutParams);
                        entranceLabelView.requestLayout();
                    }
                }
            } else {
                ViewGroup.MarginLayoutParams entranceLabelLayoutParams = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
                entranceLabelLayoutParams.topMargin = 0;
                entranceLabelView.setLayoutParams(entranceLabelLayoutParams);
                entranceLabelView.requestLayout();
            }
        } else {
            ViewGroup.MarginLayoutParams entranceLabelLayoutParams = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
            entranceLabelLayoutParams.topMargin = 0;
            entranceLabelView.setLayoutParams(entranceLabelLayoutParams);
            entranceLabelView.requestLayout();
        }
    }

    /**
     * DEPARTURE falls through into SUGGESTED: both entrance views are shown first, then hidden
     * again when editing is disabled. A SUGGESTED row only ever hides them, keeping whatever
     * visibility they had before.
     */
    private void updateEntranceVisibility() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    entranceNumberView.setVisibility(VISIBLE);
                    entranceLabelView.setVisibility(VISIBLE);
                case SUGGESTED:
                    if (!isEditingEnabled()) {
                        entranceNumberView.setVisibility(GONE);
                        entranceLabelView.setVisibility(GONE);
                    }
                    break;

                case STOP:
                case ARRIVAL:
                    isEditingEnabled();
                    // STOP and ARRIVAL rows use INVISIBLE, so the entrance column still takes
                    // space and the titles line up with the departure row.
                    entranceNumberView.setVisibility(INVISIBLE);
                    entranceLabelView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Hidden whenever crew selection is disabled; otherwise it depends only on the draft's size,
     * e.g. 1 address gives GONE and 2 give VISIBLE. This applies to every row type.
     */
    private void updateStopsLabel() {
        if (!OrderManager.getInstance().isCrewSelectEnabled()) {
            stopsLabelView.setVisibility(GONE);
            return;
        }

        int addressCount = OrderManager.getInstance().getDraft().getAddressCount();
        stopsLabelView.setVisibility(addressCount >= 2 ? VISIBLE : GONE);
    }

    /**
     * Converts the size to pixels from dimension resources. Only SMALL adds padding inside the
     * icon; the other sizes clear it. Nothing happens while the icon has no layout params.
     */
    private void setImageSize(ImageSize imageSize) {
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        if (params != null) {
            int imageSizeInPx;
            switch (imageSize) {
                case SMALL:
                    imageSizeInPx = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    iconView.setPadding(padding, padding, padding, padding);
                    break;

                case LARGE:
                    imageSizeInPx = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;

                default:
                    imageSizeInPx = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;
            }

            params.height = imageSizeInPx;
            params.width = imageSizeInPx;
            iconView.setLayoutParams(params);
            iconView.requestLayout();
        }
    }

    /**
     * Uses this view's current width with integer division, e.g. 721 px gives 360 px; a width of 0
     * before layout would collapse the field.
     */
    private void halveEntranceWidth() {
        entranceNumberView.setWidth(getWidth() / 2);
    }

    // Stretches the address area views up to the end of the root group.
    private void applyEntranceConstraints() {
        // Cloning copies the layout's current constraints, so only the four END connections below
        // change when the set is applied back.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);

        constraintSet.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * findViewById can locate them directly.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, true);
        rootLayout = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);
        titleView = findViewById(R.id.address_title);
        titleHolderView = findViewById(R.id.title_holder);
        subtitleView = findViewById(R.id.address_subtitle);
        entranceNumberView = findViewById(R.id.entrance_number);
        iconView = findViewById(R.id.address_icon);
        departureDivider = findViewById(R.id.departure_address_title_divider);
        entranceSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabelView = findViewById(R.id.entrance_label);
        stopsLabelView = findViewById(R.id.stops_label);
        deleteIconView = findViewById(R.id.icon_delete_address);
        progressBar = findViewById(R.id.progress_icon);
        addAddressView = findViewById(R.id.add_address);
        // The add button background is built once here and not changed by any update method.
        addAddressView.setBackground(BitmapUtils.createColoredBackground(R.color.accent, 0.75f));
    }

    /**
     * updateTitles posts one of these five methods from different branches; each does the same
     * thing, a fresh layout request on the holder.
     */
    private void requestTitleLayoutOnDeparture() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutOnDepartureEmpty() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutOnArrival() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutOnArrivalEmpty() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutOnSuggested() {
        titleHolderView.requestLayout();
    }

    /**
     * Fixed entrance width from a dimension resource, used when the entrance field is editable or
     * on the last filled arrival.
     */
    private void setEntranceWidth() {
        entranceNumberView.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Returns true for any row that is not a departure, and for a departure whose entrance number
     * is null or empty; it returns false only for a departure with an entrance.
     */
    private boolean hasNoEntrance() {
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDeparture();
        if (addressBeforeCreating != null && displayingType == AddressDisplayType.DEPARTURE) {
            String entrance = addressBeforeCreating.getEntranceNumber();
            if (!TextUtils.isEmpty(entrance)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Icon priority is favorite, then address kind, then a history icon when no kind is set; every
     * branch uses LARGE. For a kind other than HOUSE, STREET or POINT, only the size changes here,
     * not the drawable.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (suggestedAddress.isFavorite()) {
                setImageSize(ImageSize.LARGE);
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.accent));
            } else if (suggestedAddress.getKind() != null) {
                setImageSize(ImageSize.LARGE);
                SavedAddress.AddressKind kind = suggestedAddress.getKind();
                if (kind.equals(SavedAddress.AddressKind.HOUSE)) {
                    iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
                } else if (kind.equals(SavedAddress.AddressKind.STREET)) {
                    iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_street, R.color.auth_view_toolbar_action_color));
                } else if (kind.equals(SavedAddress.AddressKind.POINT)) {
                    iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_point, R.color.auth_view_toolbar_action_color));
                }
            } else {
                setImageSize(ImageSize.LARGE);
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_history, R.color.auth_view_toolbar_action_color));
            }
        }
    }

    /**
     * Re-read from OrderManager on every call, so each update sees the current address-details
     * flag.
     */
    private boolean isEditingEnabled() {
        return OrderManager.getInstance().isAddressDetailsEnabled();
    }

    /**
     * The number of stops is the draft's address count minus one. For example, 3 addresses show
     * "2", while 1 address gives 0 stops and shows a plus sign instead.
     */
    private void updateStopCounter() {
        int addressesCount = OrderManager.getInstance().getDraft().getAddressCount();
        int stopsCount = addressesCount - 1;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.applyTo(rootLayout);
        requestLayout();

        if (stopsCount >= 1) {
            addAddressView.setText(String.valueOf(stopsCount));
        } else {
            addAddressView.setText("＋");
        }

        // The add button shows only when the draft holds an address at this row's index.
        AddressBeforeCreating addressable = OrderManager.getInstance().getDraft().getAddressAt(arrivalIndex);
        addAddressView.setVisibility((addressable == null) ? GONE : VISIBLE);
    }

    /**
     * Called only from onAttachedToWindow. LIST ties title and subtitle to the group end with a
     * small margin; USUAL ties them to the icons barrier with no margin, so the text stops before
     * the icon column.
     */
    private void applyDisplayTypeConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        if (displayType == DisplayType.LIST) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, margin);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, margin);
            constraintSet.applyTo(rootLayout);
        } else if (displayType == DisplayType.USUAL) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.applyTo(rootLayout);
        }
        requestLayout();
    }

    /**
     * Depends on updateStopCounter having already set the add button's visibility. Hidden button
     * gives medium_margin; a visible button with 2 or more addresses gives the edit-buttons
     * margin; otherwise the delete-button margin.
     */
    private void updateDeleteIconMargin(){
        ViewGroup.MarginLayoutParams deleteIconMarginParams = (ViewGroup.MarginLayoutParams) deleteIconView.getLayoutParams();
        if (addAddressView.getVisibility() == GONE)
            deleteIconMarginParams.rightMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        else if(OrderManager.getInstance().getDraft().getAddressCount() >= 2) {
            deleteIconMarginParams.rightMargin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            deleteIconMarginParams.rightMargin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }

        deleteIconView.setLayoutParams(deleteIconMarginParams);
        deleteIconView.requestLayout();
    }

    /**
     * With 2 or more addresses, the edit-pin icon is shown with a small padding and a
     * normal_margin bottom margin on both the delete icon and the add button. Otherwise the delete
     * selector is shown with micro padding and both bottom margins are reset to zero.
     */
    private void updateDeleteIcon() {
        if (OrderManager.getInstance().getDraft().getAddressCount() >= 2) {
            int padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteIconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            deleteIconView.setPadding(padding, padding, padding, padding);

            // The normal_margin dimension is used for both bottom margins below.
            int currentArrivalIconWidth = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewGroup.MarginLayoutParams deleteMarginLp = (ViewGroup.MarginLayoutParams) deleteIconView.getLayoutParams();
            deleteMarginLp.bottomMargin = currentArrivalIconWidth;
            deleteIconView.setLayoutParams(deleteMarginLp);
            deleteIconView.requestLayout();

            ViewGroup.MarginLayoutParams addMarginLp = (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            addMarginLp.bottomMargin = currentArrivalIconWidth;
            addAddressView.setLayoutParams(addMarginLp);
        } else {
            deleteIconView.setImageResource(R.drawable.selector_delete_addr);
            int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteIconView.setPadding(padding, padding, padding, padding);

            ViewGroup.MarginLayoutParams deleteMarginLp = (ViewGroup.MarginLayoutParams) deleteIconView.getLayoutParams();
            deleteMarginLp.bottomMargin = 0;
            deleteIconView.setLayoutParams(deleteMarginLp);
            deleteIconView.requestLayout();

            ViewGroup.MarginLayoutParams addMarginLp = (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            addMarginLp.bottomMargin = 0;
            addAddressView.setLayoutParams(addMarginLp);
        }
        addAddressView.requestLayout();
        int deleteIconVisibility = VISIBLE;
        // The first address never shows the delete icon; for it the draft's checkAddresses is also
        // called before the visibility is applied.
        if (arrivalIndex == 0) {
            OrderManager.getInstance().getDraft().checkAddresses();
            deleteIconVisibility = INVISIBLE;
        }
        deleteIconView.setVisibility(deleteIconVisibility);
    }

    /**
     * No-build crew types label the first address with the delivery string; all others use the
     * departure string.
     */
    private String getDepartureString() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && currentCrewType.isNoBuild())
            return getContext().getString(R.string.delivery_addr_label);
        else
            return getContext().getString(R.string.departure_address_lable);
    }

    /**
     * For ordinary crews the checks run in priority order: entrance required, then feature
     * available, then card payment, then address details. When none apply, the entrance click area
     * is hidden as a side effect and an empty hint is returned. Nothing in this file shows that
     * area again.
     */
    private String getEntranceHint() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String entranceRequired = getContext().getString(R.string.address_editable_entrance_required);
        String entranceApartment = getContext().getString(R.string.apartment_label);
        String entranceComment = getContext().getString(R.string.address_editable_entrance_comment);

        OrderManager orderManager = OrderManager.getInstance();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        boolean isCrewNoBuild = false;
        if (currentCrewType != null && currentCrewType.isNoBuild()) {
            isCrewNoBuild = true;
        }

        if (!isCrewNoBuild) {
            if (orderManager.isEntranceRequired()) {
                return entranceRequired;
            } else if (orderManager.isFeatureAvailable()) {
                return entrance;
            } else if (orderManager.isCardPayEnabled()) {
                return entranceApartment;
            } else if (orderManager.isAddressDetailsEnabled() || orderManager.isCardPayEnabled()) {
                return entranceComment;
            } else {
                entranceClickableArea.setVisibility(GONE);
                return "";
            }
        } else if (orderManager.isAddressDetailsEnabled() && orderManager.isCardPayEnabled()) {
            return String.format("%1$s\n%2$s", entrance, entranceApartment);
        } else if (orderManager.isAddressDetailsEnabled()) {
            return entrance;
        } else if (orderManager.isAddressDetailsEnabled() || orderManager.isCardPayEnabled()) {
            return entranceComment;
        } else {
            return "";
        }
    }

    /**
     * Always returns a two-slot array. The second slot stays null when editing is disabled, so
     * callers must check for null.
     */
    public View[] getDividers() {
        View[] dividers = new View[2];
        dividers[0] = departureDivider;
        if (isEditingEnabled()) {
            dividers[1] = entranceSeparator;
        }
        return dividers;
    }

    @Override
    protected void onAttachedToWindow() {
        // Margins and constraints depending on displayType are applied on each attach; changing
        // displayType while attached has no effect until the next attach.
        super.onAttachedToWindow();
        applyIconStartMargin();
        applyDisplayTypeConstraints();
    }

    /**
     * USUAL rows indent the icon by octa_2_margin and LIST rows by small_margin. Nothing happens
     * if the icon has no margin params.
     */
    private void applyIconStartMargin() {
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        if (marginParams != null) {
            int startMargin;
            if (displayType == DisplayType.USUAL) {
                startMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            } else {
                startMargin = (int) getResources().getDimension(R.dimen.small_margin);
            }

            marginParams.setMarginStart(startMargin);
            iconView.setLayoutParams(marginParams);
            iconView.requestLayout();
        }
    }

    public void setRippleBackground() {
        // Resolves the theme's selectableItemBackground attribute into a drawable resource id so
        // the row shows the platform press feedback.
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        rootLayout.setBackgroundResource(value.resourceId);
    }

    /**
     * A plain white background without press feedback, used for every row type except SUGGESTED.
     */
    public void setPlainBackground() {
        rootLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * The click listeners below go on separate child areas, not on this view, so the address,
     * entrance, add and delete taps can be handled apart.
     */
    public void setOnAddAddressClickListener(OnClickListener onClickListener) {
        addAddressView.setOnClickListener(onClickListener);
    }

    public void setOnAddressClickListener(OnClickListener onClickListener) {
        addressClickableArea.setOnClickListener(onClickListener);
    }

    public void setOnEntranceClickListener(OnClickListener onClickListener) {
        entranceClickableArea.setOnClickListener(onClickListener);
    }

    /**
     * Runs the updates only once the view is laid out, since width-based steps need a measured
     * width. The order matters: updateAddButton sets the add button state before
     * updateEntranceLayout, and the icon reset comes before the suggestion icon.
     */
    @Override
    public void onContentReady() {
        if (isLaidOutCompat()) {
            updateTitles();
            updateIconAndSeparators();
            updateEntranceVisibility();
            updateEntranceNumber();
            updateEntranceMargin();
            updateStopsLabel();
            updateAddButton();
            updateEntranceLayout();

            if (displayingType == AddressDisplayType.SUGGESTED) {
                setRippleBackground();
            } else {
                setPlainBackground();
            }
        }
    }

    /**
     * This and the following setters only store state; nothing is redrawn until onContentReady
     * runs, or, for displayType, until the view is attached.
     */
    public void setSuggestedDisplayingAddress(SuggestedAddress suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }

    public void setDisplayingType(AddressDisplayType displayingType) {
        this.displayingType = displayingType;
    }

    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * The progress bar takes the icon's place; INVISIBLE keeps both views' space, so the row does
     * not shift while loading.
     */
    public void setLoadingIndicator(boolean isLoadingInProgress) {
        if (isLoadingInProgress) {
            progressBar.setVisibility(VISIBLE);
            iconView.setVisibility(INVISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    /**
     * Tapping is still possible on rows where updateDeleteIcon made the icon invisible only if the
     * platform delivers clicks to it; the listener itself is attached unconditionally.
     */
    public void setDeleteAddressClickListener(OnClickListener onClickListener) {
        deleteIconView.setOnClickListener(onClickListener);
    }
}
