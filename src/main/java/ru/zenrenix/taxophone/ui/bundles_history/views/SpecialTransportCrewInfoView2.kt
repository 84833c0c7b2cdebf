/*
 * Shows a status line above a paged list of special transport orders with a tab indicator, and
 * reports which order the user pages to. setOrders stores the list and passes it to the adapter.
 * refreshPager then rebuilds the pager and re-attaches the page listener, which uses the same
 * stored list to turn a page position into an order id for the OrderSelectionListener. Status and
 * indicator changes are animated with a delayed transition on the root view while the view is on
 * screen.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.adapters.TransportPagerAdapter
import ru.zenrenix.taxophone.view.view.CustomViewPager
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class SpecialTransportCrewInfoView2(context: Context) : BaseOverScrollView(
    context
) {
    @BindView(R.id.ordersIndicator)
    lateinit var ordersIndicator: TabLayout

    @BindView(R.id.ordersPager)
    lateinit var ordersPager: CustomViewPager

    @BindView(R.id.statusTextView)
    lateinit var statusTextView: TextView

    private var orders: List<SpecialTransportOrder>? = null
    /**
     * The adapter is created only when the context is an AppCompatActivity, using its
     * supportFragmentManager, and every method that touches the adapter relies on that.
     */
    private lateinit var pagerAdapter: TransportPagerAdapter
    private var listener: OrderSelectionListener? = null

    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    init {
        initView()
    }

    private fun initPager() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            pagerAdapter = TransportPagerAdapter(activity.supportFragmentManager)
        }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Report the order shown on the newly selected page
                if (listener != null && position < orders!!.size) {
                    // For example, with three orders, selecting page 1 passes the id of orders[1]
                    // as a Long; a position at or past the list size is ignored.
                    listener!!.onOrderSelected(orders!![position].id.toLong())
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }

    private fun initView() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_bundle_crew_info_view, this, true)
        ButterKnife.bind(this)
        applyOverScrollMode(ordersPager)
        initPager()
    }

    /**
     * Animates only while the view is shown, so changes made while it is hidden are applied
     * without a transition.
     */
    private fun beginTransition() {
        if (isShown) {
            val root = findViewById<ViewGroup>(R.id.root_view)
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
    }

    fun refreshPager() {
        if (orders != null) {
            pagerAdapter.clearFragments()
            pagerAdapter.setTransports(orders)
            ordersIndicator.setupWithViewPager(ordersPager, true)
            // Removing before adding keeps the listener registered at most once, however often
            // refreshPager is called, and the indicator is set up with auto-refresh so it follows
            // the new adapter.
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.setAdapter(pagerAdapter)
            ordersPager.addOnPageChangeListener(pageChangeListener)
            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun setIndicatorVisible(visible: Boolean) {
        beginTransition()
        // The visibility change is posted to run after the transition has been started; INVISIBLE
        // keeps the indicator's space in the layout.
        ordersIndicator.post { ordersIndicator.setVisibility(if (visible) VISIBLE else INVISIBLE) }
    }

    public override fun onContentReady() {
        for (fragment in pagerAdapter.getFragments()) {
            if (fragment != null) {
                fragment.onDetached()
            }
        }
    }

    fun setListener(listener: OrderSelectionListener?) {
        this.listener = listener
    }

    /**
     * The list is kept for page-selection lookups and handed to the adapter; a null or empty list
     * hides the pager, otherwise the pager animates in, and the adapter is notified in both cases.
     */
    fun setOrders(orders: List<SpecialTransportOrder>?) {
        this.orders = orders
        pagerAdapter.setTransports(orders)
        if (orders != null && !orders.isEmpty()) {
            AnimationUtils.animateIn(ordersPager)
            ordersPager.requestLayout()
        } else {
            hideOrdersPager()
        }
        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(singleLine: Boolean) {
        if (singleLine) {
            statusTextView.setLines(1)
            statusTextView.setMaxLines(1)
        } else {
            // In the multi-line case the text view is fixed at exactly two lines.
            statusTextView.setLines(2)
            statusTextView.setMaxLines(2)
        }
        statusTextView.setSingleLine(singleLine)
    }

    fun setStatusText(text: String?) {
        beginTransition()
        statusTextView.text = text
    }

    private fun hideOrdersPager() {
        AnimationUtils.hide(ordersPager)
    }

    interface OrderSelectionListener {
        fun onOrderSelected(id: Long)
    }
}
