package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.tariffs.TariffsPresenter;

import ru.zenrenix.taxophone.R;

/**
 * The company's tariffs as a web page.
 */
public class TariffsActivity extends AppCompatActivity {
    public TariffsPresenter presenter;
    public TariffsPageView webTariffsView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        presenter = new TariffsPresenter(this);
        webTariffsView = new TariffsPageView(this);
        ((ViewGroup) findViewById(R.id.container)).addView(webTariffsView);
        presenter.attachView(webTariffsView);
        presenter.setTopBar(findViewById(R.id.top_bar_view), this::onBackPressed);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
