/*
 * Builds a bottom tab strip from an inflated layout, sends tab clicks to an optional TabListener,
 * and redraws itself each time the base class calls onContentReady while the view is shown. A
 * redraw runs in a fixed order: it notifies the listener, moves the two layout guidelines and
 * group visibilities, raises the view to the stored height, then fills the payment, requirements
 * and pre-order tabs from the shared manager singletons. Highlighting is a separate path.
 * setSelectedTab turns an index into a TabViews ordering whose first entry is the chosen tab, and
 * applyTabSelection highlights that entry and dims the other two. The view holds no data of its
 * own beyond cached child views, the listener and one height value. All content is read from the
 * singletons on each call.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoProvider;

import app.crew.CrewTypeManager;

import java.util.Date;
import java.util.List;

import app.order.OrderManager;

import app.order2.Order2;

import app.payment.PaymentManager;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import time.TimeProvider;

/**
 * Bottom strip of the main menu with up to three tabs: payment type, requirements and pre-order
 * time. Which tabs appear depends on three flags that are read again on every call:
 * PaymentManager.isCashNotBlocked(), RequirementsManager.isEnabled() and
 * OrderManager.isPreOrderEnabled(). Tabs are filled in only when at least two of these flags are set.
 */
public class PaymentOptionsView extends ClientInfoFlagsView implements View.OnClickListener
{
    /**
     * Root of the inflated layout. updateGuidelines clones its constraints, edits the guideline
     * fractions and writes them back.
     */
    private ConstraintLayout rootLayout;

    private Group paymentGroup;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private View paymentTypeTabView;

    private Group requirementsGroup;
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    private View requirementsTabView;

    private Group preOrderTimeGroup;
    private TextView dateTime;
    private TextView flightNumber;
    private TextView preOrderLabel;
    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private View preOrderTimeTabView;

    /**
     * Nullable; every use checks for null before calling. Gets the three tab-click events and a
     * refresh notice at the start of each shown content update.
     */
    private TabListener listener;

    /**
     * Height the view is raised to by applyMaxHeight when it is currently shorter. Zero, the
     * default until setHeight is called, turns that resizing off.
     */
    private int maxHeight;

    public PaymentOptionsView(Context context)
    {
        super(context);
        // Must follow inflation, because the findViewById lookups in findViews only find children
        // that the inflated layout added.
        initView();
    }

    private void initView()
    {
        // attachToRoot is true, so the layout's children become direct children of this view,
        // which is what findViewById searches.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        findViews();
    }

    /**
     * Caches child views, registers this view as the click listener of the three tab areas, and
     * sets the drawables and labels that do not depend on data. Each tab has a full-colour
     * selected icon and a tinted unselected icon; applyTabSelection switches between them by
     * alpha.
     */
    private void findViews()
    {
        rootLayout = findViewById(R.id.root);

        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = findViewById(R.id.payment_type_tab_view);
        paymentTypeTabView.setOnClickListener(this);

        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon = findViewById(R.id.requirements_icon);
        requirementsIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_requirements));
        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getUnselectedIcon(R.drawable.ic_requirements, R.color.secondary_accent_color));
        requirementsCounter = findViewById(R.id.requirements_counter);
        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);

        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);

        OrderManager orderManager = OrderManager.getInstance();
        // The pre-order icons get drawables only if pre-order is enabled when the view is built.
        // updatePreOrderTab never sets these icons.
        if (orderManager.isPreOrderEnabled())
        {
            preOrderTimeIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedIcon(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }

        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);

        dateTime = findViewById(R.id.date_time);
        flightNumber = findViewById(R.id.flight_number);
        preOrderTimeTabView = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);

        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
    }

    /**
     * Paints the requirements counter badge with the accent colour. Only ColorDrawable and
     * GradientDrawable backgrounds are recoloured; any other background type is left as it is.
     */
    private void tintCounterBackground()
    {
        Context context = getContext();
        int accentColor = ContextCompat.getColor(context, R.color.accent);
        if (requirementsCounter.getBackground() instanceof ColorDrawable)
        {
            ColorDrawable circle = (ColorDrawable) requirementsCounter.getBackground();
            if (circle != null)
            {
                circle.setColor(accentColor);
            }
        }
        else if (requirementsCounter.getBackground() instanceof GradientDrawable)
        {
            GradientDrawable circle = (GradientDrawable) requirementsCounter.getBackground();
            if (circle != null)
            {
                circle.setColor(accentColor);
            }
        }
    }

    /**
     * Makes the first entry of tabViews look selected (transparent background, accent title,
     * selected icon opaque, unselected icon hidden) and the second and third look unselected
     * (tab-layer background, secondary-accent title, selected icon hidden). Entries may be null
     * when pre-order is disabled, as built by createTabViews.
     */
    private void applyTabSelection(@NonNull TabViews tabViews, boolean animate)
    {
        int tabBackgroundDefaultColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        // Fully transparent white
        int tabBackgroundSelectedColor = 0x00FFFFFF;
        int tabTextColorDefaultColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        int tabTextColorSelectedColor = ContextCompat.getColor(getContext(), R.color.accent);

        // Hide the unselected icon of the selected tab and show the unselected icons of the other tabs
        if (tabViews.firstIconUnselected != null)
        {
            tabViews.firstIconUnselected.setAlpha(0f);
        }
        if (tabViews.secondIconUnselected != null)
        {
            tabViews.secondIconUnselected.setAlpha(1f);
        }
        if (tabViews.thirdIconUnselected != null)
        {
            tabViews.thirdIconUnselected.setAlpha(1f);
        }

        // The animated path always starts from the opposite state, so a tab that already had the
        // target look still animates from the other colour.
        if (animate)
        {
            AnimationUtils.animateBackgroundColor(tabViews.firstTabView, tabBackgroundDefaultColor, tabBackgroundSelectedColor);
            AnimationUtils.animateTextColor(tabViews.firstTitle, tabTextColorDefaultColor, tabTextColorSelectedColor);
            AnimationUtils.animateAlpha(tabViews.firstIcon, 1f);
        }
        else
        {
            if (tabViews.firstTabView != null)
            {
                tabViews.firstTabView.setBackgroundColor(tabBackgroundSelectedColor);
            }
            if (tabViews.firstTitle != null)
            {
                tabViews.firstTitle.setTextColor(tabTextColorSelectedColor);
            }
            if (tabViews.firstIcon != null)
            {
                tabViews.firstIcon.setAlpha(1f);
            }
        }

        if (animate)
        {
            AnimationUtils.animateBackgroundColor(tabViews.secondTabView, tabBackgroundSelectedColor, tabBackgroundDefaultColor);
            AnimationUtils.animateTextColor(tabViews.secondTitle, tabTextColorSelectedColor, tabTextColorDefaultColor);
            AnimationUtils.animateAlpha(tabViews.secondIcon, 0f);
        }
        else
        {
            if (tabViews.secondTabView != null)
            {
                tabViews.secondTabView.setBackgroundColor(tabBackgroundDefaultColor);
            }
            if (tabViews.secondTitle != null)
            {
                tabViews.secondTitle.setTextColor(tabTextColorDefaultColor);
            }
            if (tabViews.secondIcon != null)
            {
                tabViews.secondIcon.setAlpha(0f);
            }
        }

        if (animate)
        {
            AnimationUtils.animateBackgroundColor(tabViews.thirdTabView, tabBackgroundSelectedColor, tabBackgroundDefaultColor);
            AnimationUtils.animateTextColor(tabViews.thirdTitle, tabTextColorSelectedColor, tabTextColorDefaultColor);
            AnimationUtils.animateAlpha(tabViews.thirdIcon, 0f);
        }
        else
        {
            if (tabViews.thirdTabView != null)
            {
                tabViews.thirdTabView.setBackgroundColor(tabBackgroundDefaultColor);
            }
            if (tabViews.thirdTitle != null)
            {
                tabViews.thirdTitle.setTextColor(tabTextColorDefaultColor);
            }
            if (tabViews.thirdIcon != null)
            {
                tabViews.thirdIcon.setAlpha(0f);
            }
        }

        // The counter badge follows the requirements tab: accent when that tab is the selected
        // first entry, secondary accent otherwise. This step is animated whatever the animate flag
        // says.
        if (tabViews.firstTabView != null)
        {
            if (tabViews.firstTabView.getId() == requirementsTabView.getId())
            {
                AnimationUtils.animateBackgroundColor(requirementsCounter, tabTextColorDefaultColor, tabTextColorSelectedColor);
            }
            else
            {
                AnimationUtils.animateBackgroundColor(requirementsCounter, tabTextColorSelectedColor, tabTextColorDefaultColor);
            }
        }
    }

    /**
     * Only ever grows the view. For example, with getHeight() 0 before the first layout and
     * maxHeight 200, the layout height becomes 200. A view already 250 tall, or a maxHeight of 0,
     * is left unchanged, and nothing happens if the layout params are null.
     */
    private void applyMaxHeight()
    {
        if ((getHeight() < maxHeight) && (maxHeight != 0))
        {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if ((layoutParams != null))
            {
                layoutParams.height = maxHeight;
                setLayoutParams(layoutParams);
                requestLayout();
            }
        }
    }

    /**
     * Places the two guidelines that divide the strip into tab columns and shows or hides each tab
     * group for the current flag combination. With all three flags set, the guidelines sit at
     * thirds (0.333 and 0.666). The three two-flag cases use the pairs 0.5/1, 0.5/0.5 and 0/0.5.
     * With fewer than two flags, every group is GONE and the guidelines go to 0 and 0.1.
     */
    private void updateGuidelines()
    {
        ConstraintSet set = new ConstraintSet();

        boolean isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isPreOrderEnabled = OrderManager.getInstance().isPreOrderEnabled();

        // Cloning first means the set starts from the layout's current constraints, so only the
        // guideline percents change when applyTo writes it back.
        set.clone(rootLayout);

        if (isCashNotBlocked && isRequirementsEnabled && isPreOrderEnabled)
        {
            set.setGuidelinePercent(R.id.guideline_0, 0.333f);
            set.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else if (isRequirementsEnabled && isCashNotBlocked)
        {
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 1f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden tab's views in the layout pass, while GONE (used in other
            // branches) removes them from it. The choice affects how constrained neighbours are
            // measured.
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        }
        else if (isRequirementsEnabled && isPreOrderEnabled)
        {
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else if (isCashNotBlocked && isPreOrderEnabled)
        {
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }

        set.applyTo(rootLayout);

        requestLayout();
    }

    /**
     * Fills the payment tab only when cash is not blocked and at least two features are on;
     * otherwise it clears the tab and hides its group. When payment is not required and the
     * options are not a QR payment, it shows the no-payments icon and text and returns early. The
     * group visibility is then left as updateGuidelines set it.
     */
    private void updatePaymentTab()
    {
        if (PaymentManager.getInstance().isCashNotBlocked() && !hasFewerThanTwoFeatures())
        {
            ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
            ClientInfo clientInfo = clientInfoProvider.getClientInfo();

            if (!PaymentManager.getInstance().isPaymentRequired(clientInfo))
            {
                if (!PaymentManager.getInstance().getPaymentOptions().isQrPayment())
                {
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedIcon(R.drawable.ic_no_payments, R.color.secondary_accent_color));
                    paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_no_payments));
                    paymentTypeName.setText(R.string.no_payments_available_msg);
                    paymentTypeSubtitle.setText(null);

                    return;
                }
            }

            paymentGroup.setVisibility(View.VISIBLE);
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            String selectedPaymentType = paymentOptions.getPaymentType();
            // Switching on a String throws NullPointerException when the value is null, so
            // getPaymentType must return non-null here. A type string matching no case leaves the
            // tab's previous icons and texts in place.
            switch (selectedPaymentType)
            {
                case "card":
                {
                    // Every case except gPay resets the icon to the normal size and margin,
                    // undoing the wide layout a previous gPay render may have applied.
                    setImageLayout(false);
                    BankCard usedBankCard = getUsedBankCard();
                    // A card with no recognised brand, or no card at all, falls back to the
                    // generic bank-card icon. Visa and Mastercard use their own drawables as the
                    // selected icon without going through BitmapUtils.
                    if (usedBankCard != null)
                    {
                        if (usedBankCard.isVisa())
                        {
                            paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_visa, R.color.secondary_accent_color));
                        }
                        else if (usedBankCard.isMastercard())
                        {
                            paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                        }
                        else
                        {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }
                    }
                    else
                    {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_bank_card));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }

                    // ENTITY clients get the entity label. Every other client type gets the family
                    // label when the client is a family member, or a family owner with family
                    // accounts enabled, and the individual label otherwise. In both branches the
                    // subtitle becomes the card title when a card was found.
                    if (clientInfo != null)
                    {
                        switch (clientInfo.getClientType())
                        {
                            case ENTITY:
                                paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                if (usedBankCard != null)
                                {
                                    paymentTypeSubtitle.setText(usedBankCard.getTitle());
                                }
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                break;
                            default:
                                if (isFamilyMemberClient() || (isFamilyOwnerClient() && isFamilyAccountEnabled()))
                                {
                                    paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                }
                                else
                                {
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                }
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                if (usedBankCard != null)
                                {
                                    paymentTypeSubtitle.setText(usedBankCard.getTitle());
                                }
                                break;
                        }
                    }

                    // Runs after the client-type switch so the preference overrides any card title
                    // shown there; moving it earlier would let the switch show the title again.
                    if (AppPreferences.getInstance().isCardNumberHidden())
                    {
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setText(null);
                    }

                    // Card brand images use CENTER_INSIDE so they scale down to fit. The small
                    // cash, QR and cashless icons below use CENTER at their natural size.
                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    break;
                }
                case "qr":
                {
                    setImageLayout(false);

                    paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_qr_small));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_qr_small, R.color.secondary_accent_color));
                    paymentTypeName.setText(R.string.select_payment_options_qr_title);
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);

                    break;
                }
                case "cash":
                {
                    setImageLayout(false);

                    paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_cash_small));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                    paymentTypeName.setText(R.string.statistics_cash_text);
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);

                    break;
                }
                case "cashless_n_cash":
                // Both cashless types share one rendering. If the client is neither business nor
                // individual, the icons are left unchanged from the previous render.
                case "cashless":
                {
                    setImageLayout(false);

                    if (isBusinessClient())
                    {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_acc_business_large));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                    }
                    else if (isIndividualClient())
                    {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getSelectedPaymentIcon(R.drawable.ic_individual));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getUnselectedPaymentIcon(R.drawable.ic_individual, R.color.secondary_accent_color));
                    }

                    // Without client info, only the subtitle is set, to the individual label; the
                    // title keeps whatever the previous render left.
                    if (clientInfo != null)
                    {
                        paymentTypeSubtitle.setText(clientInfo.getAccountName());
                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                        switch (clientInfo.getClientType())
                        {
                            case ENTITY:
                                paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                break;
                            default:
                                if ((clientInfo.isFamilyOwner() && isFamilyAccountEnabled()) || clientInfo.isFamilyMember())
                                {
                                    paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                }
                                else
                                {
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                }
                                break;
                        }
                    }
                    else
                    {
                        paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                    }

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);

                    break;
                }
                case "gPay":
                {
                    // The only case that uses the enlarged icon. The unselected variant is built
                    // on a white background, and CENTER_CROP fills the larger box.
                    setImageLayout(true);

                    paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    Drawable iconUnselected = BitmapUtils.getUnselectedIconWithBackground(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                    paymentTypeIconUnselected.setImageDrawable(iconUnselected);
                    paymentTypeName.setText("Google Pay");
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                    paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    break;
                }
            }
        }
        else
        {
            // Clears every payment view so stale content cannot show if the group becomes visible
            // again before the next update.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the same gate as the payment tab. The label and icons are set again on every call
     * because the disabled branch clears them.
     */
    private void updateRequirementsTab()
    {
        if (RequirementsManager.getInstance().isEnabled() && !hasFewerThanTwoFeatures())
        {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(BitmapUtils.getSelectedIcon(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(BitmapUtils.getUnselectedIcon(R.drawable.ic_requirements, R.color.secondary_accent_color));

            requirementsGroup.setVisibility(View.VISIBLE);

            CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
            // With no current crew type, the method returns with the group visible and the counter
            // left as the previous call set it.
            if (currentCrewType == null)
            {
                return;
            }

            // The counter shows how many requirements this call returns for the current crew type,
            // for example "3" for three items. A null or empty result hides the counter and clears
            // its text.
            List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(currentCrewType, true, false);
            if (requirements != null && !requirements.isEmpty())
            {
                requirementsCounter.setText(String.valueOf(requirements.size()));
                // Tinting comes before the counter is shown, so the badge never appears with its
                // previous background colour.
                tintCounterBackground();
                requirementsCounter.setVisibility(View.VISIBLE);
            }
            else
            {
                requirementsCounter.setVisibility(View.INVISIBLE);
                requirementsCounter.setText(null);
            }
        }
        else
        {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the tab and clears its texts when pre-order is disabled or fewer than two features are
     * on. Otherwise it shows the draft order's time unless the draft is set to "now". The flight
     * number is shown only when flight numbers are enabled and the draft has a non-empty one.
     */
    private void updatePreOrderTab()
    {
        OrderManager orderManager = OrderManager.getInstance();
        if (!orderManager.isPreOrderEnabled() || hasFewerThanTwoFeatures())
        {
            dateTime.setText(null);
            flightNumber.setText(null);

            preOrderLabel.setText(null);

            dateTime.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
            return;
        }

        preOrderLabel.setText(R.string.requirements_views_pre_order_time);

        Order2 order = orderManager.getDraft();

        if (!order.isTimeNow())
        {
            Date orderPreOrderTime = order.getOrderTime();
            TimeProvider timeProvider = TimeProvider.getInstance();
            // Formats the draft's order time through the shared TimeProvider; the false argument
            // is passed through unchanged.
            String dateTimeFormatted = timeProvider.formatDateTime(orderPreOrderTime, false);
            dateTime.setText(dateTimeFormatted);
            dateTime.setVisibility(View.VISIBLE);

            if (orderManager.isFlightNumberEnabled() && !TextUtils.isEmpty(order.getFlightNumber()))
            {
                flightNumber.setText(order.getFlightNumber());
                flightNumber.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            dateTime.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            flightNumber.setText(null);
            flightNumber.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Family members look up the card by their owner id and card id in the payment options. All
     * other clients get the options' selected card. Returns null when there is no client info or
     * no payment options.
     */
    @Nullable
    private BankCard getUsedBankCard()
    {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo != null)
        {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null)
            {
                if (clientInfo.isFamilyMember())
                {
                    return paymentOptions.findCard(clientInfo.getOwnerId(), clientInfo.getCardId());
                }
                else
                {
                    return paymentOptions.getSelectedCard();
                }
            }
        }

        return null;
    }

    /**
     * Scales the payment icon box by 1.4 when wide, using the icon_size dimension. For example, an
     * icon_size of 24 px gives 24 × 1.4 = 33.6, truncated to 33 px, with the small top margin; the
     * normal case keeps 24 px and the medium margin. Only the selected icon's params are changed;
     * the unselected icon is merely asked to re-layout.
     */
    private void setImageLayout(boolean shouldBeWide)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        params.height = (int) (getResources().getDimension(R.dimen.icon_size) * (shouldBeWide ? 1.4f : 1.0));
        params.width = (int) (getResources().getDimension(R.dimen.icon_size) * (shouldBeWide ? 1.4f : 1.0));
        if (shouldBeWide)
        {
            params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
        }
        else
        {
            params.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        }

        paymentTypeIcon.setLayoutParams(params);
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    @NonNull
    private TabViews createTabViews(int firstTabType)
    {
        TabViews tabViews;
        OrderManager orderManager = OrderManager.getInstance();
        boolean isPreOrderEnabled = orderManager.isPreOrderEnabled();

        switch (firstTabType)
        {
            case 1:
                tabViews = new TabViews(
                        paymentTypeTabView,
                        requirementsTabView,
                        isPreOrderEnabled ? preOrderTimeTabView : null,
                        paymentTypeName,
                        requirementsLabel,
                        isPreOrderEnabled ? preOrderLabel : null,
                        paymentTypeIcon,
                        requirementsIcon,
                        isPreOrderEnabled ? preOrderTimeIcon : null,
                        paymentTypeIconUnselected,
                        requirementsIconUnselected,
                        isPreOrderEnabled ? preOrderTimeIconUnselected : null
                );
                break;
            case 2:
                tabViews = new TabViews(
                        isPreOrderEnabled ? preOrderTimeTabView : null,
                        requirementsTabView,
                        paymentTypeTabView,
                        isPreOrderEnabled ? preOrderLabel : null,
                        requirementsLabel,
                        paymentTypeName,
                        isPreOrderEnabled ? preOrderTimeIcon : null,
                        paymentTypeIcon,
                        requirementsIcon,
                        isPreOrderEnabled ? preOrderTimeIconUnselected : null,
                        paymentTypeIconUnselected,
                        requirementsIconUnselected
                );
                break;
            case 0:
            default:
                tabViews = new TabViews(
                        requirementsTabView,
                        paymentTypeTabView,
                        isPreOrderEnabled ? preOrderTimeTabView : null,
                        requirementsLabel,
                        paymentTypeName,
                        isPreOrderEnabled ? preOrderLabel : null,
                        requirementsIcon,
                        paymentTypeIcon,
                        isPreOrderEnabled ? preOrderTimeIcon : null,
                        requirementsIconUnselected,
                        paymentTypeIconUnselected,
                        isPreOrderEnabled ? preOrderTimeIconUnselected : null
                );
                break;
        }

        return tabViews;
    }


    /**
     * Does nothing unless isShown() is true, which needs this view and all its ancestors to be
     * visible and attached to a window. The listener is notified before the layout and tab
     * contents are rebuilt from the managers.
     */
    @Override
    protected void onContentReady()
    {
        if (isShown())
        {
            if (listener != null)
            {
                listener.onMenuRefresh();
            }

            updateGuidelines();
            applyMaxHeight();

            updatePaymentTab();
            updateRequirementsTab();
            updatePreOrderTab();
        }
    }

    /**
     * Returns true exactly when at least two of the three flags are set, so it always gives the
     * opposite answer to hasFewerThanTwoFeatures.
     */
    public boolean hasTwoOrMoreFeatures()
    {
        boolean isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isPreOrderEnabled = OrderManager.getInstance().isPreOrderEnabled();

        if (isCashNotBlocked && isRequirementsEnabled && isPreOrderEnabled)
        {
            return true;
        }
        else if (isCashNotBlocked && isRequirementsEnabled)
        {
            return true;
        }
        else if (isRequirementsEnabled && isPreOrderEnabled)
        {
            return true;
        }
        else if (isCashNotBlocked && isPreOrderEnabled)
        {
            return true;
        }

        return false;
    }

    /**
     * Counts the set flags. For example, with cash not blocked, requirements off and pre-order on,
     * the count is 2, so the result is false and the tabs are filled.
     */
    public boolean hasFewerThanTwoFeatures()
    {
        int count = 0;

        count += PaymentManager.getInstance().isCashNotBlocked() ? 1 : 0;
        count += RequirementsManager.getInstance().isEnabled() ? 1 : 0;
        count += OrderManager.getInstance().isPreOrderEnabled() ? 1 : 0;

        return count < 2;
    }

    /**
     * Only stores the value; it takes effect at the next onContentReady that runs while the view
     * is shown.
     */
    public void setHeight(int height)
    {
        maxHeight = height;
    }

    /**
     * Index 0 selects requirements, or payment if requirements are off. Index 1 selects payment,
     * or pre-order when cash is blocked, even if pre-order is disabled; in that case the first
     * entry's views are all null. Index 2 selects pre-order only when it is enabled. Any other
     * index, or a case with no match, changes nothing. A selection is always animated.
     */
    public void setSelectedTab(int tabIdx)
    {

        boolean isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isPreOrderEnabled = OrderManager.getInstance().isPreOrderEnabled();

        TabViews tabViews = null;
        switch (tabIdx)
        {
            case 0:
                if (isRequirementsEnabled)
                {
                    tabViews = createTabViews(0);
                }
                else if (isCashNotBlocked)
                {
                    tabViews = createTabViews(1);
                }
                break;
            case 1:
                if (isCashNotBlocked)
                {
                    tabViews = createTabViews(1);
                }
                else
                {
                    tabViews = createTabViews(2);
                }
                break;
            case 2:
                if (isPreOrderEnabled)
                {
                    tabViews = createTabViews(2);
                }
                break;
            default:
                break;
        }

        if (tabViews != null)
        {
            applyTabSelection(tabViews, true);
        }
    }

    public void setListener(@Nullable TabListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the id of the clicked view. Clicks on views with other ids are ignored, as
        // are all clicks while no listener is set.
        switch (v.getId())
        {
            case R.id.requirements_tab_view:
                if (listener != null)
                {
                    listener.onRequirementsTabClick();
                }
                break;
            case R.id.payment_type_tab_view:
                if (listener != null)
                {
                    listener.onPaymentTabClick();
                }
                break;
            case R.id.pre_order_time_tab_view:
                if (listener != null)
                {
                    listener.onPreOrderTabClick();
                }
                break;
        }
    }

    /**
     * Holds one tab ordering for applyTabSelection: the first entry is the tab to highlight and
     * the second and third are the tabs to dim. Pre-order entries may be null.
     */
    private static class TabViews
    {
        View firstTabView;
        View secondTabView;
        View thirdTabView;
        TextView firstTitle;
        TextView secondTitle;
        TextView thirdTitle;
        ImageView firstIcon;
        ImageView secondIcon;
        ImageView thirdIcon;
        ImageView firstIconUnselected;
        ImageView secondIconUnselected;
        ImageView thirdIconUnselected;

        TabViews(View firstTabView, View secondTabView, View thirdTabView,
                 TextView firstTitle, TextView secondTitle, TextView thirdTitle,
                 ImageView firstIcon, ImageView secondIcon, ImageView thirdIcon,
                 ImageView firstIconUnselected, ImageView secondIconUnselected, ImageView thirdIconUnselected)
        {
            this.firstTabView = firstTabView;
            this.secondTabView = secondTabView;
            this.thirdTabView = thirdTabView;
            this.firstTitle = firstTitle;
            this.secondTitle = secondTitle;
            this.thirdTitle = thirdTitle;
            this.firstIcon = firstIcon;
            this.secondIcon = secondIcon;
            this.thirdIcon = thirdIcon;
            this.firstIconUnselected = firstIconUnselected;
            this.secondIconUnselected = secondIconUnselected;
            this.thirdIconUnselected = thirdIconUnselected;
        }
    }

    /**
     * Implemented by the owner of this view. onMenuRefresh runs at the start of every content
     * update that happens while the view is shown; the other three methods run on taps on the
     * matching tab area.
     */
    public interface TabListener
    {
        void onMenuRefresh();

        void onPaymentTabClick();

        void onPreOrderTabClick();

        void onRequirementsTabClick();
    }
}
