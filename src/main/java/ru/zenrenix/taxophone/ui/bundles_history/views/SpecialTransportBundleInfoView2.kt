package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import app.address.AddressRepository
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import time.TimeProvider
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * One bundle's state: its number and work type, and for the selected order (the bundle's first
 * until another is selected) its state and each vehicle's working time. The values are shown on
 * onContentReady. The attributes row asks the listener for the attributes list.
 */
class SpecialTransportBundleInfoView2(context: Context) : BaseOverScrollView(context) {
    lateinit var timeProvider: TimeProvider

    /** Set by the application graph with the time provider. */
    lateinit var addressRepository: AddressRepository

    private val titleView: TextView
    private val workTypeView: TextView
    private val statusView: TextView
    private val vehiclesView: TextView
    private val attrsView: TextView

    private var listener: BundleInfoListener? = null
    private var currentBundle: OrderBundle? = null
    private var workType: SpecialTransportConfig? = null
    private var workTypes: List<SpecialTransportConfig>? = null
    private var orderBundles: ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>>? = null
    private var order: SpecialTransportOrder? = null

    init {
        TaxophoneApplication.getInstance().getAppComponent().injectSpecialTransportBundleInfoView(this)
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_info_view, this, true)
        titleView = findViewById(R.id.bundle_info_title)
        workTypeView = findViewById(R.id.bundle_info_work_type)
        statusView = findViewById(R.id.bundle_info_status)
        vehiclesView = findViewById(R.id.bundle_info_vehicles)
        attrsView = findViewById(R.id.bundle_info_attrs)
        attrsView.setOnClickListener { listener?.showAttributesDisplay() }
    }

    /**
     * The attributes row shows only with a listener to open them.
     */
    fun setListener(listener: BundleInfoListener?) {
        this.listener = listener
        attrsView.visibility = if (listener != null) VISIBLE else GONE
    }

    fun setCurrentBundle(bundle: OrderBundle?) {
        currentBundle = bundle
        order = null
    }

    fun setWorkType(workType: SpecialTransportConfig?) {
        this.workType = workType
    }

    /**
     * Without a work type set, the shown order's own one is looked up here.
     */
    fun setWorkTypes(workTypes: List<SpecialTransportConfig>?) {
        this.workTypes = workTypes
    }

    fun setOrderBundles(orderBundles: ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>>?) {
        this.orderBundles = orderBundles
    }

    fun setSpecialTransportOrder(order: SpecialTransportOrder?) {
        this.order = order
    }

    public override fun onContentReady() {
        val bundle = currentBundle
        titleView.text = if (bundle != null) context.getString(R.string.bundles_history_item_title, bundle.id) else null
        val shown = order ?: bundle?.let { orderBundles?.get(it) }?.firstOrNull()
        workTypeView.text = (workType ?: workTypes?.firstOrNull { it.id == shown?.workTypeId })?.title
        statusView.text = shown?.let { SpecialTransportOrder.statusText(it.status) }
        vehiclesView.text = shown?.items?.joinToString("\n") { item ->
            val from = item.startDate?.let { serverTime(it) } ?: ""
            val to = item.endDate?.let { serverTime(it) } ?: ""
            "${item.transport?.name ?: ""} $from – $to".trim()
        }
    }

    /**
     * The vehicles work by the company's clock, so their times are shown in the server's zone.
     */
    private fun serverTime(date: Date): String = timeProvider.format(timeProvider.toServerTime(date), TIME_PATTERN)

    interface BundleInfoListener {
        fun showAttributesDisplay()
    }

    companion object {
        private const val TIME_PATTERN = "dd.MM HH:mm"
    }
}
