package ru.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.di2.UserInfoActivityInjectorFactory;
import app.di3.UserInfoModule;

import mvp.BackCallback;

import profile.UserInfoPresenterFactory;
import profile.UserInfoView2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The signed-in user's profile: name, photo, balance and bonuses; log out after confirming, or go
 * on to delete the account.
 */
public class UserInfoActivity extends BaseActivity implements UserInfoPresenterFactory.Listener, BackCallback {
    public UserInfoPresenterFactory presenter;
    public UserInfoView2 view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        UserInfoActivityInjectorFactory.builder().setComponent(new UserInfoModule(this)).build().inject(this);
        setViewInContainerById(R.id.container, (View) view);
        findViewById(R.id.user_info_delete).setOnClickListener(v -> presenter.showAccountDeleteWarning());

        presenter.attachView(view);
        presenter.setListener(this);
        presenter.bindTopBar((TopBarView) findViewById(R.id.top_bar_view), this);
        presenter.loadData();
    }

    /** The log-out button: it asks first. */
    @Override
    public void onActionClick() {
        presenter.showClearProfileDialog();
    }

    @Override
    public void showMessage(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void call() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        presenter.onDestroy();
        super.onDestroy();
    }
}
