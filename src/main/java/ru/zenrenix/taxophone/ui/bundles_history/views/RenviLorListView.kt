/*
 * Shows bundles in a RecyclerView inside a SwipeRefreshLayout, forwarding swipe refreshes to a
 * RefreshListener and item taps to a position callback. Construction inflates the layout, binds
 * the views, applies over-scroll handling and then wires the adapter and the refresh control, in
 * that order, since each step needs the bound views.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import butterknife.ButterKnife
import callbacks.Callback1
import gj.BundlesAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

class RenviLorListView @JvmOverloads constructor(
    context: Context
) : BaseOverScrollView(context) {

    @BindView(R.id.bundles_recycler_view)
    lateinit var bundlesRecyclerView: RecyclerView

    @BindView(R.id.bundles_swipe_refresh_layout)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Public and created once with the view; setupRecyclerView attaches it and
     * setItemSelectionListener sets its click handler.
     */
    val adapter = BundlesAdapter()
    /**
     * While null, swipe refreshes are ignored.
     */
    var listener: RefreshListener? = null

    init {
        initView()
    }

    private fun setupRecyclerView() {
        bundlesRecyclerView.layoutManager = LinearLayoutManager(context)
        bundlesRecyclerView.adapter = adapter
    }

    // Delivers the selected position on the main thread after a short delay.
    private fun postItemSelection(listener: Callback1<Int, Unit>, position: Int) {
        Handler(Looper.getMainLooper()).postDelayed({ notifyItemSelection(listener, position) }, 250L)
    }

    private fun notifyItemSelection(listener: Callback1<Int, Unit>, position: Int) {
        listener.invoke(position)
    }

    /**
     * Does nothing for this view.
     */
    override fun onContentReady() {
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_list_view, this, true)
        ButterKnife.bind(this)
        applyOverScrollMode(bundlesRecyclerView)
        setupRecyclerView()
        setupSwipeRefresh()
    }

    /**
     * Null clears the adapter's click handler; otherwise each tap goes through postItemSelection,
     * so the callback runs 250 ms later on the main thread.
     */
    fun setItemSelectionListener(listener: Callback1<Int, Unit>?) {
        if (listener != null) {
            adapter.setOnItemClickListener { position ->
                postItemSelection(listener, position)
            }
        } else {
            adapter.setOnItemClickListener(null)
        }
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.apply {
            setColorSchemeColors(
                ContextCompat.getColor(
                    context,
                    R.color.accent
                )
            )
            // Inside apply, this is the SwipeRefreshLayout, so the labeled this is needed to reach
            // the view's own method.
            setOnRefreshListener {
                this@RenviLorListView.onRefreshRequested()
            }
        }
    }

    private fun onRefreshRequested() {
        listener?.onRefresh()
    }

    interface RefreshListener {
        fun onRefresh()
    }

    companion object

}
