/*
 * Draws a map pin for one order point: a round marker holding either an address-type icon or a
 * rendered minutes-to-pickup badge, with an expandable label carrying the point's address.
 * setPoint chooses the address type and the marker image. onContentReady then resolves the address
 * from the order draft (CREATE_ORDER) or from the supplied work copy (UPDATE_ORDER), fills the
 * labels and calls refreshPoint, which derives minutesTag from the preliminary crew info and
 * redraws the marker. showCrewsProgress opens a crew request display with a spinner in place of
 * the marker, and refreshPoint(true) or resetMinutes closes it. Order, configuration and
 * preference state is read from shared singletons on each call rather than cached.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.address3.AddressBeforeCreating;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order2;
import ordermodels.OrderWorkCopy;

import preferences.AppPreferences;

import config.AppConfig;

import logging.ErrorReporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import time.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PinAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class PinView extends BaseOverScrollView {
    /**
     * Chooses where getCurrentAddress looks: CREATE_ORDER reads the order draft, UPDATE_ORDER
     * reads the work copy given to setUpdatedOrderWorkCopy.
     */
    public enum DisplayType {
        CREATE_ORDER,
        UPDATE_ORDER
    }

    // Indexed by address type: 0 departure, 1 arrival, 2 stop, 3 favorite, 4 forbidden
    private static final Drawable[] pinIcons;
    /**
     * True from showAddress until the next hide; exposed through isAddressShown and
     * isAddressHidden.
     */
    private boolean expanded;
    private ConstraintLayout root;
    private ImageView pinPoint;
    private ImageView pinPointRound;
    private TextView addressTitle;
    private TextView addressSupTitle;
    private TextView addressSubtitle;
    private ImageView editIcon;
    private View background;
    private View clickableArea;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    /**
     * Set from the view attribute in the attribute constructor, defaulting to true there; the
     * single-argument constructor leaves it false until setInteractable is called.
     */
    private boolean interactable;
    /**
     * Holds the size part of the last width spec, not the final measured width; the expand and
     * collapse animations use three quarters of it as the label width.
     */
    private int measuredWidth;
    /**
     * While true, onContentReady skips setAddress so geocoding text already on screen is not
     * replaced by the stored address.
     */
    private boolean geocodeInProgress;
    /**
     * Address source in UPDATE_ORDER mode; while it is null, every lookup in that mode returns
     * null.
     */
    private OrderWorkCopy updatedOrderWorkCopy;
    /**
     * While true and the pin shows a departure, refreshPoint(false) returns early so the crew
     * spinner stays up.
     */
    private boolean crewsRequestInProgress;
    private boolean needToShowTime = true;
    /**
     * Minutes shown in the departure badge, from 1 to 15, or -1 when no time is shown.
     */
    private int minutesTag = -1;
    /**
     * Used as an index into pinIcons, so it has to stay within 0..4; only setPoint changes it, and
     * only after drawing.
     */
    private int addressType = 0;
    private PinView.DisplayType displayType = PinView.DisplayType.CREATE_ORDER;
    private boolean showPencil = true;

    static {
        // Built once when the class loads, so every PinView shares the same five Drawable
        // instances.
        pinIcons = new Drawable[5];
        pinIcons[0] = BitmapUtils.getDrawable(R.drawable.ic_departure_for_pin);
        pinIcons[1] = BitmapUtils.getDrawable(R.drawable.ic_arrival_for_pin);
        pinIcons[2] = BitmapUtils.getDrawable(R.drawable.ic_stop);
        pinIcons[3] = BitmapUtils.getDrawable(R.drawable.icon_favorites);
        pinIcons[4] = BitmapUtils.getDrawable(R.drawable.ic_forbidden);
    }

    /**
     * This constructor neither reads attributes nor installs the touch listener, so interactable
     * stays false.
     */
    public PinView(Context context) {
        super(context);
        initViews();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before inflation; readAttributes also installs the touch listener.
        readAttributes(context, attrs);
        initViews();
    }

    /**
     * Renders the badge layout for the current minutesTag to a bitmap; passing Resources lets
     * BitmapDrawable scale it for the screen density.
     */
    private Drawable createTimeDrawable() {
        Bitmap bitmap = BitmapUtils.createBitmapFromView(inflateTimeView(this.minutesTag));
        Resources res = this.getContext().getResources();
        return new BitmapDrawable(res, bitmap);
    }

    private View inflateTimeView(int minutes)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout attributes are ignored; the view serves
        // only as a bitmap source.
        View view = inflater.inflate(R.layout.layout_pin_view_time, null);
        TextView minutesView = view.findViewById(R.id.time_value);
        minutesView.setText(String.valueOf(minutes));
        TextView minuteAbbr = view.findViewById(R.id.time_unit);
        minuteAbbr.setText(R.string.pin_view_minutes_abbr);
        return view;
    }

    private void initViews() {
        // attachToRoot true puts the layout's children directly under this view, which is why
        // bindViews can find them with findViewById on this.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);

        bindViews();

        setUpperLayerImage();
    }

    private void bindViews() {
        pinPointRound = findViewById(R.id.pre_screen_position_pin_point_round);
        root = findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editIcon = findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = findViewById(R.id.pre_screen_crews_request_in_progress);

        background = findViewById(R.id.pre_screen_position_pin_background);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 0 is the first attribute of the PinView styleable; recycle releases the TypedArray
        // after its single read.
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        interactable = attributesArray.getBoolean(0, true);
        attributesArray.recycle();

        setUpTouchListener();
    }

    /**
     * Undoes showRequestProgress: hides the request spinner and, only when showPencil is true,
     * restores the pencil's opacity and visibility. With showPencil false the pencil keeps the
     * zero alpha set by setShowPencil.
     */
    private void resetPencilAndProgress()
    {
        if (editIcon.getAlpha() != 1.0f) {
            if (showPencil) {
                editIcon.setAlpha(1.0f);
            }
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after layout, because getLineCount is 0 until then; setAddress posts it for that
     * reason. One line gets small text, two lines get micro text with tighter bottom padding, and
     * any other count leaves sizes unchanged.
     */
    private void adjustSubtitleSizes() {
        switch (addressSubtitle.getLineCount()) {
            case 1:
                int smallTextSize = (int) getResources().getDimension(R.dimen.small_text_size);
                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                addressSubtitle.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.smallest_margin));
                break;
            case 2:
                int microTextSize = (int) getResources().getDimension(R.dimen.micro_text_size);
                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, microTextSize);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, microTextSize);
                addressSubtitle.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.really_smallest_margin));
                break;
            default:
        }
    }

    /**
     * Returning true marks touches that reach this view's own listener as consumed while the pin
     * is not interactable.
     */
    private boolean onPinTouch(View v, MotionEvent event) {
        return !interactable;
    }

    /**
     * Badge time is allowed only with the flag on, a known current location, and a draft whose
     * departure exists and is valid; refreshPoint checks a similar list before computing minutes.
     */
    private boolean shouldShowTime() {
        if (!needToShowTime) {
            return false;
        }
        if (AppConfig.getInstance().getCurrentLocation() == null) {
            return false;
        }
        Order2 order = OrderManager.getInstance().getDraft();
        if (order == null) {
            return false;
        }
        AddressBeforeCreating departureAddress = order.getDeparture();
        if ((departureAddress == null) || (!departureAddress.isValid())) {
            return false;
        }
        return true;
    }

    private void setUpperLayerImage() {
        ImageView pinPointUpperLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        pinPointUpperLayer.setImageDrawable(BitmapUtils.getDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    /**
     * Called only from readAttributes, so only the attribute constructor installs it.
     */
    private void setUpTouchListener() {
        setOnTouchListener((v, event) -> onPinTouch(v, event));
    }

    /**
     * Applied by updateAddressLabel when the sup title is hidden, that is, for types other than 0
     * to 3.
     */
    private void resetSupTitleMargin() {
        addressSubtitle.setPadding(
                addressSubtitle.getPaddingStart(),
                addressSubtitle.getPaddingTop(),
                addressSubtitle.getPaddingLeft(),
                (int) getResources().getDimension(R.dimen.small_margin));

        // The layout params may be null before the sup title is attached, hence the check;
        // requestLayout makes the new margin take effect.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();
        if (params != null) {
            params.topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressSupTitle.setLayoutParams(params);
            addressSupTitle.requestLayout();
        }
    }

    /**
     * Acts only when the stored addressType is 0. Switching to FIT_CENTER with the pin padding
     * lets the badge bitmap scale into the marker, and the scale-type check keeps the padding from
     * being reset on every redraw.
     */
    private void showTimeInPin() {
        if (addressType == 0) {
            if (pinPoint.getScaleType() != ScaleType.FIT_CENTER) {
                int pinPadding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(pinPadding, pinPadding, pinPadding, pinPadding);
                pinPoint.setScaleType(ScaleType.FIT_CENTER);
            }
            pinPoint.setImageDrawable(createTimeDrawable());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a 400 px width spec makes the label expand to 300 px.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    public void onContentReady()
    {
        // A null address leaves the pin untouched, including its marker and labels.
        AddressBeforeCreating addressForPin = getCurrentAddress();
        if (addressForPin != null) {
            if (!geocodeInProgress) {
                setAddress(addressForPin);
            }
            // Passing false keeps a pending crew spinner in place for departures.
            refreshPoint(false);
            postPencilReset();
            updateAddressLabel();
        }
    }

    private AddressBeforeCreating getCurrentAddress() {
        if (displayType == PinView.DisplayType.CREATE_ORDER) {
            return getAddressForCreatingOrder();
        } else {
            return getAddressForUpdatingOrder();
        }
    }

    /**
     * Types 0 to 3 come from the draft or from the saved-addresses provider. Without a draft even
     * the favorite type returns null, and types 4 and above always return null.
     */
    private AddressBeforeCreating getAddressForCreatingOrder() {
        Order2 order = OrderManager.getInstance().getDraft();
        if (order != null) {
            switch (addressType) {
                case 0:
                    return order.getDeparture();
                case 1:
                    return order.getDestination();
                case 2:
                    // The stop index is the one OrderManager holds as current.
                    return order.getAddressAt(OrderManager.getInstance().getStopIndex());
                case 3:
                    return SavedAddressesProvider.getInstance().getEditedAddress();
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Formats the stop label with a 1-based number, so stop index 2 gives 3. With no draft or no
     * stops the number is 1.
     */
    private String getStopAddressLabel()
    {
        String addrStr = this.getContext().getString(R.string.stop_address_label);
        Order2 order = OrderManager.getInstance().getDraft();
        if (order == null) {
            return String.format(addrStr, 1);
        } else {
            if (order.getStops().isEmpty()) {
                return String.format(addrStr, 1);
            } else {
                return String.format(addrStr, OrderManager.getInstance().getStopIndex() + 1);
            }
        }
    }

    /**
     * Clears all three texts first. Without animation it collapses at once and calls the listener
     * synchronously; with animation the listener is handed to PinAnimations. The sup title's
     * visibility is left to updateAddressLabel.
     */
    public void hideAddressAnimated(boolean animated, final PinView.AnimationEndListener listener) {
        expanded = false;

        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);
        if (!animated) {
            addressTitle.setVisibility(View.GONE);
            addressSubtitle.setVisibility(View.GONE);
            requestProgress.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);

            background.getLayoutParams().width = pinPointRound.getWidth();
            background.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = root.getLayoutParams();
            // Before the round point is laid out its width is 0, so pin_min_size is used as the
            // collapsed root width.
            params.width = (pinPointRound.getWidth() == 0) ? (int) getResources().getDimension(R.dimen.pin_min_size) : pinPointRound.getWidth();
            root.setLayoutParams(params);
            root.requestLayout();

            if (listener != null) {
                listener.onFinished();
            }
        } else {
            // Animates from 75 percent of measuredWidth down to the round point's width, the
            // reverse of showAddress.
            PinAnimations.animateFadeAndResize(background, addressTitle,
                    addressSubtitle, requestProgress, editIcon, root,
                    (int) (measuredWidth * 0.75f), pinPointRound.getWidth(), listener);
        }
    }

    /**
     * Makes the label views visible before animating from the round point's width up to 75 percent
     * of measuredWidth; expanded is set before the animation ends.
     */
    public void showAddress(final PinView.AnimationEndListener listener) {
        expanded = true;

        addressTitle.setVisibility(View.VISIBLE);
        addressSubtitle.setVisibility(View.VISIBLE);
        background.setVisibility(View.VISIBLE);

        PinAnimations.animateFadeIn(background, addressTitle, addressSubtitle, root,
                (pinPointRound.getWidth()), (int) (measuredWidth * 0.75), listener);
    }

    public void hideLayers() {
        findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(GONE);
        findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(GONE);
    }

    public void postPencilReset() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, normally the main thread; the reset runs 250 ms later.
        new Handler().postDelayed(this::resetPencilAndProgress, 250);
    }

    public boolean isAddressHidden() {
        return !expanded;
    }

    public boolean isAddressShown() {
        return expanded;
    }

    /**
     * Starts a crew request display only for a departure pin when tracking and crew time are
     * enabled, no order is being submitted, and the user has not hidden crew time. The marker is
     * made transparent rather than removed, and the flag makes refreshPoint(false) keep the
     * spinner until refreshPoint(true) or resetMinutes.
     */
    public void showCrewsProgress() {
        if ((addressType == 0) && (OrderManager.getInstance().isTrackingEnabled()) && (AppConfig.getInstance().isCrewTimeEnabled()) && (!OrderManager.getInstance().isSubmitting()) && (!AppPreferences.getInstance().isCrewTimeHidden())) {
            pinPoint.setAlpha(0.0f);
            crewsProgress.setVisibility(VISIBLE);
            minutesTag = -1;
            crewsRequestInProgress = true;
        }
    }

    /**
     * Type 0 shows the delivery label when the current crew type is delivery and the departure
     * label otherwise. Types 1 to 3 get fixed or stop labels, and any other type, such as 4, hides
     * the sup title and resets spacing.
     */
    public void updateAddressLabel() {
        switch (addressType) {
            case 0:
                addressSupTitle.setVisibility(View.VISIBLE);
                if (CrewTypeManager.getInstance().isDeliveryCrew()) {
                    addressSupTitle.setText(R.string.delivery_addr_label);
                } else {
                    addressSupTitle.setText(R.string.departure_address_label);
                }
                break;
            case 1:
                addressSupTitle.setVisibility(View.VISIBLE);
                addressSupTitle.setText(R.string.arrival_address_label);
                break;
            case 2:
                addressSupTitle.setVisibility(View.VISIBLE);
                addressSupTitle.setText(getStopAddressLabel());
                break;
            case 3:
                addressSupTitle.setVisibility(View.VISIBLE);
                addressSupTitle.setText(R.string.favorite_address_label);
                break;
            default:
                resetSupTitleMargin();
                addressSupTitle.setVisibility(View.GONE);
                addressSupTitle.setText(null);
        }
    }

    /**
     * The pencil becomes INVISIBLE, not GONE, so the spinner takes its place without shifting the
     * layout; postPencilReset reverses this.
     */
    public void showRequestProgress() {
        if (requestProgress.getAlpha() != 1.0f) {
            requestProgress.setAlpha(1.0f);
        }
        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    /**
     * Pass true when a crew request has finished; false leaves an active departure spinner alone.
     * Otherwise it restores the marker, clears the request flag, recomputes minutesTag and redraws
     * through setPoint with the current type.
     */
    public void refreshPoint(boolean crewsRequestFinished) {

        if ((crewsRequestInProgress) && (!crewsRequestFinished) && (addressType == 0)) {
            return;
        }

        pinPoint.setAlpha(1.0f);
        crewsProgress.setVisibility(GONE);
        crewsRequestInProgress = false;

        // No time is shown unless every condition below holds
        minutesTag = -1;
        if ((OrderManager.getInstance().isTrackingEnabled()) && (!AppPreferences.getInstance().isCrewTimeHidden()) && (AppConfig.getInstance().isCrewTimeEnabled()) && (AppConfig.getInstance().getCurrentLocation() != null)) {
            Order2 order = OrderManager.getInstance().getDraft();
            if (order != null) {
                AddressBeforeCreating departureAddress = order.getDeparture();
                if ((departureAddress != null) && (departureAddress.isValid())) {
                    // Estimates below 1, such as -3 for a pickup time already past, become 1. The
                    // value 16, returned when the estimate string is missing, passes the cutoff
                    // below and turns the badge off, as does any estimate above 15.
                    minutesTag = Math.max(estimateMinutes(), 1);

                    if (minutesTag > 15) {
                        minutesTag = -1;
                    }
                }
            }
        }

        setPoint(addressType);
    }

    /**
     * Uses the argument, not the stored type: type 2 gets the large stroke width and all other
     * types the normal one. The stroke is changed on the round point's drawable in place.
     */
    public void updatePointStroke(int addressType)
    {
        int width = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (addressType == 2) {
            width = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }

        GradientDrawable gradientDrawable = (GradientDrawable) pinPointRound.getDrawable();
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(width, ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    /**
     * Reads the work copy by type. A stop uses the driver point index, and an index of -1 falls
     * through to the default null, as do types 3 and 4.
     */
    public AddressBeforeCreating getAddressForUpdatingOrder() {
        if (updatedOrderWorkCopy != null) {
            switch (addressType) {
                case 0:
                    return updatedOrderWorkCopy.getSourceAddress();
                case 1:
                    return updatedOrderWorkCopy.getDestinationAddress();
                case 2:
                    int driverPointIndex = updatedOrderWorkCopy.getDriverPointIndex();
                    if (driverPointIndex != -1) {
                        return updatedOrderWorkCopy.getStopAddress(driverPointIndex);
                    }
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Boxes the int; -1 means no badge.
     */
    public Integer getMinutesTag() {
        return minutesTag;
    }

    /**
     * A null address clears both lines. A nonempty title is shown, or replaced by the
     * only-coordinates string when isOnlyCoordinates is true; an empty title leaves the previous
     * title in place. Posting adjustSubtitleSizes lets it see the new line count after layout.
     */
    public void setAddress(AddressBeforeCreating address) {
        if (address != null) {
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());
                addressTitle.setText(address.isOnlyCoordinates() ?
                        getResources().getString(R.string.address_view_only_coordinates) :
                        address.getTitle());
            }
            if (!TextUtils.isEmpty(address.getSubtitle())) {
                addressSubtitle.setText(address.getSubtitle());
            } else {
                addressSubtitle.setText(null);
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }

        addressSubtitle.post(this::adjustSubtitleSizes);
    }

    public void setDisplayType(PinView.DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    /**
     * Read by shouldShowTime on the next setPoint.
     */
    public void setNeedToShowTimeInPin(boolean needToShowTime) {
        this.needToShowTime = needToShowTime;
    }

    /**
     * Clicks go to the inner clickable area, not to this view, and the listener is dropped when
     * the pin is not interactable at call time; enabling interaction later does not attach a
     * listener passed earlier.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        if (!interactable) {
            return;
        }

        clickableArea.setOnClickListener(listener);
    }

    /**
     * A departure with time allowed shows the badge when minutesTag is set and the departure icon
     * otherwise. Every other case shows pinIcons[addressType], which throws for types outside
     * 0..4. The field is stored last, so during this call showTimeInPin checks the previous type.
     */
    public void setPoint(int addressType) {
        if ((addressType == 0) && (shouldShowTime())) {
            if (minutesTag != -1)
            {
                showTimeInPin();
            } else {
                // CENTER with small_margin padding draws the icon at its own size; the check
                // avoids resetting the padding when the marker is already in this mode.
                if (pinPoint.getScaleType() != ScaleType.CENTER) {
                    pinPoint.setScaleType(ScaleType.CENTER);
                    int smallMargin = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                    pinPoint.setPadding(smallMargin, smallMargin, smallMargin, smallMargin);
                }

                pinPoint.setImageDrawable(pinIcons[addressType]);
            }
        } else {
            if (pinPoint.getScaleType() != ScaleType.CENTER) {
                pinPoint.setScaleType(ScaleType.CENTER);
                int smallMargin = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(smallMargin, smallMargin, smallMargin, smallMargin);
            }

            pinPoint.setImageDrawable(pinIcons[addressType]);
        }

        this.addressType = addressType;
    }

    /**
     * Zeroing the alpha hides the pencil at once; resetPencilAndProgress brings it back only if
     * showPencil is true.
     */
    public void setShowPencil(boolean showPencil)
    {
        this.showPencil = showPencil;
        editIcon.setAlpha(0.0f);
    }

    public void setUpdatedOrderWorkCopy(OrderWorkCopy updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    /**
     * Returns the minutes until the estimated pickup for the current crew type. A missing crew
     * type or missing preliminary info yields 1, a missing time string yields 16, and a parse
     * failure is reported and yields 1.
     */
    public int estimateMinutes() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (crewType == null) {
            return 1;
        }

        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

        if (preliminaryInfo == null) {
            return 1;
        }

        String sourceTimeString = preliminaryInfo.getCrewTypeInfo(crewType).getEstimatedSourceTime();

        if ((sourceTimeString == null) || (sourceTimeString.isEmpty())) {
            return 16;
        }

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe; it
        // parses in the device's default time zone before TimeProvider converts the result.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            Date sourceTime = fmt.parse(sourceTimeString);

            Date sourceTimeLocal = TimeProvider.getInstance().toLocalTime(sourceTime);

            Date now = new Date();

            long diffInMillisec = sourceTimeLocal.getTime() - now.getTime();

            // Division truncates toward zero: 90 s gives 1, 59 s gives 0 and -30 s gives 0, which
            // refreshPoint then raises to 1.
            int minValue = (int) (diffInMillisec / 1000 / 60);

            return minValue;

        } catch (ParseException e) {
            ErrorReporter.getInstance().report(e);
            return 1;
        }
    }

    /**
     * Clears the crew flag first so the following refreshPoint(false) is not skipped.
     */
    public void resetMinutes() {
        crewsRequestInProgress = false;
        refreshPoint(false);
    }

    public void hideAddress(boolean animated) {
        hideAddressAnimated(animated, null);
    }

    /**
     * Called when a show or hide finishes; a non-animated hide calls it immediately.
     */
    public interface AnimationEndListener {
        void onFinished();
    }
}
