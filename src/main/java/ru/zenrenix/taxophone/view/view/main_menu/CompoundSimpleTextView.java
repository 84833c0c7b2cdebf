/*
 * Shows one address row: a large main title, a small caption above it, a subtitle below it, a type
 * icon and a drag handle, all taken from the inflated layout. The parent class supplies the
 * address data and the inherited view fields. onContentReady redraws the row from that data in a
 * fixed order: icon, then caption, then main text, then main text colour. The main text falls back
 * from the current address, to the initial address, to a placeholder chosen by address type. After
 * every text change the caption and subtitle sizes are retuned once the main text's line count is
 * known. setWorkMode and setDisplayMode only take effect on the next onContentReady.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CompoundSimpleTextView extends AddressPresentationView {

    private ImageView dragIconView;
    /**
     * The large address text. The inherited titleView is the small caption above it, and
     * subtitleView is the line below it.
     */
    private TextView titleView2;
    /**
     * Has no default and is read by updateTextColor, so setDisplayMode must be called before
     * onContentReady.
     */
    private DisplayMode displayMode;
    /**
     * Changes what updateAddressTexts and updateSubTexts show for an initial address that has no
     * title and no coordinates.
     */
    private OrderState orderState = OrderState.UNCREATED_ORDER;

    public CompoundSimpleTextView(Context context) {
        super(context);
        initLayout();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById calls in bindViews find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        bindViews();
    }

    private void bindViews() {
        titleView2 = (TextView) findViewById(R.id.address_name);
        // Posting delays the redraw until the view has been through the message queue, that is,
        // after it is attached and laid out.
        titleView2.post(() ->  invalidateTitle());

        // The inherited fields are assigned here, so every update method depends on bindViews
        // having run in the constructor.
        titleView = (TextView) findViewById(R.id.address_name_sup);
        subtitleView = (TextView) findViewById(R.id.address_name_sub);
        dragIconView = (ImageView) findViewById(R.id.icon_drag_address);
        iconView = (ImageView) findViewById(R.id.address_icon);
        container = findViewById(R.id.root_view);
    }

    private void invalidateTitle() {
        titleView2.invalidate();
    }

    /**
     * The size is chosen from how many lines the large title wraps to. One line gives
     * small_text_size and two lines give micro_text_size. Zero lines, or three or more, return
     * early and leave both sizes unchanged. getLineCount only reflects the new text after layout,
     * which is why callers post this method.
     */
    private void adjustTextSize() {
        final int linesCount = titleView2.getLineCount();
        int textSize;

        switch (linesCount) {
            case 1: {
                textSize = (int) getResources().getDimension(R.dimen.small_text_size);
                break;
            }
            case 2: {
                textSize = (int) getResources().getDimension(R.dimen.micro_text_size);
                break;
            }
            default: {
                return;
            }
        }

        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it a second time.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Precedence is the current address first, then the initial address, then a placeholder. Only
     * the placeholder branch clears the subtitle.
     */
    private void updateAddressTexts() {
        if (address != null) {
            titleView2.setText(address.getTitle());
            subtitleView.setText(address.getSubtitle());
        } else if (initialAddress != null) {
            // For a created order whose initial address has an empty title and no coordinates, the
            // arrival placeholder is shown and the subtitle keeps its earlier text.
            if (orderState == OrderState.CREATED_ORDER &&
                    TextUtils.isEmpty(initialAddress.getTitle()) &&
                    !initialAddress.hasCoordinates()) {
                titleView2.setText(R.string.arrival_address_lable);
            } else {
                titleView2.setText(initialAddress.getTitle());
                subtitleView.setText(initialAddress.getSubtitle());
            }
        } else {
            // A STOP type matches neither branch, so the main title keeps whatever text it had
            // before.
            if (addressType == AddressType.DEPARTURE) {
                titleView2.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.NONE) {
                titleView2.setText(R.string.arrival_address_lable);
            }
            subtitleView.setText(null);
        }

        // Posted so the line count read by adjustTextSize belongs to the text just set.
        titleView2.post(() -> adjustTextSize());
    }

    private void updateSubTexts() {
        // The caption is shown only when at least one of address, selectedAddress or
        // initialAddress exists.
        if (address != null || selectedAddress != null || initialAddress != null) {
            if (addressType == AddressType.DEPARTURE) {
                titleView.setText(R.string.departure_address_label);
            } else if (addressType == AddressType.ARRIVAL) {
                // The caption is blank only in the created-order case of an initial address with
                // no title and no coordinates. This is the same case that gets the arrival
                // placeholder in updateAddressTexts.
                if (orderState != OrderState.CREATED_ORDER || initialAddress == null ||
                        !TextUtils.isEmpty(initialAddress.getTitle()) ||
                        initialAddress.hasCoordinates()) {
                    titleView.setText(R.string.arrival_address_label);
                } else {
                    titleView.setText(null);
                }
            } else if (addressType == AddressType.STOP) {
                titleView.setText(getStopTypeString());
            } else {
                titleView.setText(null);
            }
        } else {
            titleView.setText(null);
        }
    }

    /**
     * Only the main title is recoloured. COMBO_ADDR and PRE_SCREEN share one colour, and
     * TRACK_LIST uses the toolbar title colour.
     */
    private void updateTextColor() {
        switch (displayMode) {
            case COMBO_ADDR: {
                titleView2.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
            }
            case PRE_SCREEN: {
                titleView2.setTextColor(ContextCompat.getColor(getContext(), R.color.un_focused_address_text_color));
                break;
            }
            case TRACK_LIST: {
                titleView2.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                break;
            }
        }
    }

    /**
     * Dims the row to 45% opacity. applyInteractable sets the opacity back to full.
     */
    public void markDisabled() {
        container.setBackgroundResource(R.drawable.track_item_disabled);
        setAlpha(0.45f);
    }

    protected void updateIcon() {
        // A NONE type leaves the icon exactly as it was.
        if (addressType != AddressType.NONE) {
            final int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            Drawable icon;

            if (addressType == AddressType.DEPARTURE) {
                icon = BitmapUtils.getDrawable((R.drawable.ic_departure));
                iconView.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.ARRIVAL) {
                icon = BitmapUtils.getDrawable((R.drawable.ic_arrival));
                iconView.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.STOP) {
                icon = BitmapUtils.getTintedDrawable(R.drawable.ic_stop, R.color.no_msg_text_color);
                iconView.setPadding(0, 0, 0, 0);
            } else {
                icon = BitmapUtils.getDrawable((R.drawable.ic_arrival));
                iconView.setPadding(padding, padding, padding, padding);
            }

            // A null drawable keeps the icon that was shown before.
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        }
    }

    @Override
    public String getAddressTitle() {
        // Reads the shown text, so a placeholder label also comes back as the title, trimmed.
        return titleView2.getText().toString().trim();
    }

    public ImageView getDraggableView() {
        return dragIconView;
    }

    @Override
    public void resetView() {

    }

    @Override
    public void onContentReady() {
        // The caption is set before the main text. The size posted by updateAddressTexts is
        // applied to both views afterwards.
        updateIcon();
        updateSubTexts();
        updateAddressTexts();
        updateTextColor();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    @Override
    protected void applyInteractable() {
        // Each call replaces the background with the enabled or disabled variant, and also clears
        // any dimming left by markDisabled.
        if (interactable) {
            container.setBackgroundResource(R.drawable.pre_screen_open_departure_background);
        } else {
            container.setBackgroundResource(R.drawable.pre_screen_open_departure_background_disabled);
        }

        setAlpha(1.0f);
    }

    public void setWorkMode(OrderState workMode) {
        this.orderState = workMode;
    }

    public enum DisplayMode {
        PRE_SCREEN, COMBO_ADDR, TRACK_LIST
    }

    public enum OrderState {
        UNCREATED_ORDER, CREATED_ORDER
    }
}
