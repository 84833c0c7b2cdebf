/*
 * Shows the details of the order being placed or followed: crew card, status message, route,
 * tariff, cost, payment split, requirements, pre-order time, comment, other-passenger phone and
 * partner section. All data is read fresh from singleton managers on each pass, mostly
 * OrderManager's preliminaryOrder and currentOrder, PaymentManager, CrewTypeManager and
 * RequirementsManager; the view keeps only the `editable` flag. The constructor inflates and binds
 * the layout, sets titles and click handlers, and runs a first, partial round of row updates.
 * onContentReady runs the full round and ends with updateViewsByState, which picks edit icons by
 * the current order's state string and may change `editable`. Tap handlers re-check the same
 * predicates, log an analytics event and forward to OrderDetailListener.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import app.address3.AddressData
import analytics.Analytics
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import butterknife.BindView
import butterknife.ButterKnife
import clientinfo.ClientInfoProvider
import app.crew.CrewTypeManager
import app.address.AddressRepository
import app.order.OrderManager
import app.payment.PaymentManager
import requirements.RequirementsManager
import requirementvalues.RequirementValue
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem.PaySystem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import s8.a_2
import settings.AppSettings
import time.TimeProvider
import app.util.DateParser
import app.util.FractionFormatter
import app.util.HtmlUtils
import app.util.NumberFormatUtils
import app.util.NumberUtils
import java.text.DecimalFormat
import java.util.Date

/**
 * Only the XML constructor exists, so the view must be inflated from a layout. Calling
 * onContentReady again after manager data changes re-reads every source and refreshes all rows;
 * nothing is cached between passes except `editable`.
 */
class OrderDetailView : BaseOverScrollView {

    /**
     * Callbacks for the detail rows. isOrderEditOpened hides the crew card and the partner section.
     */
    interface OrderDetailListener {
        /**
         * Read only by updateCrewInfo and updatePartnerView, and only when a listener is set; with
         * no listener both sections are decided by the current order alone.
         */
        val isOrderEditOpened: Boolean
        fun onAddressesClicked()
        fun onCrewGroupClicked()
        fun onPaymentsClicked()
        fun onRequirementsClicked()
        fun onOrderTimeClicked()
        fun onCommentClicked()
        fun onPhoneClicked()
        fun onTransporterClicked()
        /**
         * Sent by notifyScrollState on every scroll change of scrollView, and by resetScrollState
         * with (true, false).
         */
        fun onScrollStateChanged(canScrollDown: Boolean, canScrollUp: Boolean)
        fun onDepartureSelected()
        fun onArrivalSelected()
        fun onStopSelected()
        fun onPhoneChanged()
    }

    companion object {
        /**
         * Shared by every instance of the view. buildRequirementLines changes decimalFormat's
         * minimumFractionDigits for each decimal value, so that setting carries over to whichever
         * value is formatted next, in this view or another.
         */
        private val integerFormat: DecimalFormat = NumberFormatUtils.createIntegerFormat()
        private val decimalFormat: DecimalFormat = NumberFormatUtils.createDecimalFormat()
    }

    /**
     * Most calls go through a safe call and are skipped while this is null, but resetScrollState
     * dereferences it with !!, so it must be set before that method is used.
     */
    var listener: OrderDetailListener? = null

    @BindView(R.id.root_view) lateinit var rootView: ConstraintLayout
    @BindView(R.id.scroll_view) lateinit var scrollView: NestedScrollView
    @BindView(R.id.crew_info_view) lateinit var crewInfoView: CrewInfoView
    @BindView(R.id.status_message) lateinit var statusMessage: TextView
    @BindView(R.id.tariff_name_text_view) lateinit var tariffNameTextView: TextView
    @BindView(R.id.order_cost_text_view) lateinit var orderCostTextView: TextView
    /**
     * Payment rows come as three label/value pairs (first, second, third). The setPaymentOptions*
     * methods fill them and choose which are VISIBLE, INVISIBLE or GONE.
     */
    @BindView(R.id.payment_first_value_text_view) lateinit var paymentFirstValueTextView: TextView
    @BindView(R.id.payment_first_line_text_view) lateinit var paymentFirstLineTextView: TextView
    @BindView(R.id.payment_second_line_text_view) lateinit var paymentSecondLineTextView: TextView
    @BindView(R.id.payment_third_line_text_view) lateinit var paymentThirdLineTextView: TextView
    @BindView(R.id.payment_second_value_text_view) lateinit var paymentSecondValueTextView: TextView
    @BindView(R.id.payment_third_value_text_view) lateinit var paymentThirdValueTextView: TextView
    /**
     * The two combo value views hold the amount when a row's label is replaced by a client-type
     * title: setFirstLinePayment fills the first, setSecondLinePayment and setSecondLinePaymentAlt
     * fill the second, each only when the order is paid.
     */
    @BindView(R.id.payment_combo_value_text_view) lateinit var paymentComboValueTextView: TextView
    @BindView(R.id.payment_combo2_value_text_view) lateinit var paymentCombo2ValueTextView: TextView
    @BindView(R.id.orders_address_view) lateinit var ordersAddressView: OrdersHistoryAddressView
    @BindView(R.id.comment_content_text_view) lateinit var commentContentTextView: TextView
    @BindView(R.id.phone_content_text_view) lateinit var phoneContentTextView: TextView
    @BindView(R.id.pre_order_date_time_text_view) lateinit var preOrderDateTimeTextView: TextView

    @BindView(R.id.track_title_text_view) lateinit var trackTitleTextView: TextView
    @BindView(R.id.track_edit_image_view) lateinit var trackEditImageView: ImageView

    /**
     * Tap area of the route row; its enabled state is set in updateClickableStates and may also be
     * turned off inside updateViewsByState.
     */
    @BindView(R.id.track_clickable) lateinit var trackClickable: View

    @BindView(R.id.tariff_title_text_view) lateinit var tariffTitleTextView: TextView
    @BindView(R.id.tariff_edit_image_view) lateinit var tariffEditImageView: ImageView

    @BindView(R.id.tariff_clickable) lateinit var tariffClickable: View

    @BindView(R.id.payment_title_text_view) lateinit var paymentTitleTextView: TextView
    @BindView(R.id.payment_icon) lateinit var paymentIcon: ImageView

    @BindView(R.id.payment_clickable) lateinit var paymentClickable: View

    @BindView(R.id.requirements_title_text_view) lateinit var requirementsTitleTextView: TextView

    @BindView(R.id.requirements_layout) lateinit var requirementsLayout: LinearLayout

    @BindView(R.id.requirements_edit_image_view) lateinit var requirementsEditImageView: ImageView

    @BindView(R.id.requirements_divider) lateinit var requirementsDivider: View

    @BindView(R.id.requirements_clickable) lateinit var requirementsClickable: View

    @BindView(R.id.pre_order_title_text_view) lateinit var preOrderTitleTextView: TextView

    @BindView(R.id.pre_order_time_edit_image_view) lateinit var preOrderTimeEditImageView: ImageView

    @BindView(R.id.comment_title_text_view) lateinit var commentTitleTextView: TextView

    @BindView(R.id.comment_edit_image_view) lateinit var commentEditImageView: ImageView

    @BindView(R.id.comment_clickable) lateinit var commentClickable: View

    @BindView(R.id.comment_divider) lateinit var commentDivider: View

    @BindView(R.id.phone_title_text_view) lateinit var phoneTitleTextView: TextView

    @BindView(R.id.phone_edit_image_view) lateinit var phoneEditImageView: ImageView

    @BindView(R.id.phone_clickable) lateinit var phoneClickable: View

    @BindView(R.id.phone_divider) lateinit var phoneDivider: View

    @BindView(R.id.crew_info_divider) lateinit var crewInfoDivider: View

    @BindView(R.id.partner_clickable) lateinit var partnerClickable: View

    @BindView(R.id.partner_divider) lateinit var partnerDivider: View

    @BindView(R.id.partner_title_text_view) lateinit var partnerTitleTextView: TextView

    @BindView(R.id.partner_info_image_view) lateinit var partnerInfoImageView: ImageView

    @BindView(R.id.payment_divider) lateinit var paymentDivider: View

    /**
     * Set to true by enableEditing or by the "new" order state, and set to false by the assigned,
     * at-place, inside and in-queue states; "driver_refused" and unknown states leave it
     * unchanged. It feeds canTrackCrew, updateClickableStates and most tap handlers.
     */
    private var editable: Boolean = false
    /**
     * Always true, so the last branch of setPaymentOptionsWithoutBonus always shows the cash row,
     * even when the cash amount is zero.
     */
    private val isReady: Boolean = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // Runs before any caller can set listener, so the first round of updates sees a null
        // listener and cannot forward anything.
        setupView()
    }

    /**
     * Full refresh. setupView's first round leaves out the crew card, partner section, status
     * message, clickable states and state icons; this pass covers all of them.
     */
    override fun onContentReady() {
        // ordersAddressView.onContentReady runs here and again at the end of updateOrdersAddress,
        // so the address view is refreshed twice per pass.
        ordersAddressView.onContentReady()

        updateCrewInfo()
        updatePartnerView()
        updateStatusMessage()
        // Runs before updateViewsByState, so clickable states use the `editable` value from the
        // previous pass (or from enableEditing). A state change that flips `editable` in this pass
        // affects tap areas only on the next pass.
        updateClickableStates()
        updateOrdersAddress()
        updateTariffName()
        updateCostView()
        updatePaymentView()
        updateRequirementsView()
        updatePreOrderView()
        updateCommentView()
        updatePhoneView()

        // Runs last on purpose: the updateIcons* methods it calls override edit-icon and row
        // visibilities set by the earlier updates. For example, updateIconsDefault can hide the
        // comment and phone rows that updateCommentView and updatePhoneView have just shown.
        updateViewsByState()
    }

    /**
     * Decides requirement-row visibility from the preliminary order's crew type and its
     * requirement values, then picks edit icons from the current order's state string. Offline,
     * meaning order editing is not enabled, it uses updateIconsDefault instead.
     */
    private fun updateViewsByState() {
        val order = OrderManager.getInstance().preliminaryOrder
        val isOnlineOrder = OrderManager.getInstance().isOrderEditingEnabled

        var state: String? = null
        val currentCrewType = selectedCrewType

        if (currentCrewType != null) {
            val crewTypeRequirements = RequirementsManager.getInstance().getRequirements(currentCrewType)
            var orderRequirementValues: List<RequirementValue>? = null

            if (order != null) {
                orderRequirementValues = order.requirementValues
            }

            // Requirements of the crew type count only when order editing is enabled. Values the
            // user already set count even when editing is off, provided at least one matches a
            // non-acceleration requirement of this crew type.
            val hasCurrentCrewTypeRequirements = crewTypeRequirements != null && !crewTypeRequirements.isEmpty() && isOnlineOrder
            val hasUserRequirementValues = orderRequirementValues != null && !orderRequirementValues.isEmpty() && hasRequirementsForCrew(orderRequirementValues, crewTypeRequirements)

            val needDisplayRequirements = hasCurrentCrewTypeRequirements || hasUserRequirementValues
            if (needDisplayRequirements) {
                requirementsTitleTextView.visibility = View.VISIBLE
                // INVISIBLE keeps the icon's space so the row keeps its layout; the icon shows
                // only when the order is online and still unassigned.
                requirementsEditImageView.visibility = if (isOnlineOrder && isOrderEditable) View.VISIBLE else View.INVISIBLE
                requirementsLayout.visibility = View.VISIBLE
                requirementsDivider.visibility = View.VISIBLE
                requirementsClickable.visibility = View.VISIBLE
            } else {
                requirementsTitleTextView.visibility = View.GONE
                requirementsEditImageView.visibility = View.GONE
                requirementsLayout.visibility = View.GONE
                requirementsDivider.visibility = View.GONE
                requirementsClickable.visibility = View.GONE
            }

            // Tracking is allowed only for the normal, partner, super-group and bus crew types,
            // and only when canTrackCrew agrees. If there is no crew type, this whole block is
            // skipped and the track row is left to updateClickableStates.
            if ((currentCrewType.isNormal
                            || currentCrewType.isPartner
                            || currentCrewType.isSuperGroup
                            || currentCrewType.isBus)
                    && canTrackCrew()) {
                // Only re-evaluates the tracking state; the icon visibility is left as it is
                trackEditImageView.post {
                    trackEditImageView.visibility
                    canTrackCrew()
                }
            } else {
                // The tap area is turned off at once. The icon is hidden through post, which runs
                // after the updateIcons* calls below, so it wins over any VISIBLE those methods
                // set for the track icon during this pass.
                trackClickable.isEnabled = false
                trackEditImageView.post { trackEditImageView.visibility = View.INVISIBLE }
            }
        }

        // The state string comes from currentOrder, while the requirement checks above use
        // preliminaryOrder.
        if (isOnlineOrder) {
            val currentOrder = OrderManager.getInstance().currentOrder

            if (currentOrder != null) {
                state = currentOrder.state
            }

            // With no current order, state stays null and no branch matches. Unlisted states are
            // treated the same way, so `editable` and the icons keep their previous values.
            when (state) {
                "new" -> {
                    editable = true
                    updateIconsNew()
                }

                "crew_assigned", "moving_to_source_address" -> {
                    editable = false
                    updateIconsOrderState()
                }

                "crew_at_place" -> {
                    editable = false
                    updateIconsCrewAtPlace()
                }

                "client_inside" -> {
                    editable = false
                    updateIconsClientInside()
                }

                "driver_refused" -> if (editable) {
                    updateIconsNew()
                }

                "in_queue" -> {
                    editable = false
                    updateIconsInQueue()
                }
            }
        } else {
            updateIconsDefault()
        }
    }

    /**
     * The crew type of the preliminary order, looked up by its crewGroup id. A null crewGroup
     * becomes 0, and the value is cut to Int. Returns null when there is no preliminary order or
     * when CrewTypeManager has no type for that id.
     */
    private val selectedCrewType: CrewType?
        get() {
            var crewType: CrewType? = null

            val order = OrderManager.getInstance().preliminaryOrder
            if (order != null) {
                val crewGroupId = order.crewGroup ?: 0

                crewType = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId.toInt())
            }

            return crewType
        }

    /**
     * The current order's route points with null and empty entries removed. Returns null when
     * there is no current order, which isCrewSelectAllowed treats differently from an empty list.
     */
    private val trimmedAddresses: List<AddressData>?
        get() {
            val currentOrder = OrderManager.getInstance().currentOrder

            if (currentOrder != null) {
                val trimmedAddresses = mutableListOf<AddressData>()

                val addresses = currentOrder.routePoints

                for (address in addresses) {
                    if (address != null && !address.isEmpty) {
                        trimmedAddresses.add(address)
                    }
                }

                return trimmedAddresses
            } else {
                return null
            }
        }

    private val isOrderEditable: Boolean
        get() {
            // A missing current order counts as editable, the same as an unassigned one, so every
            // gate built on this property passes while no order exists yet.
            val order = OrderManager.getInstance().currentOrder
            val isNewOrder = order == null || order.isUnassigned
            return isNewOrder
        }

    /**
     * False when there is no current order.
     */
    private val isPreorderOrder: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder
            var isPreorderOrder = if (order != null) order.isPreorder else false
            return isPreorderOrder
        }

    /**
     * Shows the preliminary order's addresses in STATUS mode. When there is none, it first asks
     * OrderManager to rebuild it from its base and then passes whatever the manager holds
     * afterwards, which may still be null.
     */
    private fun updateOrdersAddress() {
        val order = OrderManager.getInstance().preliminaryOrder

        if (order != null) {
            ordersAddressView.displayType = OrdersHistoryAddressView.DisplayType.STATUS
            ordersAddressView.setUpdatedOrder(order)
        } else {
            OrderManager.getInstance().updatePreliminaryFromBase()

            ordersAddressView.displayType = OrdersHistoryAddressView.DisplayType.STATUS
            ordersAddressView.setUpdatedOrder(OrderManager.getInstance().preliminaryOrder)
        }

        ordersAddressView.onContentReady()
    }

    /**
     * Looks up the tariff by the current order's pointId, which is a different source from the
     * preliminaryOrder.crewGroup used by selectedCrewType. An unknown id shows the fallback name;
     * with no current order the text is left as it was.
     */
    private fun updateTariffName() {
        val order = OrderManager.getInstance().currentOrder

        if (order != null) {
            val crewType = CrewTypeManager.getInstance().getCrewTypeById(order.pointId)

            if (crewType != null) {
                tariffNameTextView.text = crewType.name
            } else {
                tariffNameTextView.setText(R.string.fake_crew_type_name)
            }
        }
    }

    /**
     * Called once from setupView; titles do not depend on order data.
     */
    private fun setTitles() {
        trackTitleTextView.setText(R.string.order_detail_track_title)
        tariffTitleTextView.setText(R.string.order_detail_tariff_title)
        paymentTitleTextView.setText(R.string.order_detail_payments_title)
        requirementsTitleTextView.setText(R.string.requirements_views_list_title)
        preOrderTitleTextView.setText(R.string.requirements_views_pre_order_title)
        // Uses commentTitle, which strips the ellipsis from the comment hint.
        commentTitleTextView.text = commentTitle
        phoneTitleTextView.setText(R.string.menu_select_other_phone_desc)

        partnerTitleTextView.setText(R.string.transporter_view_header)
    }

    /**
     * Enables or disables each row's tap area. A disabled view does not deliver clicks, so these
     * checks act together with the checks inside the click handlers.
     */
    private fun updateClickableStates() {
        val currentType = selectedCrewType

        if (currentType != null) {
            trackClickable.isEnabled = (currentType.isNormal
                    || currentType.isBus
                    || currentType.isPartner
                    || currentType.isSuperGroup) && canTrackCrew()
        } else {
            // Without a crew type the route row depends on whether the order can be cancelled or
            // `editable` is set, and only while the order is editable.
            trackClickable.isEnabled = canTrackWithoutOrder()
        }

        // The tariff row needs order editing, a cancellable order and the `editable` flag, all at
        // once.
        tariffClickable.isEnabled = OrderManager.getInstance().isOrderEditingEnabled && OrderManager.getInstance().canCancelOrder() && editable

        requirementsClickable.isEnabled = hasRequirementsForCrewType() && OrderManager.getInstance().isOrderEditingEnabled && editable
        commentClickable.isEnabled = OrderManager.getInstance().isOrderEditingEnabled && editable
        phoneClickable.isEnabled = OrderManager.getInstance().isOrderEditingEnabled && editable
        // Enabled only when the crew's source point has a name or a company name.
        partnerClickable.isEnabled = hasPartnerCrew()
    }

    /**
     * Gates every payment amount: the set*Line helpers blank the value text unless the preliminary
     * order's crew type is cashless.
     */
    private val isCashlessCrewType: Boolean
        get() {
            val crewType = selectedCrewType
            return crewType != null && crewType.isCashless
        }

    /**
     * When cash is blocked the whole payment section is GONE. Otherwise only the title and the
     * first row start out shown, and rows 2 and 3 are INVISIBLE until updatePaymentInfo reveals
     * the rows that apply.
     */
    private fun updatePaymentView() {
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked

        if (isCashNotBlocked) {
            paymentTitleTextView.visibility = View.VISIBLE
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentSecondLineTextView.visibility = View.INVISIBLE
            paymentThirdLineTextView.visibility = View.INVISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.INVISIBLE
            paymentThirdValueTextView.visibility = View.INVISIBLE

            updatePaymentInfo()
        } else {
            paymentTitleTextView.visibility = View.GONE
            paymentFirstLineTextView.visibility = View.GONE
            paymentSecondLineTextView.visibility = View.GONE
            paymentThirdLineTextView.visibility = View.GONE
            paymentFirstValueTextView.visibility = View.GONE
            paymentSecondValueTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
        }
    }

    /**
     * Clears all five value texts first so amounts from a previous pass cannot remain, then takes
     * the bonus or no-bonus layout. Row labels are not cleared here. If PaymentManager has no
     * payment options, nothing changes.
     */
    private fun updatePaymentInfo() {
        val state = PaymentManager.getInstance().paymentOptions

        if (state != null) {
            paymentFirstValueTextView.text = null
            paymentSecondValueTextView.text = null
            paymentThirdValueTextView.text = null
            paymentComboValueTextView.text = null
            paymentCombo2ValueTextView.text = null

            val params = invoiceParams

            if (params.bonusAmount > 0) {
                setPaymentOptionsWithBonus(params)
            } else {
                setPaymentOptionsWithoutBonus(params)
            }
        }
    }

    /**
     * Shows the current order's price only when the order is paid and the crew type is cashless;
     * otherwise the cost view is blanked and INVISIBLE. The price is prefixed with "~" when the
     * preliminary order's crew type is found in the crew-type list and is not active.
     */
    private fun updateCostView() {
        val orderManager = OrderManager.getInstance()
        val crewTypesState = CrewTypeManager.getInstance().currentState

        // Starts from the manager's default. It is overridden only when the preliminary order's
        // crew type id matches an entry in the current crew-type list; the first match decides.
        var isPrevOrderActive = orderManager.hasRequirementsOrDefault()
        val prevOrder = orderManager.preliminaryOrder
        if (prevOrder != null) {
            val prevCrewType = prevOrder.crewType

            if (crewTypesState != null) {
                val crewTypes = crewTypesState.crewTypes

                if (crewTypes != null && !crewTypes.isEmpty()) {
                    for (crewType in crewTypes) {
                        if (prevCrewType != null && prevCrewType.id == crewType.id) {
                            isPrevOrderActive = crewType.isActive
                            break
                        }
                    }
                }
            }
        }

        val order = orderManager.currentOrder
        val paymentCurrency = PaymentManager.getInstance().currencyFormat
        // paymentCurrency is a format string that receives the price. For example, if the matched
        // type is inactive, the format becomes "~" followed by that string, so the price is shown
        // after a tilde.
        val fmt = if (isPrevOrderActive) paymentCurrency else "~$paymentCurrency"

        val orderPaid = orderManager.isOrderPaid
        val isCashless = isCashlessCrewType

        val needDisplayCost = orderPaid && isCashless

        if (needDisplayCost) {
            // With tariffs enabled the price is shown as time through convertMoneyToTime, and the
            // "~" prefix is added by hand instead of through the format string.
            if (orderManager.isTariffEnabled) {
                if (order != null) {
                    if (isPrevOrderActive) {
                        // Only the tariff branch prefixes by hand; the format branch below gets
                        // the prefix through fmt.
                        orderCostTextView.text = PaymentManager.getInstance().convertMoneyToTime(order.price)
                    } else {
                        orderCostTextView.text = "~" + PaymentManager.getInstance().convertMoneyToTime(order.price)
                    }
                    orderCostTextView.visibility = View.VISIBLE
                }
            } else {
                if (order != null) {
                    // The locale for formatting comes from AddressRepository, not from the device.
                    orderCostTextView.text = String.format(AddressRepository.getInstance().appLocale, fmt, order.price)
                    orderCostTextView.visibility = View.VISIBLE
                }
            }
        } else {
            // INVISIBLE rather than GONE, so the cost view keeps its space in the layout.
            orderCostTextView.text = null
            orderCostTextView.visibility = View.INVISIBLE
        }
    }

    /**
     * Rebuilds the requirement lines of the preliminary order. Each formatted line gets its own
     * text view. With no lines, a single dash stands in when the crew type has requirements and
     * editing is enabled; otherwise the section is hidden. With no preliminary order nothing
     * changes.
     */
    private fun updateRequirementsView() {
        val order = OrderManager.getInstance().preliminaryOrder
        val isOnlineOrder = OrderManager.getInstance().isOrderEditingEnabled

        if (order != null) {
            val requirementValuesTextViews = buildRequirementLines(order.requirementValues)

            // Old lines are always removed first, even when the method returns early below, so a
            // negative crew group leaves an empty layout.
            requirementsLayout.removeAllViews()

            var needDisplayView = false

            if (requirementValuesTextViews != null && !requirementValuesTextViews.isEmpty()) {
                needDisplayView = true
                for (text in requirementValuesTextViews) {
                    if (context != null) {
                        val textView = createRequirementTextView(context)
                        textView.text = text
                        requirementsLayout.addView(textView)
                    }
                }

                requirementsLayout.visibility = View.VISIBLE
                requirementsTitleTextView.visibility = View.VISIBLE
                requirementsEditImageView.visibility = if (isOnlineOrder && isOrderEditable) View.VISIBLE else View.INVISIBLE
            } else {
                // A null crewGroup becomes 0; a negative id, for example -1, ends the update with
                // the layout emptied but its visibility unchanged.
                val crewGroupId = order.crewGroup?.toInt() ?: 0
                if (crewGroupId < 0) {
                    return
                }
                // An id the manager does not know falls back to DefaultCrewType, so its
                // requirements are used.
                val crewType = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId) ?: DefaultCrewType()

                val crewTypeRequirements = RequirementsManager.getInstance().getRequirements(crewType)

                if (crewTypeRequirements != null && !crewTypeRequirements.isEmpty() && isOnlineOrder) {
                    needDisplayView = true
                    val textView = createRequirementTextView(context)
                    textView.text = "\u2014"
                    requirementsLayout.addView(textView)

                    requirementsLayout.visibility = View.VISIBLE
                    requirementsTitleTextView.visibility = View.VISIBLE

                    requirementsEditImageView.visibility = if (isOnlineOrder && isOrderEditable) View.VISIBLE else View.INVISIBLE
                } else {
                    requirementsLayout.visibility = View.GONE
                    requirementsTitleTextView.visibility = View.GONE
                    requirementsEditImageView.visibility = View.GONE
                    requirementsDivider.visibility = View.GONE
                }
            }

            // Applied after both branches that put text in the layout, so the edit icon and the
            // divider are always in step with the visible list.
            if (needDisplayView) {
                requirementsEditImageView.visibility = if (isOnlineOrder && isOrderEditable) View.VISIBLE else View.INVISIBLE
                requirementsDivider.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the pre-order row only for pre-orders. The date text is set only when both orderTime
     * and timeZone exist; otherwise the row is shown with whatever text it had before. With no
     * preliminary order nothing changes.
     */
    private fun updatePreOrderView() {
        val order = OrderManager.getInstance().preliminaryOrder

        if (order != null) {
            if (order.isPreOrder) {
                if (order.orderTime != null && order.timeZone != null) {
                    preOrderDateTimeTextView.text = DateParser.getPreOrderDateString(order, false)
                }

                preOrderTitleTextView.visibility = View.VISIBLE
                // The edit icon shows only when canEditPreOrderTime passes; otherwise it stays
                // INVISIBLE to keep its place.
                preOrderTimeEditImageView.visibility = if (canEditPreOrderTime()) View.VISIBLE else View.INVISIBLE
                preOrderDateTimeTextView.visibility = View.VISIBLE
            } else {
                preOrderTitleTextView.visibility = View.GONE
                preOrderTimeEditImageView.visibility = View.GONE
                preOrderDateTimeTextView.visibility = View.GONE
            }
        }
    }

    /**
     * When comments are disabled, the row and its tap area are GONE. When enabled, an empty or
     * null comment is shown as a dash. The enabled branch never makes commentClickable visible
     * again, and with no preliminary order it changes nothing.
     */
    private fun updateCommentView() {
        if (OrderManager.getInstance().isCommentEnabled) {
            val order = OrderManager.getInstance().preliminaryOrder

            if (order != null) {
                val comment = order.comment
                val displayComment: String

                if (comment == null || comment.isEmpty()) {
                    displayComment = "\u2014"
                } else {
                    displayComment = comment
                }

                commentContentTextView.text = displayComment

                commentTitleTextView.visibility = View.VISIBLE
                commentContentTextView.visibility = View.VISIBLE
                commentEditImageView.visibility = if (isOrderEditable) View.VISIBLE else View.INVISIBLE
                commentDivider.visibility = View.VISIBLE
            }
        } else {
            commentTitleTextView.visibility = View.GONE
            commentContentTextView.visibility = View.GONE
            commentEditImageView.visibility = View.GONE
            commentDivider.visibility = View.GONE
            commentClickable.visibility = View.GONE
        }
    }

    /**
     * Shows "phone passenger" only when the order's passenger phone is non-empty and differs from
     * the account phone in AppSettings; otherwise a dash. For example, an order phone equal to the
     * account phone shows the dash. The divider is shown only for pre-orders.
     */
    private fun updatePhoneView() {
        if (OrderManager.getInstance().isOrderForOtherEnabled) {
            val order = OrderManager.getInstance().preliminaryOrder
            val referencePhone = AppSettings.getInstance().phone

            if (order != null) {
                val orderPhone = order.passengerPhone

                if (orderPhone != null) {
                    if (!orderPhone.isEmpty() && referencePhone != null && !referencePhone.isEmpty() && orderPhone != referencePhone) {
                        var passenger = order.passenger

                        if (passenger == null) {
                            passenger = ""
                        }

                        // A null passenger becomes "", so the text then ends with a trailing
                        // space.
                        val userInfo = orderPhone.toString() + " " + passenger

                        phoneContentTextView.text = userInfo
                    } else {
                        phoneContentTextView.text = "\u2014"
                    }
                } else {
                    phoneContentTextView.text = "\u2014"
                }

                phoneTitleTextView.visibility = View.VISIBLE
                phoneEditImageView.visibility = if (isOrderEditable) View.VISIBLE else View.INVISIBLE
                phoneContentTextView.visibility = View.VISIBLE
                if (order.isPreOrder) {
                    phoneDivider.visibility = View.VISIBLE
                } else {
                    phoneDivider.visibility = View.GONE
                }
            }
        } else {
            phoneTitleTextView.visibility = View.GONE
            phoneEditImageView.visibility = View.GONE
            phoneContentTextView.visibility = View.GONE
            phoneDivider.visibility = View.GONE
            phoneClickable.visibility = View.GONE
        }
    }

    /**
     * Walks the global requirement set, not the order's values, so lines come out in the set's
     * order. Acceleration items, items without a value type and items with no matching entry in
     * requirementValues are skipped. Each kept item gives "name - value", or the name alone for
     * BOOL. Returns null for null or empty input or a missing set; otherwise a possibly empty
     * list.
     */
    private fun buildRequirementLines(requirementValues: List<RequirementValue>?): List<String?>? {
        if (requirementValues != null && !requirementValues.isEmpty()) {
            val labels = ArrayList<String?>()

            val requirementsSet = RequirementsManager.getInstance().requirementsSet ?: return null

            val requirements = requirementsSet.requirements ?: return null

            for (item in requirements) {
                if (item.isAcceleration) {
                    continue
                }

                val requirementValue = item.value
                // continue moves on to the next requirement instead of returning, so one bad item
                // does not drop the others.
                val valueType = requirementValue.valueType ?: continue

                // The order's value matching this requirement; with no match the item produces no
                // line.
                val state = OrdersHistoryItem.getTheSameRequirementForState(requirementValues, item) ?: continue

                var requirementText: String? = null

                when (valueType) {
                    Requirement.ValueType.DATE,
                    Requirement.ValueType.DATE_TIME -> {
                        // numberValue holds seconds; a missing or zero value produces no line.
                        val serverTime = state.numberValue?.toLong() ?: 0

                        if (serverTime > 0) {
                            // The time offset is subtracted before converting seconds to
                            // milliseconds. For example, a value of 1000 with an offset of 100
                            // gives 900 s, that is Date(900000).
                            val timeSinceServerStartApp = serverTime - TimeProvider.getInstance().timeOffset
                            val serverTimeMillis = timeSinceServerStartApp * 1000
                            val orderedTime = Date(serverTimeMillis)

                            // DATE shows only the day; DATE_TIME adds minutes, and also seconds
                            // when the requirement asks for them.
                            val dateTimeFormat = if (valueType == Requirement.ValueType.DATE)
                                "dd.MM.yyyy"
                            else if (item.value.isUseSecondsForDateTime)
                                "dd.MM.yyyy HH:mm:ss"
                            else
                                "dd.MM.yyyy HH:mm"

                            val friendlyTime = TimeProvider.getInstance().format(orderedTime, dateTimeFormat)

                            // An empty formatted string produces no line.
                            if (!friendlyTime.isEmpty()) {
                                requirementText = String.format("%1\$s - %2\$s", item.name, friendlyTime)
                            }
                        }
                    }

                    // Only an explicit true shows the requirement name; false and null give no
                    // line.
                    Requirement.ValueType.BOOL -> if (state.boolValue == true) {
                        requirementText = item.name
                    }

                    Requirement.ValueType.NUM -> {
                        // A missing number becomes 0.0 and is still formatted, so it can show as a
                        // zero.
                        val numberValue = state.numberValue?.toDouble() ?: 0.0

                        // Decimal values keep their fraction digits. Whole values are formatted as
                        // integers, and only when they differ from the requirement's own
                        // decimalValue.
                        if (requirementValue.isDecimalValue) {
                            val sourceValue = numberValue.toString()

                            if (!TextUtils.isEmpty(sourceValue)) {
                                val sourceFloatValue = numberValue.toFloat()
                                // decimals is the fraction-digit count NumberUtils reports for the
                                // float form; zero goes to the integer branch below.
                                if (NumberUtils.getFractionDigits(sourceFloatValue) > 0) {
                                    val decimals = NumberUtils.getFractionDigits(sourceFloatValue)

                                    decimalFormat.minimumFractionDigits = decimals

                                    val fractionFormatter = FractionFormatter(decimalFormat, decimals)
                                    val current = fractionFormatter.formatWithPrecision(sourceValue, numberValue)

                                    // If the separator is missing, indexOf gives -1 and
                                    // substring(0) is the whole string. That result is used only
                                    // in the else-if branches, after the first check has handled
                                    // strings without a separator.
                                    val separatorIndex = current.indexOf(decimalFormat.decimalFormatSymbols.decimalSeparator)
                                    val fractionalPart = current.substring(separatorIndex + 1)
                                    val fractionalPartLength = fractionalPart.length

                                    // No separator in the output: append one and `decimals` zeros.
                                    // For example, with decimals 2, "3" becomes "3" + separator +
                                    // "00".
                                    if (!current.contains(NumberUtils.getDecimalSeparator())) {
                                        val zeros = HtmlUtils.repeat("0", decimals)
                                        requirementText = String.format("%1\$s - %2\$s", item.name, current + NumberUtils.getDecimalSeparator() + zeros)
                                    } else if (fractionalPartLength < decimals) {
                                        val zeros = HtmlUtils.repeat("0", decimals - fractionalPartLength)
                                        requirementText = String.format("%1\$s - %2\$s", item.name, current + zeros)
                                    } else {
                                        // Already long enough, so the value is formatted again
                                        // with the same formatter and used as it is.
                                        val valueText = fractionFormatter.formatWithPrecision(sourceValue, numberValue)
                                        requirementText = String.format("%1\$s - %2\$s", item.name, valueText)
                                    }
                                } else {
                                    requirementText = String.format("%1\$s - %2\$s", item.name, integerFormat.format(numberValue.toLong()))
                                }
                            }
                        } else {
                            // A whole-number value is shown only when it differs from the
                            // requirement's decimalValue after both are cut to Long. For example,
                            // decimalValue 1 and value 1.0 give no line, while value 3 gives "name
                            // - 3".
                            if (requirementValue.decimalValue.toLong() != numberValue.toLong()) {
                                requirementText = String.format("%1\$s - %2\$s", item.name, integerFormat.format(numberValue.toLong()))
                            }
                        }
                    }

                    // Whole list values are compared exactly with decimalValue. Fractional ones
                    // are compared after cutting both to Long, so 2.5 against 2.0 gives 2 against
                    // 2 and is omitted.
                    Requirement.ValueType.NUM_LIST -> {
                        val numberInListValue = state.numberValue?.toDouble() ?: 0.0

                        val sIntValue = numberInListValue.toInt()
                        val checker = numberInListValue - sIntValue
                        if (checker == 0.0) {
                            if (requirementValue.decimalValue != numberInListValue) {
                                requirementText = String.format("%1\$s - %2\$s", item.name, integerFormat.format(numberInListValue.toLong()))
                            }
                        } else {
                            if (requirementValue.decimalValue.toLong() != numberInListValue.toLong()) {
                                val sourceValue = numberInListValue.toString()

                                if (!TextUtils.isEmpty(sourceValue)) {
                                    // The fraction-digit count comes from this value alone; the
                                    // shared decimalFormat's minimum digits are not changed on
                                    // this path.
                                    val typeFractionCount = NumberUtils.getFractionDigits(numberInListValue.toFloat())
                                    val fractionFormatter = FractionFormatter(decimalFormat, typeFractionCount)
                                    requirementText = String.format("%1\$s - %2\$s", item.name, fractionFormatter.formatWithPrecision(sourceValue, numberInListValue))
                                }
                            }
                        }
                    }

                    // numberValue is an index into the requirement's list of strings; a missing
                    // value means index 0.
                    Requirement.ValueType.ENUM -> {
                        val enumIndexInDoubleFormat = state.numberValue?.toDouble() ?: 0.0

                        val crewTypeEnumList = requirementValue.typeStrListValues

                        // The index must be below the list size. For example, with size 3, index 2
                        // gives 3 - 2 > 0 and is shown, while index 3 gives 0 and is skipped.
                        if (crewTypeEnumList != null && crewTypeEnumList.size - enumIndexInDoubleFormat > 0) {
                            val text = crewTypeEnumList[enumIndexInDoubleFormat.toInt()]

                            if (text != null) {
                                // A null entry gives no line; an empty entry is shown as a dash.
                                requirementText = String.format("%1\$s - %2\$s", item.name, if (TextUtils.isEmpty(text)) "\u2014" else text)
                            }
                        }
                    }

                    // Only non-empty text gives a line; a null string counts as empty.
                    Requirement.ValueType.STR -> {
                        var userText = state.stringValue

                        if (userText == null) {
                            userText = ""
                        }

                        if (userText.length > 0) {
                            requirementText = String.format("%1\$s - %2\$s", item.name, userText)
                        }
                    }
                    else -> {}
                }

                if (requirementText != null) {
                    labels.add(requirementText)
                }
            }

            return labels
        }

        return null
    }

    /**
     * The comment hint with "…" removed when it ends with one. replace removes every "…" in the
     * string, not only the last; the character has no special meaning in a regex, so it is matched
     * literally.
     */
    private val commentTitle: String
        get() {
            val commentHint = resources.getString(R.string.finish_order_comment_hint)
            val hasSuffix = commentHint.endsWith("…")

            return if (hasSuffix) commentHint.replace("…".toRegex(), "") else commentHint
        }

    /**
     * Order matters: the layout is inflated into this view and bound before any field is used. The
     * row updates here are a partial first pass, since listener is still null; crew card, partner,
     * status, clickable states and state icons wait for onContentReady.
     */
    private fun setupView() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_detail_view, this, true)

        ButterKnife.bind(this)

        setTitles()
        setupClickListeners()
        updateOrdersAddress()
        updateTariffName()
        updateCostView()
        updatePaymentView()
        updateRequirementsView()
        updatePreOrderView()
        updateCommentView()
        updatePhoneView()
        setupScrollListener()
        setupPartnerIcon()
    }

    private fun setupScrollListener() {
        // Every scroll change, whatever its offsets, re-derives the up/down state from the scroll
        // view itself.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> notifyScrollState() })
    }

    private fun setupPartnerIcon() {
        partnerInfoImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))
    }

    private fun notifyScrollState() {
        // canScrollVertically(1) checks for content below, and -1 checks for content above.
        var canScrollDown = scrollView.canScrollVertically(1)
        val canScrollUp = scrollView.canScrollVertically(-1)

        // Content that does not scroll at all is reported as scrollable down
        canScrollDown = if (canScrollDown || canScrollUp) canScrollDown else true

        if (listener != null) {
            listener!!.onScrollStateChanged(canScrollDown, canScrollUp)
        }
    }

    /**
     * paymentEnabled is read once here and captured by the handlers, so later changes to order
     * editing do not change which listener calls they make.
     */
    private fun setupClickListeners() {
        val paymentEnabled = OrderManager.getInstance().isOrderEditingEnabled

        trackClickable.setOnClickListener {
            val crewType = selectedCrewType

            // A null crew type also passes this part of the check; a known type must be normal,
            // bus, partner or super-group. Either way canTrackCrew must also agree.
            val trackPermission = ((crewType != null
                    && (crewType.isNormal
                    || crewType.isBus
                    || crewType.isPartner
                    || crewType.isSuperGroup))
                    || crewType == null) && canTrackCrew()

            // Besides tracking permission, the route row needs either crew selection enabled or
            // the `editable` flag, and an order that is still editable.
            if (trackPermission
                    && (OrderManager.getInstance().isCrewSelectEnabled || editable)
                    && isOrderEditable
            ) {
                // The analytics event is logged on every accepted tap; the listener is told only
                // when order editing was enabled at setup.
                openAddressEdit()

                if (paymentEnabled) {
                    listener?.onAddressesClicked()
                }
            }
        }

        // Needs a cancellable order, a non-empty crew-type list and an editable order.
        // updateClickableStates also disables this view while `editable` is false, so both gates
        // apply.
        tariffClickable.setOnClickListener {
            if (OrderManager.getInstance().canCancelOrder()
                    && !CrewTypeManager.getInstance().currentState?.crewTypes.isNullOrEmpty()
                    && isOrderEditable
            ) {
                openCrewTypeEdit()

                listener?.onCrewGroupClicked()
            }
        }

        // Accepted only when PaymentManager allows the wallet payment and the order's auto-accept
        // flag is set.
        paymentClickable.setOnClickListener {
            if (PaymentManager.getInstance().canUseGpay()
                    && OrderManager.getInstance().isAutoAcceptFlag
            ) {
                openPaymentEdit()
                listener?.onPaymentsClicked()
            }
        }

        requirementsClickable.setOnClickListener {
            val hasRequirements = hasRequirementsForCrewType()

            // Needs requirements for the current order's crew type, the `editable` flag and an
            // order that is still editable.
            if (hasRequirements
                    && editable
                    && isOrderEditable
            ) {
                listener?.onRequirementsClicked()

                openRequirementsEdit()

                if (paymentEnabled) {
                    listener?.onRequirementsClicked()
                }
            }
        }

        // This tap area has no bound field and is looked up by id after binding. A tap counts when
        // the pre-order time can be edited and the order is a pre-order or `editable` is set.
        findViewById<View>(R.id.pre_order_date_time_clickable).setOnClickListener {
            if (canEditPreOrderTime() && (isPreorderOrder || editable)) {
                listener?.onOrderTimeClicked()

                openTimeEdit()

                if (paymentEnabled) {
                    listener?.onOrderTimeClicked()
                }
            }
        }

        // Comment and phone taps need order editing now, as well as when the handlers were set up,
        // plus `editable` and an editable order.
        commentClickable.setOnClickListener {
            if (OrderManager.getInstance().isOrderEditingEnabled &&
                    editable &&
                    isOrderEditable &&
                    paymentEnabled) {
                listener?.onCommentClicked()
            }
        }

        phoneClickable.setOnClickListener {
            if (OrderManager.getInstance().isOrderEditingEnabled &&
                    editable &&
                    isOrderEditable &&
                    paymentEnabled) {
                listener?.onPhoneClicked()
            }
        }

        // Re-checks the partner data at tap time, because the source point may have changed since
        // the view was enabled.
        partnerClickable.setOnClickListener {
            if (hasPartnerCrew()) {
                listener?.onTransporterClicked()
            }
        }
    }

    /**
     * Uses the current order's pointId as the crew type id. A positive id must match a known type,
     * and an unknown one returns false. Zero or below uses DefaultCrewType. With no current order
     * the result is false.
     */
    private fun hasRequirementsForCrewType(): Boolean {
        val order = OrderManager.getInstance().currentOrder

        if (order != null) {
            val pointId = order.pointId

            if (pointId > 0) {
                val crewType = CrewTypeManager.getInstance().getCrewTypeById(pointId)

                if (crewType != null) {
                    val crewTypeRequirements = RequirementsManager.getInstance().getRequirements(crewType)

                    return crewTypeRequirements != null && !crewTypeRequirements.isEmpty()
                }
            } else {
                val crewTypeRequirements = RequirementsManager.getInstance().getRequirements(DefaultCrewType())
                if (crewTypeRequirements != null && !crewTypeRequirements.isEmpty()) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * The crew card and its divider are shown in turn: the divider is visible exactly when the
     * card is hidden. The card needs an open listener not editing the order, a current order and a
     * source point.
     */
    private fun updateCrewInfo() {
        if (listener != null && listener!!.isOrderEditOpened) {
            crewInfoView.visibility = View.GONE
            crewInfoDivider.visibility = View.VISIBLE

            return
        }

        val order = OrderManager.getInstance().currentOrder

        if (order != null) {
            val point = order.sourcePoint

            if (point != null) {
                // The crew must be set before onContentReady so the card draws this point.
                crewInfoView.availableCrew = point
                crewInfoView.onContentReady()
                crewInfoView.visibility = View.VISIBLE
                crewInfoDivider.visibility = View.GONE
            } else {
                crewInfoView.visibility = View.GONE
                crewInfoDivider.visibility = View.VISIBLE
            }
        } else {
            crewInfoView.visibility = View.GONE
            crewInfoDivider.visibility = View.VISIBLE
        }
    }

    /**
     * The title, tap area, divider and info icon always share one visibility, decided by the same
     * checks as the partner tap area.
     */
    private fun updatePartnerView() {
        if (listener != null && listener!!.isOrderEditOpened) {
            partnerTitleTextView.visibility = View.GONE
            partnerClickable.visibility = View.GONE
            partnerDivider.visibility = View.GONE
            partnerInfoImageView.visibility = View.GONE

            return
        }

        val order = OrderManager.getInstance().currentOrder

        if (order != null && hasPartnerCrew()) {
            partnerTitleTextView.visibility = View.VISIBLE
            partnerClickable.visibility = View.VISIBLE
            partnerDivider.visibility = View.VISIBLE
            partnerInfoImageView.visibility = View.VISIBLE
        } else {
            partnerTitleTextView.visibility = View.GONE
            partnerClickable.visibility = View.GONE
            partnerDivider.visibility = View.GONE
            partnerInfoImageView.visibility = View.GONE
        }
    }

    /**
     * True when the current order's source point has a non-empty crew name or a non-empty company
     * name; && binds tighter than ||, so either pair alone is enough.
     */
    private fun hasPartnerCrew(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return false

        val point = order.sourcePoint ?: return false

        val crewName = point.name
        val companyName = point.companyName

        return crewName != null && !crewName.isEmpty() || companyName != null && !companyName.isEmpty()
    }

    /**
     * Pre-orders show the accepted-pre-order template with the formatted time. Other orders use
     * the crew card's status text for the order's state, with "%s %s" as its format. With no
     * current order the message is left as it was.
     */
    private fun updateStatusMessage() {
        val order = OrderManager.getInstance().currentOrder

        if (order != null) {
            if (order.isPreorder) {
                val orderedDateMessage = DateParser.formatPreorderTime(order, true)
                val message = context.getString(R.string.pre_order_accepted_message, orderedDateMessage)
                statusMessage.text = message
            } else {
                statusMessage.text = crewInfoView.getStatusText(order.state, order, "%s %s")
            }
        }
    }

    /**
     * Builds one requirement line: full width, wraps to at most two lines and cuts the end with an
     * ellipsis. The text size is read from a dimension in pixels and applied as pixels, so no
     * second scaling happens.
     */
    private fun createRequirementTextView(context: Context): EllipsizedTextView {
        val requirementText = EllipsizedTextView(context)

        requirementText.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        requirementText.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        requirementText.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color))
        requirementText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.secondary_text_size))
        requirementText.maxLines = 2
        requirementText.ellipsize = TextUtils.TruncateAt.END

        return requirementText
    }

    /**
     * Shared pattern of the *FromRes helpers: the label comes from a string resource with every
     * ":" removed, so "Cash:" would become "Cash". The value is kept only for a cashless crew
     * type, and setLineAndValue then blanks it unless the order is paid.
     */
    private fun setFirstLineFromRes(res: Int, text: String?) {
        val label = resources.getString(res).replace(":", "")

        var value = ""

        if (isCashlessCrewType && text != null) {
            value = text
        }

        setLineAndValue(paymentFirstLineTextView, paymentFirstValueTextView, label, value)
    }

    /**
     * Same rules as setFirstLineFromRes, written to the second label/value pair.
     */
    private fun setSecondLineFromRes(res: Int, text: String?) {
        val label = resources.getString(res).replace(":", "")

        var value = ""

        if (isCashlessCrewType && text != null) {
            value = text
        }

        setLineAndValue(paymentSecondLineTextView, paymentSecondValueTextView, label, value)
    }

    /**
     * Same rules as setFirstLineFromRes, written to the third label/value pair.
     */
    private fun setThirdLineFromRes(res: Int, text: String?) {
        val label = resources.getString(res).replace(":", "")

        var value = ""
        if (isCashlessCrewType && text != null) {
            value = text
        }

        setLineAndValue(paymentThirdLineTextView, paymentThirdValueTextView, label, value)
    }

    /**
     * Unlike the *FromRes helpers, the title is used as given with no colon stripping; a null
     * title becomes "".
     */
    private fun setSecondLine(title: String?, value: String?) {
        val labelTitle = title ?: ""
        var valueText = ""

        if (isCashlessCrewType && value != null) {
            valueText = value
        }

        setLineAndValue(paymentSecondLineTextView, paymentSecondValueTextView, labelTitle, valueText)
    }

    /**
     * Row 1 gets the client-type title and row 2 the payment title; the amount goes to the first
     * combo view, and only for a paid order. Entity is checked first; family applies when isFamily
     * is set or the client is both owner and member; anything else is individual.
     */
    private fun setFirstLinePayment(title: String?, value: String?, clientInfo: ClientInfo) {
        val clientStatusTitle = when {
            clientInfo.isEntity -> R.string.activity_balance_item_client_type_entity
            clientInfo.isFamily || (clientInfo.isFamilyOwner && clientInfo.isFamilyMember) -> R.string.nav_item_favorites_family_msg
            else -> R.string.activity_balance_item_client_type_individual
        }
        paymentFirstLineTextView.setText(clientStatusTitle)
        paymentSecondLineTextView.text = title

        paymentComboValueTextView.text = if (OrderManager.getInstance().isOrderPaid) value else null
    }

    /**
     * The same client-type rule one row lower: row 2 gets the type, row 3 the title, and the
     * second combo view the amount.
     */
    private fun setSecondLinePaymentAlt(title: String?, value: String?, clientInfo: ClientInfo) {
        val clientStatusTitle = when {
            clientInfo.isEntity -> R.string.activity_balance_item_client_type_entity
            clientInfo.isFamily || (clientInfo.isFamilyOwner && clientInfo.isFamilyMember) -> R.string.nav_item_favorites_family_msg
            else -> R.string.activity_balance_item_client_type_individual
        }

        paymentSecondLineTextView.setText(clientStatusTitle)
        paymentThirdLineTextView.text = title

        paymentCombo2ValueTextView.text = if (OrderManager.getInstance().isOrderPaid) value else null
    }

    /**
     * The same body as setSecondLinePaymentAlt; the bonus layout calls it for card payments.
     */
    private fun setSecondLinePayment(title: String?, value: String?, clientInfo: ClientInfo) {
        val clientStatusTitle = when {
            clientInfo.isEntity -> R.string.activity_balance_item_client_type_entity
            clientInfo.isFamily || (clientInfo.isFamilyOwner && clientInfo.isFamilyMember) -> R.string.nav_item_favorites_family_msg
            else -> R.string.activity_balance_item_client_type_individual
        }

        paymentSecondLineTextView.setText(clientStatusTitle)
        paymentThirdLineTextView.text = title

        paymentCombo2ValueTextView.text = if (OrderManager.getInstance().isOrderPaid) value else null
    }

    /**
     * Same rules as setSecondLine, written to the third pair.
     */
    private fun setThirdLine(title: String?, value: String?) {
        val labelTitle = title ?: ""
        var valueText = ""

        if (isCashlessCrewType && value != null) {
            valueText = value
        }

        setLineAndValue(paymentThirdLineTextView, paymentThirdValueTextView, labelTitle, valueText)
    }

    /**
     * The label is always set; the value is shown only when the order is paid and is cleared
     * otherwise.
     */
    private fun setLineAndValue(firstLineTextView: TextView,
                                firstValueTextView: TextView,
                                settingText: String?,
                                valueText: String?) {
        firstLineTextView.text = settingText

        if (OrderManager.getInstance().isOrderPaid) {
            firstValueTextView.text = valueText
        } else {
            firstValueTextView.text = null
        }
    }

    /**
     * Bonus layout: row 1 always shows the bonus amount, formatted with PaymentManager's bonus
     * format. Rows 2 and 3 depend on which of card, split cash/cashless, cashless only, or cash
     * only applies, checked in that order. targetView names the one extra view made visible at the
     * end.
     */
    private fun setPaymentOptionsWithBonus(params: OrderStatisticsView.InvoiceParams) {
        val provider = PaymentManager.getInstance()

        provider.bonusFormat
        val amount = params.bonusAmount
        val resultStr = String.format(provider.bonusFormat, amount)
        setFirstLineFromRes(R.string.order_statistics_bonuses, resultStr)
        paymentFirstLineTextView.visibility = View.VISIBLE
        paymentFirstValueTextView.visibility = View.VISIBLE

        val targetView: TextView

        // Card branch: row 2 carries the pay system and amount, and row 3 the commission when it
        // is above zero.
        if (params.cardAmount > 0) {
            val clientInfo = orderClientInfo

            // Without client info neither helper runs, so row 2 keeps its old label; its value was
            // already cleared by updatePaymentInfo.
            if (clientInfo != null) {
                val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
                if (isCardPayment(params)) {
                    setSecondLinePayment(getPaySystemName(params), formatAmount(params.cardAmount), clientInfo)
                } else {
                    setSecondLine(getPaySystemName(params), formatAmount(params.cardAmount))
                }
            }
            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE

            if (params.commissionAmount > 0) {
                val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
                setThirdLineFromRes(R.string.order_statistics_card_commission, formatAmount(params.commissionAmount))
                paymentThirdLineTextView.visibility = View.VISIBLE
                paymentThirdValueTextView.visibility = View.VISIBLE
            } else {
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
            }

            // For a real card payment the amount sits in the second combo view and row 3 shows the
            // pay-system title; otherwise row 3 is hidden and the first combo view is made visible
            // at the end.
            if (isCardPayment(params)) {
                paymentComboValueTextView.visibility = View.GONE
                paymentCombo2ValueTextView.visibility = View.VISIBLE
                targetView = paymentThirdLineTextView
            } else {
                targetView = paymentComboValueTextView
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
            }
        } else if (params.cashAmount > 0 && params.cashlessAmount > 0) {
            val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
            setSecondLineFromRes(R.string.order_statistics_cash, formatAmount(params.cashAmount))
            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE

            setThirdLine(getCashlessLabel(params.paymentName), formatAmount(params.cashlessAmount))
            paymentThirdLineTextView.visibility = View.VISIBLE
            paymentThirdValueTextView.visibility = View.VISIBLE
            targetView = paymentComboValueTextView
        } else if (params.cashlessAmount > 0) {
            val clientInfo = orderClientInfo

            val cost = formatAmount(params.cashlessAmount)

            if (clientInfo != null) {
                setSecondLinePaymentAlt(params.paymentName, cost, clientInfo)
            } else {
                setSecondLine(getCashlessLabel(params.paymentName), formatAmount(params.cashlessAmount))
            }

            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE
            // Without client info this returns before targetView, so no combo view is made visible
            // here.
            if (clientInfo == null) {
                paymentComboValueTextView.visibility = View.GONE
                return
            } else {
                paymentFirstValueTextView.visibility = View.VISIBLE
                paymentComboValueTextView.visibility = View.GONE
                paymentThirdLineTextView.visibility = View.VISIBLE
                targetView = paymentCombo2ValueTextView
            }
        } else {
            if (params.cashAmount > 0) {
                setSecondLineFromRes(R.string.order_statistics_cash, formatAmount(params.cashAmount))
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            } else {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
            }
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            targetView = paymentComboValueTextView
        }
        targetView.visibility = View.VISIBLE
    }

    /**
     * No-bonus layout: the same cases as the bonus layout, each moved up one row, since no bonus
     * line takes row 1.
     */
    private fun setPaymentOptionsWithoutBonus(params: OrderStatisticsView.InvoiceParams) {
        val targetView: TextView

        if (params.cardAmount > 0) {
            val clientInfo = orderClientInfo

            if (clientInfo != null) {
                val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
                if (isCardPayment(params)) {
                    setFirstLinePayment(getPaySystemName(params), formatAmount(params.cardAmount), clientInfo)
                } else {
                    setSecondLine(getPaySystemName(params), formatAmount(params.cardAmount))
                }
            }
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE

            if (params.commissionAmount > 0) {
                val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
                setSecondLineFromRes(R.string.order_statistics_card_commission, formatAmount(params.commissionAmount))
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            } else if (!isCardPayment(params)) {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
            } else {
                paymentFirstValueTextView.visibility = View.GONE
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            }
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentComboValueTextView.visibility = View.VISIBLE
            targetView = paymentComboValueTextView

            // For QR, row 1 is hidden, row 2 carries the content, both combo texts are cleared,
            // and row 2 gets a small top padding.
            if (params.paySystem == PaySystem.QR) {
                paymentFirstLineTextView.visibility = View.GONE
                paymentFirstValueTextView.visibility = View.GONE

                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE

                paymentComboValueTextView.text = null
                paymentCombo2ValueTextView.text = null

                paymentSecondLineTextView.setPadding(
                        paymentSecondLineTextView.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        paymentSecondLineTextView.paddingRight,
                        paymentSecondLineTextView.paddingBottom)
                paymentSecondValueTextView.setPadding(
                        paymentSecondValueTextView.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        paymentSecondValueTextView.paddingRight,
                        paymentSecondValueTextView.paddingBottom)
            } else {
                // Other pay systems reset row 2's top padding to 0, so padding left from an
                // earlier QR pass does not carry over.
                paymentSecondLineTextView.setPadding(
                        paymentSecondLineTextView.paddingLeft,
                        0,
                        paymentSecondLineTextView.paddingRight,
                        paymentSecondLineTextView.paddingBottom)
                paymentSecondValueTextView.setPadding(
                        paymentSecondValueTextView.paddingLeft,
                        0,
                        paymentSecondValueTextView.paddingRight,
                        paymentSecondValueTextView.paddingBottom)
            }
        } else if (params.cashAmount > 0 && params.cashlessAmount > 0) {
            val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
            setFirstLineFromRes(R.string.order_statistics_cash, formatAmount(params.cashAmount))
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE

            setSecondLine(getCashlessLabel(params.paymentName), formatAmount(params.cashlessAmount))
            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            targetView = paymentComboValueTextView
        } else if (params.cashlessAmount > 0) {
            val clientInfo = orderClientInfo

            val isTariffEnabled = OrderManager.getInstance().isTariffEnabled

            // With client info, setFirstLinePayment puts the client type on row 1, the payment
            // name on row 2, and the amount in the first combo view. Without it, the labelled
            // amount goes to row 1, and row 2 is hidden by the else branch below.
            if (clientInfo != null) {
                setFirstLinePayment(params.paymentName, formatAmount(params.cashlessAmount), clientInfo)
            } else {
                // The amount is given only for a cashless crew type; setLineAndValue still blanks
                // it unless the order is paid.
                setLineAndValue(paymentFirstLineTextView, paymentFirstValueTextView, getCashlessLabel(params.paymentName) ?: "", if (isCashlessCrewType) formatAmount(params.cashlessAmount) else "")
            }
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE

            if (clientInfo != null) {
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.GONE
                paymentFirstValueTextView.visibility = View.GONE
                paymentComboValueTextView.visibility = View.VISIBLE
            } else {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
                paymentComboValueTextView.visibility = View.GONE
            }
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            // Returns before targetView; the visibilities above are the final ones for this case.
            return
        } else {
            // Reached for cash only and also for a zero cash amount; the row then shows
            // formatAmount(0.0), which is empty unless the crew type is cashless.
            if (params.cashAmount > 0 || isReady) {
                val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
                setFirstLineFromRes(R.string.order_statistics_cash, formatAmount(params.cashAmount))
                paymentFirstLineTextView.visibility = View.VISIBLE
                paymentFirstValueTextView.visibility = View.VISIBLE

                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
            } else {
                return
            }
            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            targetView = paymentComboValueTextView
        }
        targetView.visibility = View.VISIBLE
    }

    /**
     * A null or empty label becomes the cashless resource string with every ":" removed; any other
     * label is returned unchanged.
     */
    private fun getCashlessLabel(label: String?): String? {
        if (TextUtils.isEmpty(label)) {
            return resources.getString(R.string.order_statistics_cashless).replace(":", "")
        }
        return label
    }

    /**
     * A card payment needs a positive card amount and a pay system other than the two wallet
     * systems and QR; a null pay system also counts as card.
     */
    private fun isCardPayment(invoiceParams: OrderStatisticsView.InvoiceParams): Boolean {
        return invoiceParams.cardAmount > 0 && invoiceParams.paySystem != PaySystem.GOOGLE_PAY && invoiceParams.paySystem != PaySystem.APPLE_PAY && invoiceParams.paySystem != PaySystem.QR
    }

    /**
     * Empty when there is no current order, when its pointId crew type is unknown, or when that
     * type is not cashless. Otherwise it gives time through convertMoneyToTime when tariffs are
     * on, or a price through formatPrice.
     */
    private fun formatAmount(amount: Double): String {
        val order = OrderManager.getInstance().currentOrder ?: return ""

        val crewType = CrewTypeManager.getInstance().getCrewTypeById(order.pointId) ?: return ""

        var result = ""

        val isTariffEnabled = OrderManager.getInstance().isTariffEnabled
        val provider = PaymentManager.getInstance()

        if (crewType.isCashless) {
            result = if (isTariffEnabled) provider.convertMoneyToTime(amount) else provider.formatPrice(amount)
        }

        return result
    }

    /**
     * Only a positive card amount gives a name. The two wallet systems use fixed literal names, QR
     * uses a string resource, and everything else, including null, uses the card resource with ":"
     * removed.
     */
    private fun getPaySystemName(params: OrderStatisticsView.InvoiceParams): String {
        if (params.cardAmount > 0) {
            return when (params.paySystem) {
                PaySystem.GOOGLE_PAY -> "Google Pay"
                PaySystem.APPLE_PAY -> "Apple Pay"
                PaySystem.QR -> {
                    return context.getString(R.string.select_payment_options_qr)
                }

                else -> resources.getString(R.string.order_statistics_card).replace(":", "")
            }
        }
        return ""
    }

    /**
     * Builds the amounts for the payment rows from PaymentManager's options. Bonus, cash and
     * cashless are raised to at least 0; the card sum and the commission are taken as they are.
     */
    private val invoiceParams: OrderStatisticsView.InvoiceParams
        get() {
            val options = PaymentManager.getInstance().paymentOptions
            val bonusAmount = options.bonusToUse.coerceAtLeast(0.0)
            val cashAmount = options.cashSum.coerceAtLeast(0.0)
            val cashlessAmount = options.cashlessSum.coerceAtLeast(0.0)

            var cardAmount = options.cardSum

            // When the client pays by bank card, the card amount is at least the cash sum. For
            // example, cardSum 0 and cashSum 500 give cardAmount 500.
            if (options.isClientUseBankCard) {
                cardAmount = cardAmount.coerceAtLeast(options.cashSum)
            }

            val commissionAmount = options.cardCommissionValue

            var paySystem: PaySystem? = null
            var paymentName: String? = null

            val currentOrder = OrderManager.getInstance().currentOrder

            // paymentName is the current order's client phone. The pay system is chosen in
            // priority order: paid by the wallet, QR option, paid by card; otherwise it stays
            // null.
            if (currentOrder != null) {
                paymentName = currentOrder.clientPhone

                if (currentOrder.isPaidByGooglePay()) {
                    paySystem = PaySystem.GOOGLE_PAY
                } else if (options.isQrPayment) {
                    paySystem = PaySystem.QR
                } else if (currentOrder.isPaidByCard()) {
                    paySystem = PaySystem.CARD
                }
            }

            return OrderStatisticsView.InvoiceParams(
                    bonusAmount,
                    cashAmount,
                    cashlessAmount,
                    cardAmount,
                    commissionAmount,
                    paymentName,
                    paySystem)
        }

    /**
     * Client info for the current order's clientId. A clientId of 0 or no current order gives
     * null; otherwise the first client with a matching id is returned, or null if there is none.
     */
    private val orderClientInfo: ClientInfo?
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return null
            val clientId = order.clientId
            if (clientId == 0) {
                return null
            }

            val clientInfos = ClientInfoProvider.getInstance().clients
            if (clientInfos != null && !clientInfos.isEmpty()) {
                for (clientInfo in clientInfos) {
                    if (clientInfo.id == clientId) {
                        return clientInfo
                    }
                }
            }

            return null
        }

    /**
     * Reports the state of content scrolled to the top: more below, nothing above.
     */
    fun resetScrollState() {
        listener!!.onScrollStateChanged(true, false)
    }

    /**
     * Only sets the flag; nothing is redrawn until the next onContentReady, whose
     * updateViewsByState may reset it from the order state.
     */
    fun enableEditing() {
        editable = true
    }

    fun cancelLoad() {
        crewInfoView.cancelOrderLoad()
    }

    /**
     * Only logs the analytics event with an empty bundle; the listener call is made by the tap
     * handler.
     */
    private fun openTimeEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_time_edit", bundle)
    }

    /**
     * Passes the value straight to crewInfoView.setOrder.
     */
    fun setDisposable(disposable: a_2) {
        crewInfoView.setOrder(disposable)
    }

    private fun openPaymentEdit() {
    }

    /**
     * Only logs the analytics event; the listener call is made by the tap handler.
     */
    private fun openRequirementsEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_requirements_edit", bundle)
    }

    /**
     * Only logs the analytics event; the listener call is made by the tap handler.
     */
    private fun openCrewTypeEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_crew_type_edit", bundle)
    }

    /**
     * Only logs the analytics event; the listener call is made by the tap handler.
     */
    private fun openAddressEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_address_edit", bundle)
    }

    /**
     * Needs order editing, a current order and an editable order. The order must also be a
     * pre-order that is either online or has no source point yet. For example, an unassigned
     * online pre-order passes, while a pre-order that is not online but has a source point does
     * not.
     */
    private fun canEditPreOrderTime(): Boolean {
        val hasPreOrder = OrderManager.getInstance().isOrderEditingEnabled
        if (!hasPreOrder) {
            return false
        }
        val currentOrder = OrderManager.getInstance().currentOrder ?: return false
        val isPreOrder = isOrderEditable && (currentOrder.isPreorder && currentOrder.isOnline
                || currentOrder.isPreorder && currentOrder.sourcePoint == null)

        return isPreOrder
    }

    /**
     * Icons for offline mode, when order editing is off. The edit icons that are shown stay
     * INVISIBLE. The comment row is shown when there is no preliminary order or its comment is
     * non-empty. The phone row is hidden when the passenger phone is empty or equals the account
     * phone. The phone tap area is GONE in both cases.
     */
    private fun updateIconsDefault() {
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked
        val orderManager = OrderManager.getInstance()
        val manager = orderManager.preliminaryOrder

        // The track icon needs both tracking permission and order editing.
        if (canTrackCrew()
                && orderManager.isOrderEditingEnabled) {
            trackEditImageView.visibility = View.VISIBLE
        } else {
            trackEditImageView.visibility = View.INVISIBLE
        }

        // The payment icon shows only when the wallet payment is usable and auto-accept is set;
        // when cash is blocked, the icon and its divider are removed together.
        if (isCashNotBlocked) {
            val useGooglePay = PaymentManager.getInstance().canUseGpay()

            if (useGooglePay && orderManager.isAutoAcceptFlag) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        val text: String? = manager?.comment

        if (manager == null || (text != null && !text.isEmpty())) {
            commentTitleTextView.visibility = View.VISIBLE
            commentEditImageView.visibility = View.INVISIBLE
            commentContentTextView.visibility = View.VISIBLE
            commentClickable.visibility = View.VISIBLE
            commentDivider.visibility = View.VISIBLE
        } else {
            commentTitleTextView.visibility = View.GONE
            commentEditImageView.visibility = View.GONE
            commentContentTextView.visibility = View.GONE
            commentClickable.visibility = View.GONE
            commentDivider.visibility = View.GONE
        }

        val referencePhone = AppSettings.getInstance().phone

        if (manager != null && (manager.passengerPhone.isNullOrEmpty() || manager.passengerPhone == referencePhone)) {
            phoneEditImageView.visibility = View.GONE
            phoneTitleTextView.visibility = View.GONE
            phoneContentTextView.visibility = View.GONE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.GONE
        } else {
            phoneEditImageView.visibility = View.INVISIBLE
            phoneTitleTextView.visibility = View.VISIBLE
            phoneContentTextView.visibility = View.VISIBLE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.VISIBLE
        }

        preOrderTimeEditImageView.visibility = View.INVISIBLE
        tariffEditImageView.visibility = View.INVISIBLE
    }

    /**
     * Icons for an assigned crew on its way. Edit icons stay INVISIBLE to keep their space, or are
     * GONE where the feature is off. The pre-order icon keeps its space only for pre-orders, and
     * only the track and payment icons can be VISIBLE.
     */
    private fun updateIconsOrderState() {
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked
        val orderManager = OrderManager.getInstance()
        val order = orderManager.currentOrder

        if (canTrackCrew()) {
            trackEditImageView.visibility = View.VISIBLE
        } else {
            trackEditImageView.visibility = View.INVISIBLE
        }

        if (isCashNotBlocked) {
            val useGooglePay = PaymentManager.getInstance().canUseGpay()

            if (useGooglePay && orderManager.isAutoAcceptFlag) {
                run { paymentIcon.visibility = View.VISIBLE }
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        tariffEditImageView.visibility = View.INVISIBLE

        preOrderTimeEditImageView.visibility = if (order != null && order.isPreorder) View.INVISIBLE else View.GONE

        if (OrderManager.getInstance().isCommentEnabled) {
            commentEditImageView.visibility = View.INVISIBLE
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isOrderForOtherEnabled) {
            phoneEditImageView.visibility = View.INVISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * The same visibility rules as updateIconsOrderState, applied in a different order.
     */
    private fun updateIconsCrewAtPlace() {
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked
        val orderManager = OrderManager.getInstance()
        val order = orderManager.currentOrder

        if (canTrackCrew()) {
            trackEditImageView.visibility = View.VISIBLE
        } else {
            trackEditImageView.visibility = View.INVISIBLE
        }

        tariffEditImageView.visibility = View.INVISIBLE

        preOrderTimeEditImageView.visibility = if (order != null && order.isPreorder) View.INVISIBLE else View.GONE

        if (OrderManager.getInstance().isCommentEnabled) {
            commentEditImageView.visibility = View.INVISIBLE
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isOrderForOtherEnabled) {
            phoneEditImageView.visibility = View.INVISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        if (isCashNotBlocked) {
            val useGooglePay = PaymentManager.getInstance().canUseGpay()

            if (useGooglePay && orderManager.isAutoAcceptFlag) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * The same visibility rules as updateIconsOrderState, applied to the client-inside state.
     */
    private fun updateIconsClientInside() {
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked
        val orderManager = OrderManager.getInstance()
        val order = orderManager.currentOrder

        if (canTrackCrew()) {
            trackEditImageView.visibility = View.VISIBLE
        } else {
            trackEditImageView.visibility = View.INVISIBLE
        }

        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility = if (order != null && order.isPreorder) View.INVISIBLE else View.GONE

        if (OrderManager.getInstance().isCommentEnabled) {
            commentEditImageView.visibility = View.INVISIBLE
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isOrderForOtherEnabled) {
            phoneEditImageView.visibility = View.INVISIBLE
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        if (isCashNotBlocked) {
            val useGooglePay = PaymentManager.getInstance().canUseGpay()

            if (useGooglePay && orderManager.isAutoAcceptFlag) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * In the queue, the tariff, comment and phone edit icons are VISIBLE while the order is
     * editable. The pre-order icon is GONE, the payment divider is shown when cash is allowed, and
     * the requirements icon is left as it was.
     */
    private fun updateIconsInQueue() {
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked
        val orderManager = OrderManager.getInstance()

        if (canTrackCrew()) {
            trackEditImageView.visibility = View.VISIBLE
        } else {
            trackEditImageView.visibility = View.INVISIBLE
        }

        if (isOrderEditable) {
            tariffEditImageView.visibility = View.VISIBLE
        } else {
            tariffEditImageView.visibility = View.INVISIBLE
        }

        preOrderTimeEditImageView.visibility = View.GONE

        if (OrderManager.getInstance().isCommentEnabled) {
            if (isOrderEditable) {
                commentEditImageView.visibility = View.VISIBLE
            } else {
                commentEditImageView.visibility = View.INVISIBLE
            }
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isOrderForOtherEnabled) {
            if (isOrderEditable) {
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneEditImageView.visibility = View.INVISIBLE
            }
        } else {
            phoneEditImageView.visibility = View.GONE
        }

        if (isCashNotBlocked) {
            val useGooglePay = PaymentManager.getInstance().canUseGpay()

            if (useGooglePay && orderManager.isAutoAcceptFlag) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }

            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
    }

    /**
     * Icons for a new order. The tariff icon needs at least one crew type that is not a
     * super-group and an editable order. The pre-order icon appears only for pre-orders, using
     * canEditPreOrderTime. Comment and phone icons follow order editability.
     */
    private fun updateIconsNew() {
        val orderManager = OrderManager.getInstance()
        val order = orderManager.preliminaryOrder
        val isCashNotBlocked = PaymentManager.getInstance().isCashNotBlocked
        val state = CrewTypeManager.getInstance().currentState

        if (canTrackCrew()) {
            trackEditImageView.visibility = View.VISIBLE
        } else {
            trackEditImageView.visibility = View.INVISIBLE
        }

        // For example, a list holding only super-group types leaves the tariff icon INVISIBLE even
        // for an editable order.
        tariffEditImageView.visibility = if (state?.crewTypes?.filterNot { it.isSuperGroup }?.isNotEmpty() == true && isOrderEditable) View.VISIBLE else View.INVISIBLE

        if (isCashNotBlocked) {
            val useGooglePay = PaymentManager.getInstance().canUseGpay()

            if (useGooglePay && orderManager.isAutoAcceptFlag) {
                paymentIcon.visibility = View.VISIBLE
            } else {
                paymentIcon.visibility = View.INVISIBLE
            }

            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        if (order != null && order.isPreOrder) {
            preOrderTimeEditImageView.visibility = if (canEditPreOrderTime()) View.VISIBLE else View.INVISIBLE
        } else {
            preOrderTimeEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isCommentEnabled) {
            if (isOrderEditable) {
                commentEditImageView.visibility = View.VISIBLE
            } else {
                commentEditImageView.visibility = View.INVISIBLE
            }
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isOrderForOtherEnabled) {
            if (isOrderEditable) {
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneEditImageView.visibility = View.INVISIBLE
            }
        } else {
            phoneEditImageView.visibility = View.GONE
        }
    }

    /**
     * Without a current order the answer is true. With exactly one real route point, crew
     * selection must be enabled; 0 points or 2 or more are allowed. For example, a route of only a
     * source address needs isCrewSelectEnabled.
     */
    private fun isCrewSelectAllowed(): Boolean {
        val point = trimmedAddresses

        if (point != null) {
            return point.size != 1 || OrderManager.getInstance().isCrewSelectEnabled
        }

        return true
    }

    /**
     * A non-editable order never allows tracking. Otherwise it needs chat availability together
     * with crew selection, or the `editable` flag alone.
     */
    private fun canTrackCrew(): Boolean {
        if (!isOrderEditable) {
            return false
        }
        return (OrderManager.getInstance().isChatAvailable() && isCrewSelectAllowed()) || editable
    }

    /**
     * The same gate as canTrackCrew, but it uses order cancellability instead of chat and crew
     * selection; used when no crew type is known.
     */
    private fun canTrackWithoutOrder(): Boolean {
        if (!isOrderEditable) {
            return false
        }
        return OrderManager.getInstance().canCancelOrder() || editable
    }

    /**
     * True when at least one of the order's values matches a requirement of the crew type that is
     * not an acceleration. Empty or null lists give false.
     */
    private fun hasRequirementsForCrew(requirementValues: List<RequirementValue>, crewTypeRequirements: List<Requirement>?): Boolean {
        if (requirementValues.isEmpty() || crewTypeRequirements == null || crewTypeRequirements.isEmpty()) {
            return false
        }

        for (requirementValue in requirementValues) {
            val requirement = requirementValue.findRequirement(crewTypeRequirements)
            if (requirement != null && !requirement.isAcceleration) {
                return true
            }
        }

        return false
    }

    /** Leaves the order's details, hidden, for another editor to show. */
    fun resetToDetail() {
        visibility = GONE
    }
}
