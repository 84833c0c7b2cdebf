package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.OrderCheckActivity;

/**
 * The main screen: the map, the addresses and the order form, under the side menu. The map and
 * the order form (view/view/main_menu, view/view/map) are not in the build yet: for now the screen
 * has its company logo, which opens the side menu.
 */
public class MainActivity extends OrderCheckActivity {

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        startNetworkMonitoring();
    }

    @Override
    protected void onPause() {
        stopNetworkMonitoring();
        super.onPause();
    }
}
