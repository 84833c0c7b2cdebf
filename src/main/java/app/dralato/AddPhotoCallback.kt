package app.dralato

import app.imagecache.ImageCache
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity

/**
 * Runs when the media viewer opened from the feedback form closes: the photos already sent with
 * the feedback stay listed before the ones chosen now, and the form is drawn again.
 */
class AddPhotoCallback(
    private val presenter: OrdersHistoryPresenter,
    private val sentPaths: List<String>
) : OrdersHistoryActivity.FinishCallback {

    override fun execute() {
        val paths = ImageCache.getInstance().imagePaths
        paths.addAll(0, sentPaths.filter { it !in paths })
        presenter.setScreen(OrdersHistoryScreen.ORDER_FEEDBACK)
        presenter.hideKeyboard()
    }
}

/**
 * The viewer opened on one of the chosen photos closes the same way.
 */
typealias PhotoListCallback = AddPhotoCallback
