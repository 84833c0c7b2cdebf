package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import map.overlays.CreateOrderMapProvider;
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
        mapView = new CreateOrderMapProvider().createMap(this, null);
        if (mapView != null) {
            ((ViewGroup) findViewById(R.id.main_map_container)).addView(mapView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
}
