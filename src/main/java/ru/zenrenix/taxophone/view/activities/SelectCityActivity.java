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
import ru.zenrenix.taxophone.view.adapters.CityAdapter;

/**
 * The user picks the city: those of the current company, or of all companies while none is
 * current. A city with one company makes it current and the start goes on; a city with several
 * lets the user pick the company there.
 */
public class SelectCityActivity extends BaseActivity {
    private final List<CityZone> cities = new ArrayList<>();

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    /**
     * The start can't go on until the user picks a city; the screen is the same.
     */
    public static void startRequired(Context context) {
        start(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        AppConfig config = AppConfig.getInstance();
        for (VtmInfo vtm : config.getVtms()) {
            if (!config.hasCurrentVtm() || vtm.equals(config.getCurrentVtm())) {
                for (CityZone city : vtm.getGeoObjects()) {
                    if (!cities.contains(city)) {
                        cities.add(city);
                    }
                }
            }
        }

        CityAdapter adapter = new CityAdapter();
        adapter.setCities(cities);
        adapter.setOnItemClickListener(position -> onCitySelected(cities.get(position)));
        RecyclerView list = findViewById(R.id.select_city_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    private void onCitySelected(CityZone city) {
        AppConfig config = AppConfig.getInstance();
        config.setSelectedCity(city);
        config.setCityConfirmed(true);
        config.setCurrentCity(city);

        List<VtmInfo> companies = new ArrayList<>();
        for (VtmInfo vtm : config.getVtms()) {
            if (vtm.getGeoObjects().contains(city)) {
                companies.add(vtm);
            }
        }
        boolean currentWorksHere = companies.contains(config.getCurrentVtm());
        if (!currentWorksHere && companies.size() == 1) {
            config.setCurrentVtm(companies.get(0));
            currentWorksHere = true;
        }
        config.save();

        if (currentWorksHere) {
            InitialActivity.start(this);
        } else {
            SelectVtmActivity.startForCity(this);
        }
        finish();
    }
}
