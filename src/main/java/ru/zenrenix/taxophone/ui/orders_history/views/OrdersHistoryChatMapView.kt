/*
 * Hosts a map inside an order history page and ties the map's life to this view's attachment to
 * the window. Each attach creates a new map view through AnimationHelper and puts it into
 * map_view_container with bottom padding. The map is then set up for the driver's location, but
 * only if the session already knows where the crew is. Each detach stops, pauses and unsubscribes
 * the map and drops the reference, so the next attach starts fresh. Touches that reach this view
 * as the touchable layer's listener are passed on to the map container.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import butterknife.BindView
import butterknife.ButterKnife
import mapmodel.MapScreenType
import map.overlays.AnimationHelper
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import session.AppSession

class OrdersHistoryChatMapView(context: Context): BaseOverScrollView(context), MapViewTouchableLayer.MapTouchListener {
    @BindView(R.id.map_view_touchable_layer)
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    @BindView(R.id.map_view_container)
    lateinit var mapViewContainer: FrameLayout

    /**
     * Non-null only between attach and detach.
     */
    private var mapView: BaseMapView? = null

    init {
        initView()
    }

    override fun onContentReady() {
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        ButterKnife.bind(this)
    }

    private fun attachMap() {
        // A null result leaves the container empty and makes configureMap return early.
        mapView = AnimationHelper().createMapView(context, null)

        if (mapView != null) {
            val mapPadding =
                TaxophoneApplication.appContext.resources.getDimension(R.dimen.standard_map_padding).toInt()
            mapView!!.setBottomPadding(mapPadding)
            mapView!!.setShouldUseCoordinatesCorrection(true)
        }

        if (mapView != null) {
            showInContainer(R.id.map_view_container, mapView!!)
        }
    }

    private fun configureMap() {
        // Without a known crew location, the map stays as attachMap left it, with coordinate
        // correction on.
        if (mapView == null || AppSession.getInstance().crewLocation == null) {
            return
        }

        mapView!!.setShouldUseCoordinatesCorrection(false)
        mapView!!.markersDisplayingType = MapScreenType.DRIVER_LOCATION
        mapView!!.setCanGeocodeFromCurrentPosition(false)
        mapView!!.setCanGeocodeFromMapPosition(false)
        val map = mapView!!
        // The call is posted to the view's message queue. The identity check skips it if the view
        // was detached in the meantime (detach sets mapView to null) or another map was attached.
        map.post { if (mapView === map) map.onContentReady() }
    }

    override fun onDoubleTap(event: MotionEvent?) {
    }

    override fun onLongPress(event: MotionEvent?) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        attachMap()
        configureMap()
    }

    override fun onDetachedFromWindow() {
        if (mapView != null) {
            mapView!!.onMapStopped()
            mapView!!.onMapPaused()
            mapView!!.clearSubscriptions()
            mapView!!.setListener(null)
        }
        mapView = null

        super.onDetachedFromWindow()
    }

    override fun onTouch(event: MotionEvent?) {
        mapViewContainer.dispatchTouchEvent(event)
    }
}
