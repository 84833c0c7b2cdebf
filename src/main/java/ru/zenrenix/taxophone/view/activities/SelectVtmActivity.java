package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.zones.CityZone;
import app.zones.VtmInfo;

import config.AppConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.VtmAdapter;

/**
 * The user picks the taxi company: any of them, or those working in the current city. The picked
 * company becomes current, in the current city when it works there and in its first city
 * otherwise, and the start runs again for it.
 */
public class SelectVtmActivity extends BaseActivity {
    private static final String EXTRA_FOR_CITY = "FOR_CITY";

    private final List<VtmInfo> companies = new ArrayList<>();

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Only the companies working in the current city are offered.
     */
    public static void startForCity(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        intent.putExtra(EXTRA_FOR_CITY, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        AppConfig config = AppConfig.getInstance();
        boolean forCity = getIntent().getBooleanExtra(EXTRA_FOR_CITY, false);
        for (VtmInfo vtm : config.getVtms()) {
            if (!forCity || vtm.getGeoObjects().contains(config.getCurrentCity())) {
                companies.add(vtm);
            }
        }

        VtmAdapter adapter = new VtmAdapter();
        adapter.setItems(companies);
        adapter.setOnItemClickListener(position -> onVtmSelected(companies.get(position)));
        RecyclerView list = findViewById(R.id.select_vtm_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    private void onVtmSelected(VtmInfo vtm) {
        AppConfig config = AppConfig.getInstance();
        config.setSelectedVtm(vtm);
        config.setCurrentVtm(vtm);
        List<CityZone> cities = vtm.getGeoObjects();
        if (!cities.contains(config.getCurrentCity()) && !cities.isEmpty()) {
            // A company in several cities leaves the city to the start's city list.
            config.setCurrentCity(cities.size() == 1 ? cities.get(0) : null);
        }
        config.save();

        InitialActivity.start(this);
        finish();
    }
}
