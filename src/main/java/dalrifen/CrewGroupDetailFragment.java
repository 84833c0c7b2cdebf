/*
 * Shows one CrewType's detail page: group name, picture, subtitle, price lines, a tariff
 * description as plain text or HTML, an info button and a tariff-change banner. newInstance keeps
 * the crew type in a field. onViewCreated binds the views, which also sets the strike-through,
 * scroll listener and overscroll mode, and then runs each updater once through updateAll. The
 * price and banner updaters read the OrderManager, PaymentManager, AppPreferences and AppSettings
 * singletons as they are at that moment. The resumed flag decides whether scroll changes are
 * reported to the PageListener.
 */
package dalrifen;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.k_2;

import app.payment.PaymentManager;

import com.bumptech.glide.b_2;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.CrewGroupView;

import app.order.OrderManager;

import app.order2.Order2;
import app.order2.PreliminaryOrder;

import app.address3.AddressBeforeCreating;

import app.crew.CrewTypeManager;

import settings.AppSettings;

import app.zones.VtmInfo;

import vtm.VtmGroupProvider;

import auth.AuthStorage;

import app.util.DisplayUtils;
import app.util.HtmlUtils;
import app.util.IntentUtils;

import m1.e_2;

import n1.h_2;

import v0.a_2;

import x0.q_2;

import app.base.BaseFragment;

public class CrewGroupDetailFragment extends BaseFragment {

    private ConstraintLayout rootLayout;

    private TextView groupNameView;
    private TextView currentPriceView;
    private TextView priceWithDiscountView;
    private TextView minPriceView;

    private ImageView crewTypeImage;
    private TextView tariffCarsView;

    private TextView tariffDescView;
    private WebView tariffHtmlDescView;
    private NestedScrollView tariffDescScroll;
    private ProgressBar imageLoadWaitBar;
    private View tariffIncSeparator;

    private TextView tariffIncMsgView;
    private TextView tariffIncCommentView;
    private ImageView incImageView;
    private Group tariffIncGroup;

    private ProgressBar pageLoadBar;

    private ImageButton infoImageView;

    /**
     * Receives two flags from updateScrollArrows while resumed, and (true, true) from onPause.
     */
    private CrewGroupView.PageListener scrollListener;
    /**
     * True only between onResume and onPause; scroll events outside that window are dropped.
     */
    private boolean resumed;

    private CrewType crewType;

    public static CrewGroupDetailFragment newInstance(CrewType crewType) {
        CrewGroupDetailFragment fragment = new CrewGroupDetailFragment();
        fragment.crewType = crewType;
        return fragment;
    }

    public void setScrollListener(CrewGroupView.PageListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Must follow bindViews, since every updater writes to the bound views.
        updateAll();
    }

    @Override
    public void onPause() {
        // Cleared first so that late scroll events stop reporting, then the listener is given
        // (true, true) for the paused page.
        resumed = false;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(true, true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Recomputed on resume because scroll changes made while paused were not reported.
        updateScrollArrows();
    }

    /**
     * updateMinCostText and updateMinPrice both write minPriceView. Where updateMinPrice sets it,
     * its later call decides the final text and visibility.
     */
    private void updateAll() {
        if (crewType != null) {
            updateGroupName();
            loadCrewImage();
            updateMinCostText();
            updateMinPrice();
            updateCrewTypeDescription();
            updateTariffDescription();
            updateInfoButton();
            updateTariffIncrease();
        }
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.root);
        groupNameView = view.findViewById(R.id.crew_group_name);
        currentPriceView = view.findViewById(R.id.current_price);
        priceWithDiscountView = view.findViewById(R.id.price_with_discount);
        minPriceView = view.findViewById(R.id.min_price);
        crewTypeImage = view.findViewById(R.id.crew_type_image);
        tariffCarsView = view.findViewById(R.id.tariff_cars);
        tariffDescView = view.findViewById(R.id.tariff_desc);
        tariffHtmlDescView = view.findViewById(R.id.tariff_html_desc);
        tariffIncMsgView = view.findViewById(R.id.tariff_inc_msg);
        tariffIncCommentView = view.findViewById(R.id.tariff_inc_comment);
        incImageView = view.findViewById(R.id.inc_image_view);
        tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
        infoImageView = view.findViewById(R.id.info_image_view);
        imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);
        tariffIncSeparator = view.findViewById(R.id.tariff_inc_separator);
        pageLoadBar = view.findViewById(R.id.page_load_bar);

        // Set once at bind time, so any text later put into priceWithDiscountView appears crossed
        // out.
        strikePriceThrough();
        setupScrollListener();
        setupOverScrollMode();
    }

    private void updateCrewTypeDescription() {
        TextView cardView = tariffCarsView;

        String subtitleText = null;

        // The subtitle shows for every non-custom crew, and for custom crews only in offline mode.
        // Otherwise the view is cleared with null.
        if ((crewType != null && !crewType.isCustomCrew()) ||
                (crewType != null && AppPreferences.getInstance().isOfflineMode())) {
            subtitleText = crewType.getSubtitle();
        }

        cardView.setText(subtitleText);
    }

    private void strikePriceThrough() {
        priceWithDiscountView.setPaintFlags(
                priceWithDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
        );
    }

    private void setupScrollListener() {
        tariffDescScroll.setOnScrollChangeListener(this::onScrollChanged);
    }

    private void onScrollChanged(
            NestedScrollView scrollView,
            int x,
            int y,
            int oldX,
            int oldY
    ) {
        if (resumed) {
            updateScrollArrows();
        }
    }

    private void updateScrollArrows() {
        boolean canScrollDown = tariffDescScroll.canScrollVertically(1);
        boolean canScrollUp = tariffDescScroll.canScrollVertically(-1);
        if (scrollListener != null) {
            // canScrollVertically(1) tests downward and (-1) upward. Text that fits with no
            // scrolling gives (true, false); a long page scrolled to its bottom gives (false,
            // true); the middle of a long page gives (true, true).
            scrollListener.onScrollStateChanged(canScrollDown || !canScrollUp, canScrollUp);
        }
    }

    private void setupOverScrollMode() {
        // Only API levels above R (30) get overscroll effects; older versions get none.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            tariffDescScroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            tariffDescScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void updateTariffDescription() {
        // Non-empty HTML wins over the plain description, and the two views are toggled so only
        // one shows.
        if (hasTariffHtml()) {
            loadTariffHtml();
            tariffHtmlDescView.setVisibility(View.VISIBLE);
            tariffDescView.setVisibility(View.GONE);
        } else {
            tariffDescView.setVisibility(View.VISIBLE);
            tariffHtmlDescView.setVisibility(View.GONE);
            // With no crew type the plain text view keeps whatever text it had.
            if (crewType != null) {
                tariffDescView.setText(crewType.getTariffDescription());
            }
        }
    }

    private void updateInfoButton() {
        View.OnClickListener listener = null;
        // The button shows only when the crew has a plain or HTML description, hasTariffInfo finds
        // a token and the app is online. Otherwise it is hidden, and passing a null listener also
        // removes any earlier click handler.
        if (crewType != null &&
                (!TextUtils.isEmpty(crewType.getTariffDescription()) ||
                        !TextUtils.isEmpty(crewType.getTariffHtml())) &&
                hasTariffInfo() && !AppPreferences.getInstance().isOfflineMode()) {
            infoImageView.setVisibility(View.VISIBLE);
            listener = this::openTariffs;
        } else {
            infoImageView.setVisibility(View.GONE);
        }
        infoImageView.setOnClickListener(listener);
    }

    private void openTariffs(View v) {
        TariffsActivity.start(getContext());
    }

    private void loadTariffHtml() {
        // Settings are reapplied on each load before content is set: JavaScript and DOM storage
        // on, pinch zoom on with the on-screen controls hidden, a wide viewport and no caching. An
        // initial scale of 0 leaves scaling to the WebView default.
        tariffHtmlDescView.getSettings().setJavaScriptEnabled(true);
        tariffHtmlDescView.getSettings().setDomStorageEnabled(true);
        tariffHtmlDescView.getSettings().setBuiltInZoomControls(true);
        tariffHtmlDescView.getSettings().setDisplayZoomControls(false);
        tariffHtmlDescView.getSettings().setUseWideViewPort(true);
        tariffHtmlDescView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        tariffHtmlDescView.setInitialScale(0);
        tariffHtmlDescView.setWebChromeClient(new WebChromeClient());
        tariffHtmlDescView.setWebViewClient(IntentUtils
                .createWebViewClient(pageLoadBar, getContext()));
        // Loaded from a string with no base URL after HtmlUtils.prepareHtml. An empty string
        // stands in when the crew type is missing.
        tariffHtmlDescView.loadDataWithBaseURL(
                null,
                HtmlUtils.prepareHtml(crewType != null ? crewType.getTariffHtml() : ""),
                "text/html",
                "utf-8",
                null
        );
        // The handler consumes the event, and long clicks and haptic feedback are also switched
        // off.
        tariffHtmlDescView.setOnLongClickListener(CrewGroupDetailFragment::onTariffHtmlLongClick);
        tariffHtmlDescView.setLongClickable(false);
        tariffHtmlDescView.setHapticFeedbackEnabled(false);
    }

    // Swallows long clicks so the page's text cannot be selected.
    private static boolean onTariffHtmlLongClick(View v) {
        return true;
    }

    private boolean hasTariffHtml() {
        return crewType != null && !TextUtils.isEmpty(crewType.getTariffHtml());
    }

    private void loadCrewImage() {
        // The picture's bottom is pinned to the subtitle's top before the load result is known.
        // updateCrewImageLayout undoes this when there is no picture.
        hideCrewImage();

        imageLoadWaitBar.setVisibility(View.VISIBLE);

        // Expects a non-null URL. An empty one skips loading, hides the picture and the wait bar
        // and switches straight to the picture-less layout.
        if (crewType.getImageUrl().isEmpty()) {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            updateCrewImageLayout();
        } else {
            Context app = TaxophoneApplication.instance();
            // Requested size is half the screen width by three quarters of that. A 1080 px wide
            // screen gives 540 x 405.
            int px = DisplayUtils.getScreenWidth() / 2;
            int py = (int) (px * 0.75);
            int width = px;
            int height = py;
            b_2.u(app)
                    .u(crewType.getImageUrl())
                    .Y(width, height)
                    .H0(new e_2<Drawable>() {
                        @Override
                        public boolean a(
                                q_2 e,
                                Object model,
                                h_2<Drawable> target,
                                boolean isFirstResource
                        ) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            updateCrewImageLayout();
                            return false;
                        }

                        @Override
                        public boolean b(
                                Drawable resource,
                                Object model,
                                h_2<Drawable> target,
                                a_2 dataSource,
                                boolean isFirstResource
                        ) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .E0(crewTypeImage);
        }
    }

    private void hideCrewImage() {
        // Cloning the current constraints first means applyTo changes only this one connection.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(crewTypeImage.getId(), ConstraintSet.BOTTOM, tariffCarsView.getId(), ConstraintSet.TOP, 0);
        set.applyTo(rootLayout);

        rootLayout.requestLayout();
    }

    private void updateCrewImageLayout() {
        // k_2.a is called on the root only while the fragment is visible, before the constraints
        // change.
        if (isVisible()) {
            k_2.a(rootLayout);
        }

        Context app = TaxophoneApplication.instance();
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);

        // The picture's bottom link is cleared and the subtitle is anchored below top_guideline
        // with medium_margin, so the subtitle no longer depends on the picture.
        set.clear(crewTypeImage.getId(), ConstraintSet.BOTTOM);

        set.connect(
                tariffCarsView.getId(),
                ConstraintSet.TOP,
                R.id.top_guideline,
                ConstraintSet.BOTTOM,
                (int) app.getResources().getDimension(R.dimen.medium_margin)
        );
        set.applyTo(rootLayout);

        rootLayout.requestLayout();
    }

    private void updateGroupName() {
        if (crewType != null) {
            groupNameView.setText(crewType.getGroupName());
        }
    }

    private void updateMinCostText() {
        // Custom, hidden and unselectable crews clear the text and return early, leaving
        // visibility unchanged.
        if (crewType != null && (crewType.isCustomCrew() || crewType.isHidden())) {
            minPriceView.setText(null);
            return;
        }

        if (crewType != null && !crewType.isSelectable()) {
            minPriceView.setText(null);
            return;
        }

        // With a preliminary order, this crew's positive preliminary cost and a paid order, the
        // minimum price is hidden.
        if (OrderManager.getInstance().getPreliminaryOrder() != null) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo != null &&
                    preliminaryInfo.getCostFor(crewType).getCost() > 0.00
                    && OrderManager.getInstance().isOrderPaid()) {
                minPriceView.setText(null);
                minPriceView.setVisibility(View.GONE);
                return;
            }
        }

        // The draft must exist here, because its destination is read without a check.
        Order2 draft = OrderManager.getInstance().getDraft();
        AddressBeforeCreating destination = draft.getDestination();
        boolean noDestination = (destination == null);

        // Hidden when offline or a destination is set, provided canShowPreliminaryCost allows it.
        // With tariffs enabled, the minimal cost is shown through formatSum without touching
        // visibility. Otherwise a positive minimal cost is formatted with formatPrice and shown,
        // and zero hides the line.
        if ((AppPreferences.getInstance().isOfflineMode() || !noDestination) && canShowPreliminaryCost()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
        } else if (OrderManager.getInstance().isTariffEnabled()) {
            String formatString = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
            String costText = String.format(formatString, PaymentManager.getInstance().formatSum(getMinimalCost()));
            minPriceView.setText(costText);
        } else if (getMinimalCost() > 0.00) {
            String formatString = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
            String costText = String.format(formatString, PaymentManager.getInstance().formatPrice(getMinimalCost()));
            minPriceView.setText(costText);
            minPriceView.setVisibility(View.VISIBLE);
        } else {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
        }
    }

    private void updateMinPrice() {
        // Offline mode or a custom crew, together with canShowPreliminaryCost, hides the minimum
        // price before any other check.
        if ((AppPreferences.getInstance().isOfflineMode() || this.crewType.isCustomCrew()) &&
                canShowPreliminaryCost()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        if (this.crewType != null && this.crewType.isHidden()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        if (this.crewType != null && !this.crewType.isSelectable()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        if (AppPreferences.getInstance().isOfflineMode() && canShowPreliminaryCost()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);
            return;
        }

        // The current price is cleared when there is no preliminary info, the preliminary cost may
        // not be shown, crew selection is off, or AppSettings hides prices. In these cases the
        // struck-through view is left as it was.
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        if (info == null || !this.canShowPreliminaryCost() ||
                !OrderManager.getInstance().isCrewSelectEnabled()) {
            currentPriceView.setText(null);
            return;
        }

        if (!AppSettings.getInstance().isPriceVisible()) {
            currentPriceView.setText(null);
            return;
        }

        CrewType crewType = this.crewType;
        // A DefaultCrewType receives the current requirements flag before its cost is looked up.
        if (crewType instanceof ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType) {
            crewType.setRequirementsEnabled(OrderManager.getInstance().isRequirementsEnabled());
        }

        OrderPreliminaryInfo.CrewTypeCost cost = info.getCostFor(this.crewType);

        String sign = "";

        boolean isIncTariff = cost.getTariffKind()
                == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDecTariff = cost.getTariffKind()
                == OrderPreliminaryInfo.TariffKind.REDUCED;

        // Marked as estimated only when the info is estimated, the crew is a normal or super
        // group, and the tariff is neither increased nor reduced.
        boolean estimated = info.isEstimated() &&
                isNormalOrSuperGroup(crewType) &&
                !isIncTariff && !isDecTariff;

        // Non-fixed positive costs get a "~" prefix. A non-fixed cost of 350 becomes "~" followed
        // by the formatted 350, while a fixed cost or 0 gets no prefix.
        if (!crewType.isFixedCost() && cost.getCost() > 0) {
            sign = "~";
        }

        // With tariffs enabled the cost goes through formatSum, and priceWithDiscountView is not
        // touched.
        if (OrderManager.getInstance().isTariffEnabled()) {
            String price = PaymentManager.getInstance().formatSum(cost.getCost());
            currentPriceView.setText(String.format("%1$s%2$s", sign, price));
        } else {
            double adjustedCost = PaymentManager.getInstance().clampToOptions(cost.getCost());
            // If clampToOptions changes the cost and a payment is selected, the raw cost goes to
            // the struck-through view (only for selectable crews) and the clamped value becomes
            // the current price. For example, if 347 were clamped to 350, "~347" would be crossed
            // out beside "~350".
            if (adjustedCost != cost.getCost() && PaymentManager.getInstance().isPaymentSelected()) {
                String price = PaymentManager.getInstance().formatPrice(cost.getCost());
                if (crewType.isSelectable()) {
                    priceWithDiscountView.setText(String.format("%1$s%2$s", sign, price));
                } else {
                    priceWithDiscountView.setText(null);
                }

                price = PaymentManager.getInstance().formatPrice(adjustedCost);
                currentPriceView.setText(String.format("%1$s%2$s", sign, price));
            } else {
                String price = PaymentManager.getInstance().formatPrice(cost.getCost());
                currentPriceView.setText(String.format("%1$s%2$s", sign, price));

                // An unchanged cost shows a single price and hides the struck-through view.
                priceWithDiscountView.setText(null);
                priceWithDiscountView.setVisibility(View.GONE);
            }
        }

        // Estimated, increased or reduced prices use the accent colour; all others use
        // vtm_info_text_color.
        if (estimated || isIncTariff || isDecTariff) {
            currentPriceView.setTextColor(
                    ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent)
            );
        } else {
            currentPriceView.setTextColor(
                    ContextCompat.getColor(TaxophoneApplication.instance(), R.color.vtm_info_text_color)
            );
        }

    }

    private void updateTariffIncrease() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        // The banner is built only with preliminary info for a crew that is not hidden and whose
        // tariff is visible. Otherwise the group, comment and separator are hidden and the message
        // text is left as it was.
        if (info != null && !crewType.isHidden() && crewType.isTariffVisible()) {
            OrderPreliminaryInfo.CrewTypeCost cost = info.getCostFor(crewType);
            boolean isIncTariff = false;
            // Only normal or super groups can get the prize banner. Inside SelectCrewActivity it
            // follows isChatAllowed; elsewhere it follows whether the info is estimated.
            if (isNormalOrSuperGroup(crewType) &&
                    (getContext() instanceof SelectCrewActivity)) {
                isIncTariff = OrderManager.getInstance().isChatAllowed();
            } else if (isNormalOrSuperGroup(crewType) && info.isEstimated()) {
                isIncTariff = true;
            }

            boolean isTariffVisible = isIncTariff
                    || cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED
                    || cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            tariffIncGroup.setVisibility(isTariffVisible ? View.VISIBLE : View.GONE);

            tariffIncSeparator.setVisibility(isTariffVisible ? View.VISIBLE : View.GONE);

            // The prize banner takes priority: its title replaces the increased or reduced wording
            // and the comment is hidden.
            if (isIncTariff) {
                tariffIncMsgView.setText(R.string.prize_trip_title);
                tariffIncCommentView.setText(null);
                tariffIncCommentView.setVisibility(View.GONE);
            } else {
                if (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED) {
                    tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
                } else if (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED) {
                    tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
                } else {
                    tariffIncMsgView.setText(null);
                }

                String comment = cost.getTariffComment();
                // The comment shows only when it is non-empty and the banner is visible.
                if (!TextUtils.isEmpty(comment) && isTariffVisible) {
                    tariffIncCommentView.setText(comment);
                    tariffIncCommentView.setVisibility(View.VISIBLE);
                } else {
                    tariffIncCommentView.setText(null);
                    tariffIncCommentView.setVisibility(View.GONE);
                }
            }

            // The icon follows the same priority as the message: prize, then increased, then
            // reduced. With none of these the image is cleared and the method returns.
            int id = 0;

            if (isIncTariff) {
                id = R.drawable.ic_tariff_prize;
            } else if (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED) {
                id = R.drawable.icon_tariff_increased;
            } else if (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED) {
                id = R.drawable.icon_tariff_decreased;
            } else {
                incImageView.setImageBitmap(null);
                return;
            }

            Drawable drawable = BitmapUtils.getDrawable(id);
            incImageView.setImageDrawable(drawable);
            return;
        }

        tariffIncGroup.setVisibility(View.GONE);
        tariffIncCommentView.setVisibility(View.GONE);
        tariffIncSeparator.setVisibility(View.GONE);
    }

    private boolean isNormalOrSuperGroup(CrewType crewType) {
        if (crewType == null) {
            return false;
        }
        // Null, and any group property other than NORMAL or SUPER_GROUP, give false.
        return crewType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                || crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
    }

    private boolean hasTariffInfo() {
        VtmInfo vtm = VtmGroupProvider.getInstance().getCurrentVtmInfo();
        // True when AuthStorage holds a non-empty token for the current VtmInfo.
        return !TextUtils.isEmpty(AuthStorage.getInstance().getTokenFor(vtm));
    }

    private double getMinimalCost() {
        if (crewType != null) {
            double cost;
            // With the taxi feature the crew's preliminary cost is used, and missing info gives 0.
            // Otherwise the crew's own minimum cost is used. Negatives are raised to 0, so -5
            // becomes 0.
            if (OrderManager.getInstance().isTaxiFeature()) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo == null) {
                    return 0.0d;
                }
                OrderPreliminaryInfo.CrewTypeCost cost2 = preliminaryInfo.getCostFor(crewType);
                cost = cost2.getCost();
            } else {
                cost = crewType.getMinCost();
            }
            return Math.max(cost, 0.0d);
        }
        return 0.0d;
    }

    private boolean canShowPreliminaryCost() {
        OrderManager orderManager = OrderManager.getInstance();
        Order2 draft = orderManager.getDraft();
        PreliminaryOrder preliminaryOrder = orderManager.getPreliminaryOrder();
        // With a preliminary order, card payment enabled and an active order, the answer is just
        // whether the order is paid.
        if (preliminaryOrder != null && orderManager.isCardPaymentEnabled() && orderManager.isOrderActive()) {
            return orderManager.isOrderPaid();
        }

        AddressBeforeCreating firstAddress = orderManager.getDeparture();
        AddressBeforeCreating destination = draft.getDestination();
        boolean isCrewSelectEnabled = OrderManager.getInstance().isCrewSelectEnabled();
        // A departure counts only when it exists with a non-empty title. A destination is required
        // only when crew selection is enabled.
        boolean hasDeparture = firstAddress != null && !firstAddress.isTitleEmpty();
        boolean hasDestination = destination != null && !destination.isTitleEmpty();
        boolean noDeparture = !hasDeparture;
        boolean needToChooseAddress = (noDeparture) || (isCrewSelectEnabled && !hasDestination);
        boolean isOffline = AppPreferences.getInstance().isOfflineMode();
        boolean isBusCrew = CrewTypeManager.getInstance().isBusCrew();
        // Every condition must hold. A paid online order with a departure, crew selection on but
        // no destination, gets needToChooseAddress true and so returns false.
        return orderManager.isOrderPaid() && !isOffline && !needToChooseAddress && !isBusCrew && !orderManager.hasOrderCost();
    }
}
