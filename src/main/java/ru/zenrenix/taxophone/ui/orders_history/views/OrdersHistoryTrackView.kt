/*
 * Shows a map for the current order history item. The map is created each time the view is
 * attached and torn down when it is detached. A touchable layer on top takes touches and forwards
 * plain touches to the map container. Double taps and long presses are ignored, and long press is
 * turned off on the layer.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import butterknife.BindView
import butterknife.ButterKnife
import app.util.GeoUtils
import map.overlays.AnimationHelper
import mapmodel.MapScreenType
import mapsettings.MapSettings
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import session.AppSession

class OrdersHistoryTrackView(context: Context) : BaseOverScrollView(context), MapViewTouchableLayer.MapTouchListener {
    @BindView(R.id.map_view_touchable_layer)
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    @BindView(R.id.map_view_container)
    lateinit var mapViewContainer: FrameLayout

    private var mapView: BaseMapView? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        ButterKnife.bind(this)

        setupTouchLayer()
    }

    private fun setupTouchLayer() {
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.setMapUserInteractionEnabled(true)
        mapViewTouchableLayer.setLongPressable(false)
    }

    override fun onDoubleTap(ev: MotionEvent) {
    }

    override fun onLongPress(ev: MotionEvent) {
    }

    /**
     * Passing the event to the container lets the map underneath get the gestures the layer
     * receives.
     */
    override fun onTouch(ev: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(ev)
    }

    override fun onContentReady() {
        // nothing
    }

    /**
     * Builds a new map with zero bottom padding and coordinate correction turned off, then places
     * it in the container.
     */
    private fun createMap() {
        mapView = AnimationHelper().createMapView(context, null)
        mapView?.run {
            setBottomPadding(0)
            setShouldUseCoordinatesCorrection(false)
        }

        mapView?.let { showInContainer(R.id.map_view_container, it) }
    }

    /**
     * Does nothing without a map or without a current item in the session. For the
     * DOUBLE_GIS_VECTOR provider, the map only gets onContentReady after 250 ms. Other providers
     * are first set to the orders history marker mode and positioned at the last order point, and
     * onContentReady is posted to run after these settings. Each posted lambda reads mapView
     * again, so a detach that nulls it before the lambda runs makes it skip.
     */
    private fun showOrdersOnMap() {
        if (mapView == null) return
        if (AppSession.getInstance().currentItem == null) return

        if (MapSettings.getInstance().mapProvider == MapSettings.MapType.DOUBLE_GIS_VECTOR) {
            mapView?.postDelayed(Runnable { mapView?.onContentReady() }, 250)
        } else {
            val geoPoint = GeoUtils.getLastOrderPoint()
            mapView!!.apply {
                markersDisplayingType = MapScreenType.ORDERS_HISTORY
                setMapInitialPosition(geoPoint)
                moveCamera(geoPoint, false)
                post { mapView?.onContentReady() }
            }
        }
    }

    /**
     * The map must exist before showOrdersOnMap, which returns early when mapView is null.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        createMap()
        showOrdersOnMap()
    }

    /**
     * Stops, pauses and unsubscribes the map, then drops its listener. Setting mapView to null
     * makes pending posted calls skip, and the next attach builds a fresh map.
     */
    override fun onDetachedFromWindow() {
        mapView?.run {
            onMapStopped()
            onMapPaused()
            clearSubscriptions()
            setListener(null)
        }
        mapView = null

        super.onDetachedFromWindow()
    }

    companion object
}
