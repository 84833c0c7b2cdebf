/*
 * Shows the chat of a past order. The chat is switched to history mode once, at construction. The
 * historyItem must be assigned before the view is attached, because only onAttachedToWindow hands
 * it to the chat, makes the chat visible and loads it. Detaching marks the chat hidden again.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.Displayable.DisplayState
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

class OrdersHistoryChatView(context: Context) : BaseOverScrollView(context) {

    var historyItem: OrdersHistoryItem? = null

    @BindView(R.id.history_chat_view)
    lateinit var chatView: ChatView

    init {
        initView()
    }

    override fun onContentReady() {}

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_chat_view, this, true)
        ButterKnife.bind(this)
        populate()
    }

    private fun populate() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Without a history item, the chat is neither loaded nor given a new display state.
        if (historyItem != null) {
            chatView.setHistoryItem(historyItem)
            chatView.displayState = DisplayState.VISIBLE
            chatView.onContentReady()
        }
    }

    override fun onDetachedFromWindow() {
        chatView.displayState = DisplayState.HIDDEN
        super.onDetachedFromWindow()
    }

    fun setChatListener(listener: ChatView.ChatListener?) {
        chatView.setListener(listener)
    }
}
