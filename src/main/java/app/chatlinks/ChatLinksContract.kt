package app.chatlinks

import analytics.Analytics

/**
 * The company's contact channels: the presenter hands the view the links and a click handler.
 */
interface ChatLinksContract {
    val analytics: Analytics

    fun attachView(view: FeedbacksViewContract)

    fun loadLinks()

    fun onDestroy()
}
