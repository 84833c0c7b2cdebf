/*
 * Shows each crew type as a RecyclerView row with its name, a plain or HTML description, a picture
 * loaded with Glide, cost text and a tariff marker icon. onBindViewHolder passes the item to
 * CrewViewHolder.bind, which runs a fixed chain of binders. The cost binders read order, payment
 * and preference state from the OrderManager, PaymentManager and AppPreferences singletons, not
 * from the item alone. Holders share the adapter's selectedPosition, which is written when a row
 * matches CrewTypeManager's current crew type. The WebView callbacks read it to decide whether a
 * tap in an HTML description selects the row or follows a link. setCrewTypes must be called before
 * any row can be bound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.address3.AddressBeforeCreating;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order2;
import app.order2.PreliminaryOrder;
import app.payment.PaymentManager;
import app.util.DisplayUtils;
import app.util.HtmlUtils;
import app.util.IntentUtils;
import app.util.NumberUtils;

import preferences.AppPreferences;

import logging.ErrorReporter;

import n1.h_2;

import x0.q_2;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

public class CrewGroupAdapter extends BaseRecyclerAdapter<CrewGroupAdapter.CrewViewHolder> {
    /**
     * Holds the child views of one list_item_crew row and fills them for a single crew type; its
     * binders read and write the enclosing adapter's fields, so a holder only works inside its
     * adapter.
     */
    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;

        private final ImageView iconView;
        private final TextView nameView;
        private final TextView costView;
        private final TextView finalCostView;
        private final ProgressBar progressBar;
        private final TextView descView;
        private final WebView htmlDescView;
        private final ImageView tariffIconView;

        /**
         * Looks each child up once by id, so rebinding a recycled row does no view searches; a
         * layout without one of these ids leaves that field null.
         */
        public CrewViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.crew_group_name);
            costView = itemView.findViewById(R.id.crew_group_cost);
            finalCostView = itemView.findViewById(R.id.crew_group_final_cost);
            progressBar = itemView.findViewById(R.id.image_load_wait_bar);
            iconView = itemView.findViewById(R.id.crew_group_image);
            descView = itemView.findViewById(R.id.crew_group_desc);
            htmlDescView = itemView.findViewById(R.id.crew_group_html_desc);
            tariffIconView = itemView.findViewById(R.id.inc_image_view);
        }

        /**
         * Attached only for rows with an HTML description; for the other rows bindName hides the
         * WebView.
         */
        private void setupWebTouch(CrewType crewType) {
            if (hasHtmlDescription(crewType)) {
                htmlDescView.setOnTouchListener((v, event) -> onWebTouch(v, event));
            }
        }

        /**
         * Returns true only when every one of these holds: the order is paid, costs are not
         * disabled in preferences, the departure has a title, the destination has a title if crew
         * selection is enabled, the price does not depend on distance, and the order has no cost
         * yet. Example: with crew selection disabled and no destination, a paid order with a
         * titled departure and a fixed-price crew type still gives true. getDraft must not return
         * null here.
         */
        private boolean isCostVisible(CrewType crewType) {
            OrderManager orderManager = OrderManager.getInstance();
            Order2 draft = orderManager.getDraft();
            AddressBeforeCreating firstAddress = orderManager.getDeparture();
            AddressBeforeCreating lastAddress = draft.getDestination();

            boolean isCrewSelectEnabled = OrderManager.getInstance().isCrewSelectEnabled();

            boolean isFirstAddressEmpty = firstAddress == null || firstAddress.isTitleEmpty();
            // The destination only counts as empty while crew selection is enabled; otherwise this
            // stays false whatever the destination holds.
            boolean isLastAddressEmpty = isCrewSelectEnabled && (lastAddress == null || lastAddress.isTitleEmpty());

            boolean disableCosts = AppPreferences.getInstance().isCostsDisabled();
            boolean isCurrentPriceDependsOnDistance = crewType != null && crewType.isPriceDependsOnDistance();

            return orderManager.isOrderPaid() &&
                    !disableCosts &&
                    !isFirstAddressEmpty &&
                    !isLastAddressEmpty &&
                    !isCurrentPriceDependsOnDistance &&
                    !orderManager.hasOrderCost();
        }

        /**
         * A new client is built on every setupWebView call. Its callbacks read the row's position
         * from the WebView tag at call time rather than from a captured value, so they follow
         * whatever position the holder was last tagged with.
         */
        private WebViewClient createWebViewClient() {
            return new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Only the row at selectedPosition reports a finished page, so pages that
                    // finish loading in other rows stay silent.
                    if (pageListener != null && getBoundPosition() == selectedPosition) {
                        pageListener.onPageLoaded(selectedPosition);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    int position = getBoundPosition();
                    // A link tapped in a row that is untagged (-1) or not selected becomes a click
                    // on the whole row, and returning true swallows the navigation, so the first
                    // tap selects the crew type instead of opening the link.
                    if (position == -1 || position != selectedPosition) {
                        itemView.performClick();
                        return true;
                    } else {
                        // In the selected row, a non-empty URL is handed to an IntentUtils helper
                        // picked by its prefix and the WebView is told not to load it; a null or
                        // empty URL returns false and is left to the WebView.
                        if (url != null && !url.isEmpty()) {
                            ErrorReporter errorReporter = ErrorReporter.getInstance();

                            if (url.startsWith("")) {
                                IntentUtils.openUri(context, url);
                            } else if (url.startsWith("mailto")) {
                                IntentUtils.openUri(context, url);
                            } else if (url.startsWith("callto:")) {
                                IntentUtils.makeCall(context, url, errorReporter);
                            } else if (url.startsWith("intent") || url.startsWith("market")) {
                                IntentUtils.openIntent(context, url, errorReporter);
                            } else if (url.startsWith("http")) {
                                IntentUtils.openBrowser(context, url, errorReporter);
                            }
                            return true;
                        }
                    }

                    return false;
                }
            };
        }

        /**
         * Reapplies the settings on every bind, because a recycled holder keeps the same WebView,
         * then loads the prepared HTML from a string with no base URL. The cache mode follows the
         * adapter's useWebCache flag. Long presses go to onWebLongClick, which consumes them, and
         * long-click haptics are turned off.
         */
        private void setupWebView(CrewType crewType) {
            htmlDescView.getSettings().setJavaScriptEnabled(true);
            htmlDescView.getSettings().setDomStorageEnabled(true);
            htmlDescView.getSettings().setBuiltInZoomControls(true);
            htmlDescView.getSettings().setDisplayZoomControls(false);
            htmlDescView.getSettings().setUseWideViewPort(true);
            htmlDescView.getSettings().setCacheMode(useWebCache ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_NO_CACHE);
            htmlDescView.setInitialScale(0);
            htmlDescView.setWebChromeClient(new WebChromeClient());
            htmlDescView.setWebViewClient(createWebViewClient());
            htmlDescView.loadDataWithBaseURL(null, HtmlUtils.prepareHtml(crewType != null ? crewType.getHtmlDescription() : ""),
                    "text/html", "utf-8", null);
            htmlDescView.setOnLongClickListener(CrewViewHolder::onWebLongClick);
            htmlDescView.setLongClickable(false);
            htmlDescView.setHapticFeedbackEnabled(false);
        }

        /**
         * For a row other than the selected one, each touch is replayed on the row view so the row
         * sees the press and click; returning false lets the WebView still handle the same event.
         */
        private boolean onWebTouch(View v, MotionEvent event) {
            if (getBoundPosition() != selectedPosition) {
                itemView.onTouchEvent(event);
            }
            return false;
        }

        /**
         * Always returns true, so every long press on the description is consumed here.
         */
        private static boolean onWebLongClick(View v) {
            return true;
        }

        /**
         * Reads the position that applySelection stored as the WebView tag: an Integer such as 3
         * becomes "3" through toString and then 3 through NumberUtils.toInt. An untagged view
         * gives -1.
         */
        private int getBoundPosition() {
            Object tag = htmlDescView.getTag();
            if (tag != null) {
                return NumberUtils.toInt(tag.toString());
            } else {
                return -1;
            }
        }

        /**
         * A row whose crew type equals CrewTypeManager's current one gets the selected background
         * and becomes selectedPosition. A non-matching row does not reset selectedPosition, so it
         * keeps the last matched position. The tag is written only for rows with an HTML
         * description, the rows whose WebView callbacks read it.
         */
        private void applySelection(CrewType crewType, int position) {
            if (crewType.equals(CrewTypeManager.getInstance().getCurrentCrewType())) {
                itemView.setBackgroundResource(R.drawable.super_group_background_selected);
                selectedPosition = position;
            } else {
                itemView.setBackgroundResource(R.drawable.super_group_background);
            }

            if (hasHtmlDescription(crewType)) {
                htmlDescView.setTag(position);
            }
        }

        /**
         * With no image URL, the picture and spinner are hidden and the description is placed
         * under the tariff icon view. Otherwise the picture stays INVISIBLE, keeping its layout
         * space, while the spinner shows and Glide loads the URL; the listener callbacks then swap
         * the spinner for the final state. A null crew type leaves all three views as the previous
         * bind left them.
         */
        private void loadIcon(CrewType crewType) {
            if (crewType != null) {
                if (crewType.getImageUrl().isEmpty()) {
                    iconView.setImageDrawable(null);
                    iconView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    setIconConstraint(R.id.inc_image_view, hasHtmlDescription(crewType) ?
                            R.id.crew_group_html_desc : R.id.crew_group_desc);
                } else {
                    iconView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    // Every picture is decoded at the fixed thumbWidth by thumbHeight size,
                    // computed once for the class.
                    Glide.with(context)
                            .load(crewType.getImageUrl())
                            .diskCacheStrategy(x0.j_2.d)
                            .override(thumbWidth, thumbHeight)
                            .listener(new m1.e_2<Drawable>() {
                                @Override
                                public boolean a(q_2 e, Object model, h_2<Drawable> target, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    iconView.setVisibility(View.GONE);
                                    setIconConstraint(R.id.inc_image_view, hasHtmlDescription(crewType) ?
                                            R.id.crew_group_html_desc : R.id.crew_group_desc);
                                    return false;
                                }

                                @Override
                                public boolean b(Drawable resource, Object model, h_2<Drawable> target, v0.a_2 dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    iconView.setVisibility(View.VISIBLE);
                                    setIconConstraint(R.id.crew_group_image, hasHtmlDescription(crewType) ?
                                            R.id.crew_group_html_desc : R.id.crew_group_desc);
                                    return false;
                                }
                            })
                            .into(iconView);
                }
            }
        }

        /**
         * Fills the cost views for a crew type whose cost bindCosts judged visible. Nothing is
         * shown unless preliminary info exists, isCostVisible holds and crew selection is enabled.
         * In tariff mode the cost is formatted with formatSum. Otherwise clampToOptions may move
         * the cost. When it does and a payment is selected, the exact cost is struck through at
         * half opacity and the moved value goes to costView, each only when isShowCost allows. For
         * example, a cost of 347 moved to 350 shows 347 crossed out next to 350. When the cost is
         * not moved, only the exact cost is shown.
         */
        private void bindFinalCost(CrewType crewType) {
            if ((AppPreferences.getInstance().isCostsDisabled() || crewType.isCostHidden()) && isCostVisible(crewType)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else if (AppPreferences.getInstance().isCostsDisabled() && isCostVisible(crewType)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

                if (preliminaryInfo != null && isCostVisible(crewType)
                        && OrderManager.getInstance().isCrewSelectEnabled()) {
                    if (crewType instanceof DefaultCrewType) {
                        // A DefaultCrewType gets the current requirements flag from OrderManager
                        // on every bind, before its cost is looked up.
                        crewType.setRequirementsEnabled(OrderManager.getInstance().isRequirementsEnabled());
                    }

                    // The returned cost is read without a null check, so getCostFor must supply
                    // one here.
                    OrderPreliminaryInfo.CrewTypeCost cost = preliminaryInfo.getCostFor(crewType);
                    String currencySign = !crewType.isCostPrefixHidden() && cost.getCost() > 0 ? "" : "";

                    if (OrderManager.getInstance().isTariffEnabled()) {
                        String formattedPrice =
                                PaymentManager.getInstance().formatSum(cost.getCost());

                        if (crewType.isShowCost()) {
                            finalCostView.setText(String.format("", currencySign, formattedPrice));
                            finalCostView.setVisibility(View.VISIBLE);
                        } else {
                            finalCostView.setText(null);
                            finalCostView.setVisibility(View.GONE);
                        }
                    } else {
                        double roundedCost = PaymentManager.getInstance().clampToOptions(cost.getCost());
                        if (roundedCost != cost.getCost() && PaymentManager.getInstance().isPaymentSelected()) {
                            String formattedCost =
                                    PaymentManager.getInstance().formatPrice(cost.getCost());

                            if (crewType.isShowCost()) {
                                finalCostView.setText(String.format("", currencySign, formattedCost));
                                // The strike-through flag and reduced alpha stay on the view, so
                                // the unmoved branch below clears the flag and restores full alpha
                                // when a recycled holder is rebound.
                                finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                finalCostView.setAlpha(0.5f);
                            } else {
                                finalCostView.setText(null);
                                finalCostView.setVisibility(View.GONE);
                            }

                            String formattedRoundedCost =
                                    PaymentManager.getInstance().formatPrice(roundedCost);

                            if (crewType.isShowCost()) {
                                costView.setText(String.format("", currencySign, formattedRoundedCost));
                                costView.setVisibility(View.VISIBLE);
                            } else {
                                costView.setText(null);
                                costView.setVisibility(View.GONE);
                            }
                        } else {
                            String formattedCost =
                                    PaymentManager.getInstance().formatPrice(cost.getCost());

                            if (crewType.isShowCost()) {
                                finalCostView.setText(String.format("", currencySign, formattedCost));
                                finalCostView.setVisibility(View.VISIBLE);
                            } else {
                                finalCostView.setText(null);
                                finalCostView.setVisibility(View.GONE);
                            }

                            costView.setText(null);
                            costView.setVisibility(View.GONE);
                            finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            finalCostView.setAlpha(1f);
                        }
                    }

                    // Increased or reduced tariffs tint costView with the accent color; any other
                    // kind resets it to the primary text color, which a recycled holder needs
                    // after showing a tinted cost.
                    boolean isTariffIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    boolean isTariffDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                    if (isTariffIncreased || isTariffDecreased) {
                        costView.setTextColor(ContextCompat.getColor(
                                TaxophoneApplication.instance(), R.color.accent));
                    } else {
                        costView.setTextColor(ContextCompat.getColor(
                                TaxophoneApplication.instance(), R.color.primary_text_color));
                    }
                } else {
                    // Without preliminary info, a visible cost or crew selection, only the text is
                    // cleared and the view keeps its current visibility.
                    finalCostView.setText(null);
                }
            }
        }

        /**
         * Shows either the HTML description in the WebView or the plain description text, never
         * both; the HTML is reloaded on every bind through setupWebView.
         */
        private void bindName(CrewType crewType) {
            if (hasHtmlDescription(crewType)) {
                setupWebView(crewType);
                nameView.setText(crewType.getName());
                htmlDescView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
            } else {
                nameView.setText(crewType.getName());
                descView.setText(crewType.getDescription());
                htmlDescView.setVisibility(View.GONE);
                descView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Chooses one marker in priority order: prize, then increased tariff, then reduced tariff;
         * if none applies, the view is hidden. Distance-priced crew types and missing preliminary
         * info hide it at once, and the BUSES, DELIVERY, PARTNER and FRAME_PARTNER groups never
         * get a marker. Example: a NORMAL group with a prize and an INCREASED tariff shows the
         * prize icon.
         */
        private void bindTariffIcon(CrewType crewType) {
            if (crewType != null && crewType.isPriceDependsOnDistance()) {
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) {
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            // The cost is read without a null check, so getCostFor must supply one for every crew
            // type that reaches here.
            OrderPreliminaryInfo.CrewTypeCost cost = preliminaryInfo.getCostFor(crewType);
            boolean hasPrize = crewType != null && preliminaryInfo.hasPrize() &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.BUSES &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.DELIVERY &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.PARTNER &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
            boolean isTariffIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED &&
                    crewType != null &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.BUSES &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.DELIVERY &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.PARTNER &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
            boolean isTariffDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED &&
                    crewType != null &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.BUSES &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.DELIVERY &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.PARTNER &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;

            int iconResId;
            if (hasPrize) {
                iconResId = R.drawable.ic_tariff_prize;
            } else if (isTariffIncreased) {
                iconResId = R.drawable.icon_tariff_increased;
            } else if (isTariffDecreased) {
                iconResId = R.drawable.icon_tariff_decreased;
            } else {
                tariffIconView.setImageDrawable(null);
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            Drawable icon = BitmapUtils.getDrawable(iconResId);
            tariffIconView.setImageDrawable(icon);
            tariffIconView.setVisibility(View.VISIBLE);
        }

        /**
         * Fills the cost views when the exact preliminary cost is not shown. Distance-priced crew
         * types clear and hide both views. Otherwise costView is cleared and hidden, any
         * strike-through from an earlier bind is removed, and a hidden or uncalculated cost just
         * clears the text. A paid order whose preliminary cost for this crew type is above zero
         * hides the final cost; the remaining cases may show a minimal-cost text.
         */
        private void bindPlainCost(CrewType crewType) {
            if (crewType != null && crewType.isPriceDependsOnDistance()) {
                costView.setText(null);
                finalCostView.setText(null);
                costView.setVisibility(View.GONE);
                finalCostView.setVisibility(View.GONE);
            } else {
                costView.setText(null);
                costView.setVisibility(View.GONE);
                finalCostView.setPaintFlags(finalCostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                if (crewType != null && crewType.isCostHidden()) {
                    finalCostView.setText(null);
                } else if (crewType != null && crewType.isCostNotCalculated()) {
                    finalCostView.setText(null);
                } else {
                    PreliminaryOrder order = OrderManager.getInstance().getPreliminaryOrder();
                    OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                    if (order != null && preliminaryInfo != null && preliminaryInfo.getCostFor(crewType).getCost() > 0
                            && OrderManager.getInstance().isOrderPaid()) {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    } else {
                        AddressBeforeCreating firstAddress = OrderManager.getInstance().getDraft().getDestination();
                        boolean disableCosts = AppPreferences.getInstance().isCostsDisabled();
                        boolean isFirstAddressEmpty = firstAddress == null;
                        // && binds tighter than ||, so this reads as (costs enabled and no
                        // destination) or cost not visible. Example: costs disabled, a destination
                        // set and isCostVisible false still give true, so the minimal cost is
                        // shown.
                        if (!disableCosts && isFirstAddressEmpty || !isCostVisible(crewType)) {
                            PaymentManager paymentManager = PaymentManager.getInstance();
                            // In tariff mode the minimal-cost text is set even for a zero minimal
                            // cost and visibility is left alone; in the other mode a zero minimal
                            // cost hides the view.
                            if (OrderManager.getInstance().isTariffEnabled()) {
                                if (crewType != null) {
                                    String format = String.format(
                                            TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                            PaymentManager.getInstance().formatSum(crewType.getMinimalCost()));

                                    if (crewType.isShowCost()) {
                                        finalCostView.setText(format);
                                    } else {
                                        finalCostView.setText(null);
                                    }
                                }
                            } else {
                                if (crewType != null && crewType.getMinimalCost() > 0) {
                                    String format = String.format(
                                            TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                            paymentManager.formatPrice(crewType.getMinimalCost()));

                                    if (crewType.isShowCost()) {
                                        finalCostView.setText(format);
                                        finalCostView.setVisibility(View.VISIBLE);
                                    } else {
                                        finalCostView.setText(null);
                                        finalCostView.setVisibility(View.GONE);
                                    }
                                } else {
                                    finalCostView.setText(null);
                                    finalCostView.setVisibility(View.GONE);
                                }
                            }

                            // The text color is only updated when preliminary info exists;
                            // otherwise the view keeps the color from its previous bind.
                            if (preliminaryInfo != null) {
                                OrderPreliminaryInfo.CrewTypeCost cost = preliminaryInfo.getCostFor(crewType);
                                boolean isTariffIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                                boolean isTariffDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                                // The prize tint applies only to crew types whose group is not
                                // NORMAL.
                                boolean hasPrize = crewType != null && preliminaryInfo.hasPrize()
                                        && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL;

                                if (isTariffIncreased || isTariffDecreased || hasPrize) {
                                    Context context = TaxophoneApplication.instance();
                                    finalCostView.setTextColor(ContextCompat.getColor(
                                            context, R.color.accent));
                                } else {
                                    finalCostView.setTextColor(ContextCompat.getColor(
                                            CrewGroupAdapter.this.context, R.color.primary_text_color));
                                }
                            }
                        } else {
                            finalCostView.setText(null);
                            finalCostView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Picks the plain path when the cost is not visible, not calculated, or preliminary cost
         * is disabled, and the final-cost path otherwise. crewType must be non-null, which bind
         * ensures.
         */
        private void bindCosts(CrewType crewType) {
            if (!isCostVisible(crewType) || crewType.isCostNotCalculated() || crewType.isPreliminaryCostDisabled()) {
                bindPlainCost(crewType);
            } else {
                bindFinalCost(crewType);
            }
        }

        private void limitDescriptionLines() {
            descView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    descView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (descView.getLineCount() > 200) {
                        int lastCharShown = descView.getLayout().getLineEnd(199);
                        String text = descView.getText().subSequence(0, lastCharShown - 200) + "...";
                        descView.setText(text);
                        descView.setLines(200);
                    } else {
                        descView.setLines(descView.getLineCount());
                    }
                }
            });
        }

        /**
         * Full opacity only when the current crew type matches this item by both id and name.
         * Everything else, including the case with no current crew type, is drawn at half opacity.
         */
        private void applyAlpha(CrewType item) {
            float alpha;
            CrewType selectedItem = CrewTypeManager.getInstance().getCurrentCrewType();
            if (selectedItem != null && item != null &&
                    selectedItem.getId().equals(item.getId()) &&
                    selectedItem.getName().equals(item.getName())) {
                alpha = 1f;
            } else {
                alpha = 0.5f;
            }
            nameView.setAlpha(alpha);
            finalCostView.setAlpha(alpha);
            iconView.setAlpha(alpha);
            descView.setAlpha(alpha);
            costView.setAlpha(alpha);
            tariffIconView.setAlpha(alpha);
        }

        /**
         * Does nothing unless the row root is a ConstraintLayout. It copies the current
         * constraints, connects the top of view resId to the bottom of view id, and applies the
         * set back, so other constraints stay as they were. Example: (inc_image_view,
         * crew_group_desc) places the plain description under the tariff icon.
         */
        private void setIconConstraint(int id, int resId) {
            if (itemView instanceof ConstraintLayout) {
                ConstraintLayout layout = (ConstraintLayout) itemView;

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout);
                constraintSet.connect(resId, ConstraintSet.TOP, id, ConstraintSet.BOTTOM);
                constraintSet.applyTo(layout);
            }
        }

        // Applying data to view
        void bind(CrewType item, int position) {
            // A null item leaves the holder showing whatever it was last bound to.
            if (item == null) {
                return;
            }

            bindName(item);
            applySelection(item, position);
            loadIcon(item);
            CrewGroupAdapter.this.setupItemView(itemView, position);
            limitDescriptionLines();
            applyAlpha(item);
            // bindCosts runs after applyAlpha, so where bindFinalCost sets the alpha of
            // finalCostView (0.5 when struck through, 1 when not), that value replaces the
            // selection alpha.
            bindCosts(item);
            bindTariffIcon(item);
            setupWebTouch(item);
        }
    }

    /**
     * Notified with selectedPosition when the selected row's HTML description finishes loading.
     */
    public interface PageLoadListener {
        void onPageLoaded(int position);
    }

    /**
     * Computed once when the class loads: 40% of the screen width, and half of that for the
     * height. A 1080-pixel-wide screen gives 432 by 216; the int cast drops any fraction.
     */
    private final static int thumbWidth = (int) (DisplayUtils.getScreenWidth() * 0.4);
    private final static int thumbHeight = (int) (thumbWidth * 0.5);

    /**
     * Used for Glide, IntentUtils and one text color lookup, and fixed at construction.
     */
    private final Context context;
    /**
     * The list passed to setCrewTypes is kept as is, not copied.
     */
    private List<CrewType> crewTypes;
    private PageLoadListener pageListener;
    /**
     * Position of the row last found to match the current crew type; it stays -1 until one does.
     */
    private int selectedPosition = -1; // Текущая выбранная страница (класс)
    /**
     * Makes setupWebView use LOAD_CACHE_ELSE_NETWORK when true and LOAD_NO_CACHE when false.
     */
    private boolean useWebCache = true;

    public CrewGroupAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null crew type and a null or empty HTML string both count as having no HTML description.
     */
    private boolean hasHtmlDescription(CrewType crewType) {
        return crewType != null && !TextUtils.isEmpty(crewType.getHtmlDescription());
    }

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position) {
        // Indexes the list directly, so setCrewTypes must have supplied a list that covers
        // position.
        holder.bind(crewTypes.get(position), position);
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.list_item_crew, parent, false);

        return new CrewViewHolder(view);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        // Every row is rebound, because the whole list may have changed.
        notifyDataSetChanged();
    }

    public void setPageListener(PageLoadListener listener) {
        this.pageListener = listener;
    }

    @Override
    public int getItemCount() {
        // With no list yet, the RecyclerView shows no rows instead of dereferencing null.
        if (crewTypes != null) {
            return crewTypes.size();
        } else {
            return 0;
        }
    }
}
