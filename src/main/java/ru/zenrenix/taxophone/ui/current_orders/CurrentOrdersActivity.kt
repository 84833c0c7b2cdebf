/*
 * Hosts the current orders or bundles screen: it injects a presenter and a view, places the view
 * in the layout, hands both to the presenter, and then has the presenter load the orders. The
 * presenter calls back through the NavigationListener methods to open other screens. Back
 * navigation is chosen from the caller's class name, which launch writes into the intent. Network
 * monitoring and router registration follow the resume and pause cycle, and the presenter is
 * destroyed together with the activity.
 */
package ru.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import mvp.BackCallback
import ru.zenrenix.taxophone.view.activities.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import currentorders.CurrentOrdersPresenterContract
import currentorders.CurrentOrdersViewContract
import ij.TabType as MessengerType
import app.di2.CurrentOrdersActivityInjectorFactory
import app.di3.CurrentOrdersModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.Screen
import javax.inject.Inject

class CurrentOrdersActivity : BaseActivity(), CurrentOrdersPresenterContract.NavigationListener, BackCallback {

    @field:Inject
    lateinit var presenter: CurrentOrdersPresenterContract

    @field:Inject
    lateinit var view: CurrentOrdersViewContract

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    private var callerClassName: String? = null

    /**
     * Reads the ordinal written by launch and maps it back to the enum; missing extras, or any
     * ordinal other than ORDERS or BUNDLES, fall back to ORDERS.
     */
    private val displayType: MessengerType
        get() {
            intent?.extras?.let { bundle ->
                val typeOrdinal: Int = bundle.getInt(DISPLAY_TYPE_KEY)
                if (typeOrdinal == MessengerType.ORDERS.ordinal) {
                    return MessengerType.ORDERS
                } else if (typeOrdinal == MessengerType.BUNDLES.ordinal) {
                    return MessengerType.BUNDLES
                }
            }
            return MessengerType.ORDERS
        }

    private val callerClassNameFromIntent: String?
        get() {
            intent?.extras?.let { bundle ->
                return bundle.getString(CLASS_NAME_KEY)
            }
            return null
        }

    private fun navigateToBundlesStatus() {
        // If an order bundle exists, it is marked opened before the status screen starts; without
        // one, the main screen is opened instead.
        if (presenter.bundlesState.orderBundle != null) {
            presenter.bundlesState.setBundleOpened(true)
            BundlesStatusActivity.start(this)
        } else {
            MainActivity.start2(this)
        }
    }

    private fun navigateToSelectCrew() {
        val order = presenter.orderState.currentOrder

        // Only an order that is still in progress can go back to crew selection
        if (order != null && order.state != null && order.state != "finished") {
            // Both flags are set before SelectCrewActivity starts: the bundle-opened state is
            // cleared and a crew selection is marked as pending.
            presenter.bundlesState.setBundleOpened(false)
            presenter.orderState.setCrewSelectionPending(true)
            SelectCrewActivity.launch(this, null)
        } else MainActivity.start2(this)
    }

    private fun registerNavigation() {
        // Runs on every resume and registers this activity with the router as the CURRENT_ORDERS
        // screen, with an empty bundle.
        presenter.router.navigate(
            this,
            Screen.CURRENT_ORDERS,
            CurrentOrdersActivity::class.java,
            Bundle()
        )
    }

    override fun openMain() {
        MainActivity.start2(this)
    }

    override fun openFinishOrder() {
        FinishOrderActivity.startFinishOrder(this)
    }

    override fun onStartLoading() {
        if (!isProgressVisible()) {
            showProgress()
        }
    }

    override fun onStopLoading() {
        // Updates are stopped only when a progress indicator was showing, so a stop without a
        // matching start does nothing.
        if (isProgressVisible()) {
            hideProgress()
            presenter.stopUpdates()
        }
    }

    override fun hasContent(): Boolean {
        val orders = presenter.ordersRepository.ordersList
        // There is content only if the base check passes and the repository holds at least one
        // order; a null list counts as empty.
        return super.hasContent() && !orders.isNullOrEmpty()
    }

    override fun handleError(e: Throwable): Boolean {
        return super.handleError(e)
    }

    fun injectDependencies() {
        CurrentOrdersActivityInjectorFactory.builder()
            .setComponent(CurrentOrdersModule(this))
            .build()
            .inject(this)
    }

    override fun call() {
        onBackPressed()
    }

    override fun openSelectCrew() {
        SelectCrewActivity.launch(this, null)
    }

    // Returns to the screen this activity was opened from
    override fun onBackPressed() {
        if (!TextUtils.isEmpty(
                this.callerClassName
            )
        ) {
            // The name is the simple class name of the launching context, so launching from
            // SelectCrewActivity returns through navigateToSelectCrew. Unknown names go to the
            // main screen, and in every case this activity finishes afterwards. With no recorded
            // caller, the main screen is started without finishing.
            when (this.callerClassName) {
                "InitialActivity" -> MainActivity.start2(
                    this
                )
                "SelectCrewActivity" -> this.navigateToSelectCrew()
                "SpecialTransportBundleStatusActivity" -> this.navigateToBundlesStatus()
                "MainActivity" -> MainActivity.start2(
                    this
                )

                else -> MainActivity.start2(this)
            }

            finish()
        } else {
            MainActivity.start2(this)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_tariffs)
        // Views are bound and dependencies injected before view.initialize, which needs both
        // topBarView and the injected view.
        ButterKnife.bind(this)
        this.injectDependencies()
        this.callerClassName = this.callerClassNameFromIntent
        view.initialize(
            this.topBarView,
            this,
            presenter.currentState
        )
        this.setViewInContainerById(
            this.container.id,
            (view as View)
        )
        // The presenter receives this activity, the display type and the view before start and
        // loadOrders run.
        presenter.attachView(
            this
        )
        presenter.setDisplayType(
            this.displayType
        )
        presenter.setView(
            view
        )
        presenter.start()
        presenter.loadOrders()
    }

    override fun onDestroy() {
        this.presenter.destroy()

        super.onDestroy()
    }

    override fun onFinish() {
        this.finish()
    }

    override fun onPause() {
        // Pairs with startNetworkMonitoring in onResume, so monitoring runs only while the
        // activity is in the foreground.
        this.stopNetworkMonitoring()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.registerNavigation()
        this.startNetworkMonitoring()
    }

    override fun openBundlesStatus() {
        BundlesStatusActivity.start(this)
    }

    companion object {
        private const val CLASS_NAME_KEY = "class_name"
        private const val DISPLAY_TYPE_KEY = "display_type"

        @JvmStatic
        fun launch(context: Context?, displayType: MessengerType) {
            context?.let {
                val intent = Intent(context, CurrentOrdersActivity::class.java)
                intent.putExtra(CLASS_NAME_KEY, context.javaClass.simpleName)
                intent.putExtra(DISPLAY_TYPE_KEY, displayType.ordinal)
                context.startActivity(intent)
            }
        }
    }
}
