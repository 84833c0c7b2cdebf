/*
 * Displays one crew: name line, plate number, distance and time estimate, rating, seats, favorite
 * mark, vehicle image and driver photo. It also turns order state strings into status text.
 * setAvailableCrew stores the crew and calls onContentReady, which runs each update step in turn;
 * most steps read the crew together with AppConfig, AppPreferences and the current order from
 * OrderManager. Image and name binding goes through a CrewListAdapter.CrewInfoBinder that exists
 * only after setOrder. photoLoadSubject and infoLoadSubject get onComplete here, or are handed to
 * the binder while subscribeLoadEnd is true. resetLoadSubjects must precede getCrewInfoLoadSubject
 * for a new load.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import preferences.AppPreferences;

import config.AppConfig;

import java.util.Locale;

import app.util.DateParser;
import app.util.NumberFormatUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.order.OrderManager;
import app.order2.Order;

import crew.Crew;

/**
 * Представление с информацией об экипаже, выполняющем заказ.
 * */
public class CrewInfoView extends BaseOverScrollView {

    private ViewGroup root;
    private TextView crewMark;
    private TextView crewNumber;
    private TextView crewEstimate;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;
    private ImageView ratingStar;
    private TextView ratingValue;
    private ImageView favoriteIcon;
    private ImageView crewImage;
    private ImageView driverPhoto;
    private ProgressBar driverPhotoProgress;
    private ProgressBar crewInfoProgress;
    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;
    private View clickableArea;
    private View crewInfoSpace;

    /**
     * Created once by setOrder. While it is null, steps that need it return early or skip, and the
     * views they would bind keep their previous state.
     */
    private CrewListAdapter.CrewInfoBinder crewInfoBinder;
    private Crew crew;
    /**
     * Kept so cancelOrderLoad can act on the order that built the binder.
     */
    private s8.a_2 order;

    /**
     * Completed at the end of updateDriverPhoto, or passed to the binder's loadAvatar while
     * subscribeLoadEnd is true.
     */
    private p9.a_2<Void> photoLoadSubject = p9.a_2.j0();
    /**
     * Completed at the end of updateCrewImage, or passed to loadPhotoWithCallback while
     * subscribeLoadEnd is true.
     */
    private p9.a_2<Void> infoLoadSubject = p9.a_2.j0();
    /**
     * When false, no subject is passed to the binder, and the base64 and encoded-avatar paths
     * return before completing their subject.
     */
    private boolean subscribeLoadEnd = true;

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public CrewInfoView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * True with a draft crew, or when the current order already has a source-point crew; false
     * without a current order. updateEstimate appends the time text only when this is false.
     */
    private boolean canSelectCrew() {
        if (OrderManager.getInstance().getDraftCrew() != null) {
            return true;
        }

        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return false;
        }

        return currentOrder.getSourcePoint() != null;
    }

    /**
     * True without a current order. Otherwise it is false for preorders, which hides the estimate.
     */
    private boolean canShowOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return true;
        }

        return !order.isPreorder();
    }

    private void showMarkText(String mark) {
        crewMark.setText(mark);
        crewMark.setVisibility(VISIBLE);
    }

    private void showNumber() {
        final Crew current = crew;
        if (current != null) {
            crewNumber.setText(current.getNumber());
        }
    }

    private void clearNumber() {
        crewNumber.setText(null);
    }

    /**
     * Picks the vehicle image by config and URL. With images disabled it only hides the view: GONE
     * in the full placeholder state, INVISIBLE otherwise so the space stays. An empty URL shows
     * the progress bar and loads through the binder. The literal "No photo" shows a crew-type
     * icon. Any other value goes to loadBase64Photo. Paths that reach the end complete
     * infoLoadSubject.
     */
    private void updateCrewImage() {
        if (crew == null) {
            crewInfoProgress.setVisibility(GONE);
            crewImage.setImageDrawable(null);
            return;
        }

        if (!AppConfig.getInstance().isCrewImageEnabled()) {
            if (crewInfoBinder == null) {
                return;
            }

            if (isPlaceholderState()) {
                crewImage.setVisibility(GONE);
                crewImage.setImageDrawable(null);
            } else {
                crewImage.setImageDrawable(null);
                crewImage.setVisibility(INVISIBLE);
            }
        } else {
            crewImage.setVisibility(VISIBLE);

            if (crew.getPhotoUrl() == null || crew.getPhotoUrl().isEmpty()) {
                crewInfoProgress.setVisibility(VISIBLE);

                if (crewInfoBinder != null) {
                    AppPreferences preferences = AppPreferences.getInstance();
                    // Only the callback variant receives a subject, and only while tracking is on.
                    // This branch returns before completing infoLoadSubject itself.
                    p9.a_2<Void> loadSubject = subscribeLoadEnd ? infoLoadSubject : null;
                    if (preferences.isHideCrewDetails()) {
                            crewInfoBinder.loadPhoto(crew, crewImage, crewInfoProgress);
                    } else {
                        crewInfoBinder.loadPhotoWithCallback(crew, crewImage, crewInfoProgress, loadSubject);
                    }
                }
                return;
            } else if (crew.getPhotoUrl().equalsIgnoreCase("No photo")) {
                crewInfoProgress.setVisibility(GONE);

                if (crewInfoBinder == null) {
                    return;
                }

                crewInfoBinder.setCrewTypeIcon(crewImage, crew.getCrewType());
                crewImage.setVisibility(VISIBLE);
            } else {
                crewInfoProgress.setVisibility(GONE);

                if (crewInfoBinder == null) {
                    return;
                }

                crewInfoBinder.loadBase64Photo(crew.getPhotoUrl(), crewImage, crew);
                // With tracking off the subject stays open. With tracking on it is completed right
                // after the base64 load call.
                if (!subscribeLoadEnd) {
                    return;
                }
            }
        }

        infoLoadSubject.onComplete();
    }

    /**
     * Does nothing without a crew. With driver photos enabled, an encoded avatar goes to
     * loadEncodedAvatar, and a missing one goes to loadAvatar with the subject and returns. With
     * them disabled, a tinted default picture appears only when the crew has a photo path. Paths
     * reaching the end complete photoLoadSubject.
     */
    private void updateDriverPhoto() {
        if (crew != null) {
            boolean driverPhotoEnabled = AppConfig.getInstance().isDriverPhotoEnabled();
            if (driverPhotoEnabled) {
                driverPhoto.setVisibility(VISIBLE);

                final String encodedCrewPhoto = crew.getEncodedAvatar();
                p9.a_2<Void> loadSubject = subscribeLoadEnd ? photoLoadSubject : null;

                if (!TextUtils.isEmpty(encodedCrewPhoto)) {
                    if (crewInfoBinder == null) {
                        return;
                    }

                    crewInfoBinder.loadEncodedAvatar(driverPhoto, encodedCrewPhoto, driverPhotoProgress, crew);
                    if (!subscribeLoadEnd) {
                        return;
                    }
                } else {
                    if (crewInfoBinder != null) {
                        crewInfoBinder.loadAvatar(driverPhoto, crew, driverPhotoProgress, loadSubject);
                    }
                    return;
                }
            } else {
                if (TextUtils.isEmpty(crew.getPhotoPath())) {
                    driverPhoto.setImageDrawable(null);
                    driverPhoto.setVisibility(GONE);
                } else {
                    Drawable defaultPhoto = BitmapUtils.tintDrawable(Crew.getDefaultPhoto(), R.color.auth_view_user_profile_icon_color);
                    driverPhoto.setImageDrawable(defaultPhoto);
                    driverPhoto.setVisibility(VISIBLE);
                }
            }

            photoLoadSubject.onComplete();
        }
    }

    /**
     * True only for a non-empty distance other than "0.0", outside preorders and cancel states,
     * and outside the RenviLorActivity and OrdersHistoryActivity screens.
     */
    private boolean shouldShowEstimate(String formattedDistance) {
        return !TextUtils.isEmpty(formattedDistance)
                && !formattedDistance.equals("0.0")
                && canShowOrderState()
                && !OrderManager.getInstance().isInCancelStates()
                && !(getContext() instanceof RenviLorActivity)
                && !(getContext() instanceof OrdersHistoryActivity)
                && getContext() instanceof OrdersHistoryActivity == false;
    }

    /**
     * Clicks are disabled on the bundle, RenviLor and order-history screens, and whenever a crew
     * is shown while an order is current. The order-history screen gets white with a micro top
     * padding; others get crew_info_background with equal padding on all sides.
     */
    private void updateBackground() {
        final boolean disableClicks = getContext() instanceof BundlesStatusActivity
                || getContext() instanceof RenviLorActivity
                || getContext() instanceof OrdersHistoryActivity
                || (crew != null && OrderManager.getInstance().getCurrentOrder() != null);
        clickableArea.setEnabled(!disableClicks);

        int imageMargin = (int) getResources().getDimension(R.dimen.crew_image_margin);
        if (getContext() instanceof OrdersHistoryActivity) {
            root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

            int microMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            root.setPadding(imageMargin, microMargin, imageMargin, imageMargin);
        } else {
            root.setBackgroundResource(R.drawable.crew_info_background);
            root.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
        }
    }

    /**
     * Joins last, first and middle name with single spaces and uses "" for nulls, e.g. "Lee",
     * null, "J" gives "Lee  J". No post is made when the shown text already matches.
     */
    private void updateMark() {
        if (crew != null) {
            final String crewMarkText = String.format("%1$s %2$s %3$s",
                crew.getLastName() != null ? crew.getLastName() : "",
                crew.getFirstName() != null ? crew.getFirstName() : "",
                crew.getMiddleName() != null ? crew.getMiddleName() : "");
            if (!TextUtils.isEmpty(crewMarkText)) {
                if (!crewMark.getText().toString().equals(crewMarkText)) {
                    // showMarkText runs later on the UI thread and sets text and visibility
                    // together.
                    crewMark.post(() -> showMarkText(crewMarkText));
                }
            }
            else {
                crewMark.setText(null);
                crewMark.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * showNumber re-reads the crew field when it runs, so it shows the crew current at that moment
     * and does nothing if the field has become null.
     */
    private void updateNumber() {
        if (crew != null) {
            if (!TextUtils.isEmpty(crew.getNumber())) {
                crewNumber.post(this::showNumber);
            }
            else {
                crewNumber.post(this::clearNumber);
            }
        }
    }

    /**
     * In the full placeholder state all three name lines are hidden. Otherwise the binder fills
     * them, and without a crew or binder they keep their previous state.
     */
    private void updateDriverNames() {
        if (!isPlaceholderState()) {
            if (crew != null) {
                if (crewInfoBinder != null) {
                    crewInfoBinder.bindNameLines(crew, driverName0, driverName1, driverName2);
                }
            }
        } else {
            driverName0.setVisibility(GONE);
            driverName1.setVisibility(GONE);
            driverName2.setVisibility(GONE);
        }
    }

    /**
     * The icon shows only when favorites are enabled in AppConfig and the crew is marked favorite.
     */
    private void updateFavorite() {
        if (crew != null) {
            favoriteIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorite,
                R.color.accent));
            favoriteIcon.setVisibility(AppConfig.getInstance().isFavoritesEnabled() && crew.isFavorite()
                ? VISIBLE : GONE);
        }
    }

    /**
     * With crew details hidden in preferences, or no crew, this hides rating, seats and favorite
     * and zeroes the estimate's left margin. Otherwise the binder binds the rating, and the star
     * loses its left margin when the seat icon is not visible. That visibility comes from the
     * updateSittingPosition call that onContentReady makes before this method.
     */
    private void updateRating() {
        if (crew != null && !AppPreferences.getInstance().isHideCrewDetails()) {
            if (crewInfoBinder != null) {
                crewInfoBinder.bindRating(crew, ratingStar);
                crewInfoBinder.bindRatingText(crew, ratingValue);
                if (sittingPositionIcon.getVisibility() != VISIBLE) {
                    ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) ratingStar.getLayoutParams();
                    lp.leftMargin = 0;
                    ratingStar.setLayoutParams(lp);
                }
            }

            updateSittingPosition();
            updateFavorite();
        } else {
            ratingStar.setVisibility(GONE);
            ratingValue.setVisibility(GONE);
            sittingPositionValue.setVisibility(GONE);
            sittingPositionIcon.setVisibility(GONE);
            favoriteIcon.setVisibility(GONE);

            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) crewEstimate.getLayoutParams();
            lp.leftMargin = 0;
            crewEstimate.setLayoutParams(lp);
            crewEstimate.requestLayout();
        }
    }

    private void updateSittingPosition() {
        // Four positions read "x 4", formatted with Locale.US. Zero or a negative count hides the
        // icon and the value.
        if (crew != null && crew.getSittingPositions() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", crew.getSittingPositions()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    /**
     * Converts crew.getDistance() with metersToKilometersString and formats it with a unit. When
     * the crew cannot be selected, the binder's time text is appended after a space; without a
     * binder that part is "", leaving only the space.
     */
    private void updateEstimate() {
        if (crew != null) {
            final String formattedDistance = NumberFormatUtils.metersToKilometersString(crew.getDistance());

            if (shouldShowEstimate(formattedDistance)) {
                String crewEstimateText = NumberFormatUtils.formatDistanceWithUnit(NumberFormatUtils.formatDoubleString(formattedDistance));

                String crewTimeText = crewInfoBinder != null ? crewInfoBinder.formatTime(crew) : "";

                if (!canSelectCrew()) {
                    crewEstimateText = String.format("%1$s %2$s",
                            crewEstimateText, crewTimeText);
                    crewEstimate.setText(crewEstimateText);
                } else {
                    crewEstimate.setText(crewEstimateText);
                }
                crewEstimate.setVisibility(VISIBLE);
            } else {
                crewEstimate.setText(null);
                crewEstimate.setVisibility(INVISIBLE);
            }
        }
    }

    private void setSpaceVisible(boolean visible) {
        crewInfoSpace.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * True only when AppConfig disables both driver photo and crew image and the crew has no photo
     * path. A null crew counts as no path.
     */
    private boolean isPlaceholderState() {
        boolean driverPhotoEnabled = AppConfig.getInstance().isDriverPhotoEnabled();
        boolean crewImageEnabled = AppConfig.getInstance().isCrewImageEnabled();
        boolean isPhotoDownloaded = crew != null && !TextUtils.isEmpty(crew.getPhotoPath());

        return driverPhotoEnabled == false && crewImageEnabled == false && isPhotoDownloaded == false;
    }

    /**
     * Inflates into this view and caches the children every update step uses. An id missing from
     * the layout leaves its field null.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        root = findViewById(R.id.root);
        crewMark = findViewById(R.id.crew_mark);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStar = findViewById(R.id.available_crew_rating_star);
        ratingValue = findViewById(R.id.available_crew_rating);
        favoriteIcon = findViewById(R.id.crew_favorite);
        crewImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverPhotoProgress = findViewById(R.id.driver_photo_load_wait_bar);
        driverName0 = findViewById(R.id.driver_name_0);
        driverName1 = findViewById(R.id.driver_name_1);
        driverName2 = findViewById(R.id.driver_name_2);
        crewInfoProgress = findViewById(R.id.crew_info_wait_bar);
        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
    }

    /**
     * Only the first call has an effect. Later calls keep the original order and binder, so
     * cancelOrderLoad acts on the first order.
     */
    public void setOrder(final s8.a_2 order) {
        if (crewInfoBinder == null) {
            this.order = order;
            this.crewInfoBinder = new CrewListAdapter.CrewInfoBinder(order, getContext());
        }
    }

    /**
     * True only when all three name lines, the driver photo and the crew image are GONE; INVISIBLE
     * does not count.
     */
    public boolean isDriverInfoHidden() {
        return driverName0.getVisibility() == View.GONE
                && driverName1.getVisibility() == View.GONE
                && driverName2.getVisibility() == View.GONE
                && driverPhoto.getVisibility() == View.GONE
                && crewImage.getVisibility() == View.GONE;
    }

    /**
     * New subjects let a later getCrewInfoLoadSubject be independent of subjects already
     * completed. Earlier subscribers keep the old ones.
     */
    public void resetLoadSubjects() {
        this.photoLoadSubject = p9.a_2.j0();
        this.infoLoadSubject = p9.a_2.j0();
    }

    /**
     * Calls e() only when k() is false. With no order set, it does nothing.
     */
    public void cancelOrderLoad() {
        if (order != null && !order.k()) {
            order.e();
        }
    }

    /**
     * Runs the steps in a fixed order. updateSittingPosition must run before updateRating, which
     * reads the seat icon's visibility. Without a crew it clears Glide's memory cache and leaves
     * the views as they are.
     */
    @Override
    public void onContentReady() {
        if (crew != null) {
            updateMark();
            updateNumber();
            updateDriverNames();
            updateDriverPhoto();
            updateCrewImage();
            updateBackground();
            updateSittingPosition();
            updateRating();
            updateEstimate();
            setSpaceVisible(isPlaceholderState());
        } else {
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    /**
     * Accepts null and refreshes at once.
     */
    public void setAvailableCrew(@Nullable Crew crew) {
        this.crew = crew;
        onContentReady();
    }

    public Crew getAvailableCrew() {
        return this.crew;
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        this.subscribeLoadEnd = subscribeLoadEnd;
    }

    /**
     * Built from the subjects held at call time, so resetLoadSubjects must run first for a new
     * load, as ComboCrewInfoView does.
     */
    public p8.b_2 getCrewInfoLoadSubject() {
        return p8.b_2.t(photoLoadSubject.N(), infoLoadSubject.N());
    }

    /**
     * Maps an order state to display text. Null and unknown states give null. The template takes
     * two strings, a prefix and an arrival text.
     */
    public String getStatusText(final String state, final Order content, final String template) {
        if (state == null) {
            return null;
        }

        switch (state) {
            case "crew_at_place":
                return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            // For prepaid content the prefix is left "" when arrival is soon, so "%s %s" gives a
            // leading space before the scheduled text. Non-prepaid or null content gives the fixed
            // arrive-now text.
            case "in_queue":
                if (content != null) {
                    String timeToArrive = "";
                    if (content.isPrepaid()) {
                        if (!content.isArrivingSoon()) {
                            timeToArrive = getContext().getString(R.string.available_crews_status_elapsed_time);
                        }
                        return String.format(template, timeToArrive, content.getScheduledArrivalText());
                    } else {
                        return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                    }
                } else {
                    return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                }
            case "crew_assigned":
                if (content != null) {
                    String elapsedTime = "";
                    if (!content.isArrivingSoon()) {
                        elapsedTime = getContext().getString(R.string.available_crews_status_elapsed_time);
                    }

                    return String.format(template, elapsedTime, content.getArrivalText());
                }
                return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case "moving_to_source_address":
                return getContext().getString(R.string.on_order_status_moving_to_source_address);
            // If OrderManager allows cancelling: preorders show the accepted message with the
            // formatted time, orders with a source crew show checking availability, and others
            // show auto search. Otherwise a pending payment shows the suggested-crew text.
            case "new":
                if (OrderManager.getInstance().canCancelOrder()) {
                    if (content != null && content.isPreorder()) {
                        return getContext().getString(R.string.pre_order_accepted_message, DateParser.formatPreorderTime(content, true));
                    } else if ((content != null ? content.getSourcePoint() : null) != null) {
                        return getContext().getString(R.string.available_crews_status_checking_availability);
                    } else {
                        return getResources().getString(R.string.order_list_state_auto_search);
                    }
                } else if (OrderManager.getInstance().isPaymentStatusPending()) {
                    return getResources().getString(R.string.suggested_crew_msg);
                } else {
                    return getResources().getString(R.string.order_list_state_auto_search);
                }
            case "driver_refused":
            case "waiting_confirm":
                return getContext().getString(R.string.available_crews_status_checking_availability);
            case "client_inside":
                return getContext().getString(R.string.available_crews_status_on_the_way);
        }

        return null;
    }
}
