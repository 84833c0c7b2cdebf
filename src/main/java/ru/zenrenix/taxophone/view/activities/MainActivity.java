package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.address3.AddressBeforeCreating;
import app.order.OrderManager;
import app.zones.CityZone;
import config.AppConfig;
import logging.ErrorReporter;
import map.overlays.CreateOrderMapProvider;
import mapmodel.GeoPoint2;
import mapmodel.MapScreenType;
import mapmodel.MarkerData;
import p8.b_2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.OrderCheckActivity;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

/**
 * The main screen: the map, the addresses and the order form, under the side menu. The order form
 * (view/view/main_menu) is not in the build yet: for now the screen has the map, whose pin picks
 * the departure, and its company logo, which opens the side menu.
 */
public class MainActivity extends OrderCheckActivity {
    private BaseMapView mapView;

    public static void start2(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostType(HostType.MAIN_ACTIVITY);
        initMenu(R.layout.activity_main);
        rootLayout = findViewById(R.id.main_root);
        // No view when the settings offer no map
        mapView = new CreateOrderMapProvider().createMap(this, new MapListener());
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapScreenType.MAIN_SCREEN_CREWS);
            ((ViewGroup) findViewById(R.id.main_map_container)).addView(mapView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        signInAnonymouslyIfNeeded();
        startNetworkMonitoring();
        if (mapView != null) {
            mapView.onMapResumed();
        }
    }

    @Override
    protected void onPause() {
        stopNetworkMonitoring();
        if (mapView != null) {
            mapView.onMapPaused();
        }
        super.onPause();
    }

    /**
     * A new departure brings the free crews near it and, with an arrival too, the route between
     * the order's addresses; the map then shows them.
     */
    private class MapListener implements BaseMapView.MapListener {
        @Override
        public void onAddressChanged() {
            AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
            if (departure == null || !departure.hasCoordinates()) {
                return;
            }
            b_2 route = OrderManager.getInstance().getDraft().needsRoute()
                    ? OrderManager.getInstance().calculateCost().p() : b_2.h();
            compositeDisposable.a(AppConfig.getInstance()
                    .loadCrewsNear(new GeoPoint2(departure.getLatitude(), departure.getLongitude())).e(route)
                    .D(o9.a_2.b()).u(r8.a_2.a())
                    .B(mapView::refresh, ErrorReporter.getInstance()::logError));
        }

        @Override
        public void onMapMoved() {
        }

        @Override
        public void onGeocodingFinished() {
        }

        @Override
        public void onPreScreenCrewsShown() {
        }

        @Override
        public void onGeocodingResult() {
        }

        @Override
        public void onGeocodingStarted() {
        }

        @Override
        public void onMarkerSelected(MarkerData marker) {
        }

        @Override
        public void onCityZoneDetected(CityZone cityZone) {
        }

        @Override
        public void onPinPositionChanged(GeoPoint2 point) {
        }

        @Override
        public void onMapInitialized() {
        }

        @Override
        public void onMapTouchReleased() {
        }
    }
}
