package ru.zenrenix.taxophone.ui.account_delete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import account.delete.AccountDeleteContract;
import account.delete.AccountDeleteView;

import app.di2.AccountDeleteActivityInjectorFactory;
import app.di3.AccountDeleteModule;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Deleting the account after the user retypes its phone; once it is gone the app starts over.
 */
public class AccountDeleteActivity extends BaseActivity implements AccountDeleteContract.AccountDeleteListener, BackCallback {
    public AccountDeleteContract.Presenter presenter;
    public AccountDeleteView view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AccountDeleteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        AccountDeleteActivityInjectorFactory.builder().setComponent(new AccountDeleteModule(this)).build().inject(this);
        setViewInContainerById(R.id.container, (View) view);

        presenter.attachView(view);
        presenter.setListener(this);
        presenter.setupTopBar((TopBarView) findViewById(R.id.top_bar_view), this);
        presenter.render();
    }

    @Override
    public void onShowKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onHideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void setProgress(boolean active, boolean done) {
        if (active) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /** The app forgot the user: it starts over from the launcher, with no screen left behind. */
    @Override
    public void onFinished() {
        InitialActivity.start(this);
        finishAffinity();
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        presenter.dispose();
        presenter.detach();
        super.onDestroy();
    }
}
