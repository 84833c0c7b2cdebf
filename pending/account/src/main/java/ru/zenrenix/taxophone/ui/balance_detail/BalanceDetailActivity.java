package ru.zenrenix.taxophone.ui.balance_detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.balancedetail.presenter.BalanceDetailPresenter;
import app.balancedetail.presenter.BalanceDetailView;
import app.di2.BalanceDetailActivityInjectorFactory;
import app.di3.BalanceDetailModule;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The history of the user's accounts' balances, one account at a time.
 */
public class BalanceDetailActivity extends BaseActivity implements BackCallback {
    /**
     * The account the screen opens on: 1 the company's, 0 the first one.
     */
    private static final String EXTRA_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    public BalanceDetailPresenter presenter;
    public BalanceDetailView view;

    public static void start(Context context) {
        start(context, 0);
    }

    public static void start(Context context, int accountType) {
        Intent intent = new Intent(context, BalanceDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_TYPE, accountType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        BalanceDetailActivityInjectorFactory.builder().setComponent(new BalanceDetailModule(this)).build().inject(this);
        setViewInContainerById(R.id.container, (View) view);

        presenter.attachView(view);
        presenter.setupTopBar((TopBarView) findViewById(R.id.top_bar_view), this);
        presenter.load(getIntent().getIntExtra(EXTRA_ACCOUNT_TYPE, 0));
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
