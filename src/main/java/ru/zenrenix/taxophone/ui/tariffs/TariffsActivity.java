/*
 * Shows the tariffs screen: once injection supplies the presenter and WebTariffsView, onCreate
 * adds the view to the container, attaches it, binds the top bar with onBackPressed as back
 * action, and only then starts the presenter. onDestroy detaches it.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.di2.TariffsActivityInjectorFactory;
import app.di3.TariffsModule;
import app.tariffs.TariffsView2;
import app.tariffs.WebTariffsView;

import ru.zenrenix.taxophone.R;

/**
 * The company's tariffs as a web page.
 */
public class TariffsActivity extends AppCompatActivity {
    public TariffsView2 presenter;
    public WebTariffsView webTariffsView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        TariffsActivityInjectorFactory.builder().setComponent(new TariffsModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView((View) webTariffsView);
        presenter.attachView(webTariffsView);
        webTariffsView.bindTopBar(findViewById(R.id.top_bar_view), this::onBackPressed);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
