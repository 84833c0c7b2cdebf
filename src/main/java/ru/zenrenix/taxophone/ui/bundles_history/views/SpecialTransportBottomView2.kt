/*
 * Two buttons under a past bundle that hand their clicks to a BottomViewListener; with no listener
 * set, clicks do nothing. setDisplayType only stores the mode, and the texts and visibility change
 * when onContentReady runs.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView

/**
 * The buttons under a past bundle: in HISTORY its state and back to the list; over the attributes
 * (ATTRS) back to its state. The display type is applied on onContentReady.
 */
class SpecialTransportBottomView2(context: Context) : BaseOverScrollView(context) {
    enum class DisplayType {
        HISTORY,
        ATTRS
    }

    private val stateButton: Button
    private val backButton: Button
    private var displayType = DisplayType.HISTORY
    private var listener: BottomViewListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_bottom_view, this, true)
        stateButton = findViewById(R.id.bundle_bottom_state)
        backButton = findViewById(R.id.bundle_bottom_back)
        // In both modes the first button calls showStateDisplay; only its text changes between
        // modes.
        stateButton.setOnClickListener { listener?.showStateDisplay() }
        backButton.setOnClickListener { listener?.onBackRequested() }
    }

    fun setDisplayType(displayType: DisplayType) {
        this.displayType = displayType
    }

    fun setListener(listener: BottomViewListener?) {
        this.listener = listener
    }

    public override fun onContentReady() {
        val history = displayType == DisplayType.HISTORY
        stateButton.setText(if (history) R.string.bundle_bottom_state else R.string.bundle_bottom_attrs_done)
        // Back is hidden in ATTRS, leaving the state button as the only action.
        backButton.visibility = if (history) VISIBLE else GONE
    }

    interface BottomViewListener {
        fun showStateDisplay()

        fun onBackRequested()
    }
}
