/*
 * Shows a list of CrewType entries with an icon, a name, a tariff badge and a price, and reports
 * taps and the measured item size through CrewTypeListener. Binding reads shared state from the
 * CrewTypeManager, OrderManager and PaymentManager singletons. The current crew type decides which
 * item is highlighted and drawn at full opacity, and the preliminary cost info decides the price
 * text and the badge. Binding can also change that state, because isSelected selects the first
 * list entry in CrewTypeManager when the current type is not in the list. The bound selected
 * item's root view and position are recorded for callers, and the item size is measured on binds
 * while a listener is set until a positive size is found.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import settings.AppSettings;

import recycler.BaseRecyclerAdapter;

public class CrewTypeAdapter extends BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeViewHolder> {
    /**
     * The format string is read once, when the class is initialised, through the application
     * instance, so TaxophoneApplication.instance() must already be available before this class is
     * first used.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
    private List<CrewType> crewTypes = new ArrayList<>();
    private CrewTypeListener listener;
    /**
     * Last tapped item; onItemClick compares the next tap against it to tell a repeat tap from a
     * new selection. It is cleared by clearSelection or after a repeat tap is reported.
     */
    private CrewType selectedCrewType;
    /**
     * Written by updateAvailability with the last bound item that counted as selected.
     */
    private CrewType activeCrewType;
    /**
     * Badge drawables are loaded on first use and then shared by every holder of this adapter.
     */
    private Drawable increasedIcon;
    private Drawable decreasedIcon;
    private Drawable prizeIcon;
    /**
     * Root layout and position of the most recently bound item that isSelected accepted; they keep
     * their last values when no bound item is selected.
     */
    private View selectedView;
    private int selectedPosition;
    /**
     * Measured size of one item; both stay zero until a bind with a listener measures positive
     * values.
     */
    private int itemHeight;
    private int itemWidth;

    /**
     * True only when estimation is enabled in settings, preliminary cost is on, the type neither
     * hides its price nor has options, the current order has a tariff that does not hide its cost,
     * and no cost calculation is running.
     */
    private boolean isCostEstimated(CrewType crewType) {
        return AppSettings.getInstance().isCostEstimationEnabled() && OrderManager.getInstance().isPreliminaryCostEnabled()
                && OrderManager.getInstance().isPreliminaryCostEnabled() && !crewType.isPriceHidden()
                && !crewType.hasOptions() && OrderManager.getInstance().getCurrentOrder().getTariff() != null
                && !OrderManager.getInstance().getCurrentOrder().getTariff().isCostHidden()
                && !OrderManager.getInstance().isCostCalculating();
    }

    @Override
    public int getItemCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        } else {
            return 0;
        }
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_crew_type_new, viewGroup, false);
        return new CrewTypeViewHolder(view);
    }

    public void clearSelection() {
        selectedCrewType = null;
    }

    /**
     * With preliminary cost enabled, the cost comes from the preliminary info entry for this type,
     * or stays zero while no info exists; otherwise it is the type's minimal cost. Negative values
     * are clamped, so -50 yields 0, and callers can test "> 0" to decide whether to show a price
     * at all.
     */
    private double getCostValue(CrewType crewType) {
        if (crewType != null) {
            double cost = 0;
            if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
                OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (orderPreliminaryInfo != null) {
                    OrderPreliminaryInfo.CrewTypeCost crewCost = orderPreliminaryInfo.getCostFor(crewType);
                    cost = crewCost.getCost();
                }
            } else {
                cost = crewType.getMinimalCost();
            }

            return Math.max(cost, 0);
        }

        return 0d;
    }

    public View getSelectedView() {
        return selectedView;
    }
    public int getSelectedPosition() { return selectedPosition; }

    @Override
    public void onBindViewHolder(CrewTypeViewHolder holder, int i) {
        // The holder is marked not recyclable, so RecyclerView drops it when it leaves the screen
        // instead of rebinding it to another position.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(i), i);

        // Measurement runs only while either size is still zero. Once both are positive, later
        // binds skip it. If a measurement returns zero, the listener is not called and the next
        // bind tries again.
        if (listener != null && (itemWidth == 0 || itemHeight == 0)) {
            itemHeight = AnimationUtils.measureHeight(holder.getRootLayout());
            itemWidth = AnimationUtils.measureWidth(holder.getRootLayout());

            if (itemHeight > 0 && itemWidth > 0) {
                listener.onItemSizeMeasured(itemHeight, itemWidth);
            }
        }
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        // A null argument becomes an empty list, so getItemCount and onBindViewHolder work on zero
        // items.
        this.crewTypes = (crewTypes != null) ? crewTypes : new ArrayList<>();
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    /**
     * onBeforeCrewTypeSelected is always called right before onCrewTypeClick for a new selection.
     * onCrewTypeClickedAgain reports a repeat tap on an expandable type or one with options.
     * onItemSizeMeasured reports the first positive item size.
     */
    public interface CrewTypeListener {
        void onCrewTypeClick(CrewType type);

        void onCrewTypeClickedAgain(CrewType type);

        void onBeforeCrewTypeSelected();

        void onItemSizeMeasured(int height, int width);
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView crewImage;
        private final ImageView incImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final ConstraintLayout root;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;
        public CrewTypeViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);

            // Taps are taken from the dedicated clickable child view, not from the whole item
            // view.
            itemView.findViewById(R.id.clickable).setOnClickListener(v -> onItemClick(v));
        }

        private View getRootLayout() {
            return root;
        }
        /**
         * Fills the name, icon, badge and price, records the item if it is selected, then resets
         * the border and applies opacity; a null type leaves the views as they were.
         */
        void bind(CrewType crewType, final int position) {
            if (crewType != null) {
                // The flag is OR-ed into the existing paint flags on every bind, so the old price
                // in priceWithDiscount is always struck through and other flags are kept.
                strikeThroughPrice();
                // A super type shows the current crew type's name only when the current type's
                // matching type has the same name as this item; otherwise it shows the placeholder
                // "---". Example: if the current type maps to a super type named like this item,
                // the item shows the current type's own name.
                if (crewType.isSuperType()) {
                    CrewType preCrewType = getCurrentCrewType();
                    if (preCrewType != null && preCrewType.getName().equals(crewType.getName())) {
                        CrewType currentType = CrewTypeManager.getInstance().getCurrentCrewType();
                        if (currentType != null) {
                            typeName.setText(currentType.getName());
                        } else {
                            typeName.setText(crewType.getName());
                        }
                    } else {
                        typeName.setText("---");
                    }
                } else {
                    typeName.setText(crewType.getName());
                }

                bindIcon(crewType);

                // A prize badge takes precedence over the increased and reduced badges. Increased
                // is checked before reduced, and with neither the image is cleared and made
                // INVISIBLE, so the row keeps its layout space.
                if (isPrizeTariff(crewType)) {
                    if (prizeIcon == null) {
                        prizeIcon = BitmapUtils.getDrawable(R.drawable.ic_tariff_prize);
                    }
                    incImage.setImageDrawable(prizeIcon);
                }
                else {
                    boolean shouldChangePrice = isIncreasedTariff(crewType);
                    boolean cheaperThanNormal = isReducedTariff(crewType);
                    if (shouldChangePrice) {
                        if (increasedIcon == null) {
                            increasedIcon = BitmapUtils.getDrawable(R.drawable.icon_tariff_increased);
                        }
                        incImage.setImageDrawable(increasedIcon);
                    } else if (cheaperThanNormal) {
                        if (decreasedIcon == null) {
                            decreasedIcon = BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
                        }
                        incImage.setImageDrawable(decreasedIcon);
                    }
                    else {
                        incImage.setImageDrawable(null);
                    }

                    incImage.setVisibility(shouldChangePrice || cheaperThanNormal ? View.VISIBLE : View.INVISIBLE);
                }

                bindPrice(crewType);

                // isSelected may also switch the global selection to the first list entry before
                // answering.
                if (isSelected(crewType)) {
                    selectedView = root;
                    selectedPosition = position;
                }

                // The border always gets the unselected background; selection is shown through
                // opacity in updateAvailability.
                borderView.setBackgroundResource(R.drawable.rounded_corners_background_unselected);
                updateAvailability(crewType);
            }
        }

        /**
         * Maps the current crew type to its matching type through CrewTypeManager, or returns null
         * when there is no current type.
         */
        private CrewType getCurrentCrewType() {
            CrewType activeCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
            if (activeCrewType != null) {
                return CrewTypeManager.getInstance().getMatchingCrewType(activeCrewType);
            }
            return null;
        }

        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        private CrewType getFirstCrewType() {
            if (crewTypes != null && !crewTypes.isEmpty()) {
                return crewTypes.get(0);
            }

            return null;
        }

        /**
         * If the current type, or for a sub type its matching type, is not in the list, the first
         * list entry is selected in CrewTypeManager and used instead, so binding any item can
         * change the global selection. In simple mode and for non-super types, selection compares
         * ids. A super type counts as selected when the current type's matching type has the same
         * name, or when there is no matching type and the current type equals this item.
         */
        private boolean isSelected(CrewType crewType) {
            CrewType activeCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
            if (!isInCrewTypes(activeCrewType)) {
                CrewType firstCrewType = getFirstCrewType();
                if (firstCrewType != null) {
                    CrewTypeManager.getInstance().selectCrewType(firstCrewType);
                    activeCrewType = firstCrewType;
                }
            }

            boolean result;
            if (OrderManager.getInstance().isSimpleCrewTypeMode()) {
                result = activeCrewType != null && crewType.getId().equals(activeCrewType.getId());
            } else {
                if (crewType.isSuperType()) {
                    CrewType preCrewType = CrewTypeManager.getInstance().getMatchingCrewType(activeCrewType);
                    result = (preCrewType != null && crewType.getName().equals(preCrewType.getName()));
                    result |= (preCrewType == null && activeCrewType != null && activeCrewType.equals(crewType));
                } else {
                    result = activeCrewType != null && crewType.getId().equals(activeCrewType.getId());
                }
            }

            return result;
        }

        /**
         * Example: tapping an expandable type that is already selectedCrewType reports
         * onCrewTypeClickedAgain and clears selectedCrewType, so the next tap counts as a new
         * selection. A repeat tap on a plain non-super type does nothing. A super type is reported
         * as newly selected on every tap that the first branch does not catch.
         */
        private void onItemClick(View view) {
            // getAdapterPosition returns -1 when the holder has no current position, so the range
            // check drops such taps.
            int position = getAdapterPosition();
            if (position >= 0 && position < crewTypes.size()) {
                CrewType crewType = crewTypes.get(position);
                if (selectedCrewType != null && selectedCrewType.getId().equals(crewType.getId()) &&
                        (crewType.isExpandable() || crewType.hasOptions())) {
                    if (listener != null) {
                        listener.onCrewTypeClickedAgain(crewType);
                        selectedCrewType = null;
                    }
                } else if (selectedCrewType == null || !selectedCrewType.equals(crewType)
                    || crewType.isSuperType()) {
                    selectedCrewType = crewType;
                    if (listener != null) {
                        listener.onBeforeCrewTypeSelected();
                        listener.onCrewTypeClick(crewType);
                    }
                }
            }
        }

        /**
         * Sub types are first resolved to their matching type, recursively, before the list
         * lookup. The lookup uses contains, and therefore CrewType.equals; a null type gives
         * false.
         */
        private boolean isInCrewTypes(CrewType crewType) {
            if (crewType != null) {
                if (crewType.isSubType()) {
                    CrewType preCrewType = CrewTypeManager.getInstance().getMatchingCrewType(crewType);
                    return isInCrewTypes(preCrewType);
                }

                return crewTypes != null && crewTypes.contains(crewType);
            }

            return false;
        }

        /**
         * Only NORMAL and SUPER_GROUP types can be reduced. In super group mode a super type takes
         * the tariff kind of the current crew type, and only when that current type maps back to
         * this super type. In every other case the type's own cost entry decides, and there is no
         * result without preliminary info.
         */
        private boolean isReducedTariff(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return false;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                return false;
            }

            if (OrderManager.getInstance().isSuperGroupMode() && crewType.isSuperType()) {
                CrewType crewTypes = CrewTypeManager.getInstance().getCurrentCrewType();
                if (crewTypes != null) {
                    if (crewTypes.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                            crewTypes.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                        return false;
                    }

                    CrewType superCrewType = CrewTypeManager.getInstance().getMatchingCrewType(crewTypes);
                    if (superCrewType != null) {
                        OrderPreliminaryInfo.CrewTypeCost otherTypeCost = orderPreliminaryInfo.getCostFor(crewTypes);
                        return superCrewType.equals(crewType) && otherTypeCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                    }
                    return false;
                }
            }

            OrderPreliminaryInfo.CrewTypeCost crewTypeCost = orderPreliminaryInfo.getCostFor(crewType);

            return crewTypeCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Same steps as isReducedTariff, but testing for the INCREASED tariff kind.
         */
        private boolean isIncreasedTariff(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return false;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                return false;
            }

            if (OrderManager.getInstance().isSuperGroupMode() && crewType.isSuperType()) {
                CrewType crewTypes = CrewTypeManager.getInstance().getCurrentCrewType();
                if (crewTypes != null) {
                    if (crewTypes.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                            crewTypes.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                        return false;
                    }

                    CrewType superCrewType = CrewTypeManager.getInstance().getMatchingCrewType(crewTypes);
                    if (superCrewType != null) {
                        OrderPreliminaryInfo.CrewTypeCost otherTypeCost = orderPreliminaryInfo.getCostFor(crewTypes);

                        return superCrewType.equals(crewType) && otherTypeCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    }
                    return false;
                }
            }

            OrderPreliminaryInfo.CrewTypeCost crewTypeCost = orderPreliminaryInfo.getCostFor(crewType);

            return crewTypeCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Generic types and types outside NORMAL and SUPER_GROUP never get a prize. For a super
         * type with a current crew type, the current type must not be in the BUSES, DELIVERY,
         * PARTNER or FRAME_PARTNER groups and must map to this super type. Otherwise the prize
         * flag of the preliminary info decides. Unlike the reduced and increased checks, this one
         * does not depend on super group mode.
         */
        private boolean isPrizeTariff(CrewType crewType) {
            if (crewType == null) {
                return false;
            }

            if (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return false;
            }

            if (crewType.isGeneric()) {
                return false;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (crewType.isSuperType()) {
                CrewType crewTypes = CrewTypeManager.getInstance().getCurrentCrewType();
                if (crewTypes != null) {
                    if (crewTypes.getGroupProperties() == CrewType.CrewGroupProperties.BUSES ||
                            crewTypes.getGroupProperties() == CrewType.CrewGroupProperties.DELIVERY ||
                            crewTypes.getGroupProperties() == CrewType.CrewGroupProperties.PARTNER ||
                            crewTypes.getGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        return false;
                    }

                    CrewType superCrewType = CrewTypeManager.getInstance().getMatchingCrewType(crewTypes);
                    return (superCrewType != null && superCrewType.equals(crewType)) && orderPreliminaryInfo != null && orderPreliminaryInfo.hasPrize();
                }
            }

            if (orderPreliminaryInfo == null) {
                return false;
            }

            return orderPreliminaryInfo.hasPrize();
        }

        /**
         * Used only as one of the conditions for the accent price color.
         */
        private boolean isPrizeOnly(CrewType crewType) {
            return isPrizeTariff(crewType) && !isIncreasedTariff(crewType) && !isReducedTariff(crewType);
        }

        /**
         * Every path that shows no price clears both price views. A generic or null type, a type
         * without a price, and the id -100 all end with empty price text.
         */
        private void bindPrice(CrewType crewType) {
            if (crewType == null || crewType.isGeneric()) {
                minPrice.setText(null);
                setDiscountPriceText(null);
            } else if (crewType != null && crewType.hasPrice()) {
                superTypeName.setVisibility(View.GONE);
                // In super group mode with a current type, a super type shows its name in
                // superTypeName and returns before the price views are updated.
                if (OrderManager.getInstance().isSuperGroupMode() && CrewTypeManager.getInstance().getCurrentCrewType() != null &&
                        crewType.isSuperType()) {
                    superTypeName.setVisibility(View.VISIBLE);
                    superTypeName.setText(crewType.getName());
                    return;
                } else if (OrderManager.getInstance().isSuperGroupMode() && crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP &&
                        isCostEstimated(crewType)) {
                    minPrice.setText(null);
                    setDiscountPriceText(null);
                    return;
                }

                OrderManager orderManager = OrderManager.getInstance();
                if (!(crewType.getId().intValue() == -100)) {
                    if (crewType.isPriceHidden()) {
                        minPrice.setText(null);
                        setDiscountPriceText(null);
                        return;
                    }

                    PaymentManager paymentManager = PaymentManager.getInstance();
                    OrderPreliminaryInfo orderPreliminaryInfo = orderManager.getPreliminaryInfo();
                    // Without preliminary info, with preliminary cost disabled, or while a
                    // calculation runs, the price falls back to getCostValue. For example, with
                    // preliminary cost enabled but no info yet, getCostValue gives 0 and the price
                    // text is cleared.
                    if (orderPreliminaryInfo == null || !orderManager.isPreliminaryCostEnabled() ||
                            orderManager.isCostCalculating()) {
                        if (getCostValue(crewType) > 0) {
                            minPrice.setText(OrderManager.getInstance().useShortCostFormat() ? PaymentManager.getInstance().formatSum(getCostValue(crewType)) :
                                    String.format(minimalCostFormat, paymentManager.formatPrice(getCostValue(crewType))));
                        } else {
                            minPrice.setText(null);
                        }
                        setDiscountPriceText(null);
                    } else {
                        // DefaultCrewType gets the order's crew type kind before the cost lookup
                        // below.
                        if (crewType instanceof DefaultCrewType) {
                            crewType.setKind(orderManager.getCrewTypeKind());
                        }

                        OrderPreliminaryInfo.CrewTypeCost cost = orderPreliminaryInfo.getCostFor(crewType);
                        if (isCostEstimated(crewType)) {
                            // an estimated, non-fixed positive cost is prefixed with "~"
                            if (OrderManager.getInstance().useShortCostFormat()) {
                                String formattedCost = PaymentManager.getInstance().formatSum(cost.getCost());
                                // Example: a non-fixed cost of 350 is shown as "~" followed by the
                                // formatted 350, while a fixed cost or a cost of 0 gets no prefix.
                                String prefixEstimated = !crewType.isFixedCost() && cost.getCost() > 0 ? "~" : "";
                                minPrice.setText(String.format("%1$s%2$s", prefixEstimated, formattedCost));
                            } else {
                                // When applyDiscount changes the value and discounts are enabled,
                                // minPrice shows the discounted value and priceWithDiscount shows
                                // the struck-through original, both with the same prefix. Example:
                                // 500 discounted to 450 shows "~450" above a struck "~500",
                                // formatted by formatPrice.
                                double calculatedCost = PaymentManager.getInstance().applyDiscount(cost.getCost());
                                if (calculatedCost != cost.getCost() && PaymentManager.getInstance().isDiscountEnabled()) {
                                    String formattedCostBefore = paymentManager.formatPrice(cost.getCost());
                                    String formattedCost = paymentManager.formatPrice(calculatedCost);
                                    String prefix = !crewType.isFixedCost() && cost.getCost() > 0 ? "~" : "";
                                    minPrice.setText(String.format("%1$s%2$s", prefix, formattedCost));
                                    setDiscountPriceText(String.format("%1$s%2$s", prefix, formattedCostBefore));
                                } else {
                                    String formattedCost = paymentManager.formatPrice(cost.getCost());
                                    String prefix = !crewType.isFixedCost() && cost.getCost() > 0 ? "~" : "";
                                    minPrice.setText(String.format("%1$s%2$s", prefix, formattedCost));
                                    setDiscountPriceText(null);
                                }
                            }
                        } else {
                            // Without estimation, both format modes wrap the value in
                            // minimalCostFormat, differing only in formatSum versus formatPrice;
                            // the discount text is not changed on this path.
                            if (getCostValue(crewType) > 0) {
                                if (!OrderManager.getInstance().useShortCostFormat()) {
                                    minPrice.setText(String.format(minimalCostFormat, paymentManager.formatPrice(getCostValue(crewType))));
                                } else {
                                    final String formattedValue = PaymentManager.getInstance().formatSum(getCostValue(crewType));
                                    minPrice.setText(String.format(minimalCostFormat, formattedValue));
                                }
                            }
                            else {
                                minPrice.setText(null);
                            }
                        }

                        // The accent color marks any item with a tariff badge, and all other items
                        // use black; the color is set only on this preliminary-info path.
                        final Context context = TaxophoneApplication.instance();
                        minPrice.setTextColor(isIncreasedTariff(crewType) ||
                                isReducedTariff(crewType) || isPrizeOnly(crewType) ?
                                ContextCompat.getColor(context, R.color.accent) :
                                ContextCompat.getColor(context, android.R.color.black));
                    }
                } else {
                    minPrice.setText(null);
                    setDiscountPriceText(null);
                }
            } else {
                minPrice.setText(null);
                setDiscountPriceText(null);
            }
        }

        /**
         * Null or empty text hides the view with INVISIBLE, so it keeps its layout space.
         */
        private void setDiscountPriceText(String text) {
            if (text != null && !text.isEmpty()) {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The selected item is drawn at full opacity and every other item at 0.5;
         * priceWithDiscount and superTypeName are not dimmed.
         */
        private void updateAvailability(CrewType crewType) {
            final boolean available = isSelected(crewType);
            final float alpha = available ? 1f : 0.5f;

            crewImage.setAlpha(alpha);
            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);

            if (available) {
                activeCrewType = crewType;
            }
        }

        /**
         * In super group mode, a generic type gets icon index 12. A non-expandable type whose
         * related types include the current type shows the current type's icon. Otherwise the type
         * shows the first related type's icon, or index 12 if that type is generic. If none of
         * these apply, the choice falls through to the mode checks below, where only simple mode
         * maps generic types to index 12.
         */
        private void bindIcon(CrewType crewType) {
            if (crewType != null) {
                CrewType activeCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
                if (OrderManager.getInstance().isSuperGroupMode()) {
                    final List<CrewType> preCrewTypes = CrewTypeManager.getInstance().getRelatedCrewTypes(crewType);

                    if (crewType.isGeneric()) {
                        crewImage.setImageBitmap(CrewType.getIconBitmap(12));
                        return;
                    } else if (activeCrewType != null && !crewType.isExpandable() &&
                            !preCrewTypes.isEmpty() && preCrewTypes.contains(activeCrewType)) {
                        crewImage.setImageBitmap(CrewType.getIconBitmap(activeCrewType.getIconIndex()));
                        return;
                    } else if (!preCrewTypes.isEmpty() && preCrewTypes.get(0) != null) {
                        CrewType firstCrewType = preCrewTypes.get(0);
                        if (firstCrewType.isGeneric()) {
                            crewImage.setImageBitmap(CrewType.getIconBitmap(12));
                        } else {
                            crewImage.setImageBitmap(CrewType.getIconBitmap(firstCrewType.getIconIndex()));
                        }
                        return;
                    }
                }
                if (OrderManager.getInstance().isSimpleCrewTypeMode()) {
                    if (crewType.isGeneric()) {
                        crewImage.setImageBitmap(CrewType.getIconBitmap(12));
                    } else {
                        crewImage.setImageBitmap(CrewType.getIconBitmap(crewType.getIconIndex()));
                    }
                } else {
                    crewImage.setImageBitmap(CrewType.getIconBitmap(crewType.getIconIndex()));
                }
            }
        }
    }
}
