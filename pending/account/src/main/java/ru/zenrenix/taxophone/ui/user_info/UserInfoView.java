package ru.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mvp.BackCallback;

import profile.UserInfoView2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The profile: the photo, name and balance, the balance history and bonus programme links, the
 * bonus rows, and the log-out and delete buttons.
 */
public class UserInfoView extends LinearLayout implements UserInfoView2 {
    private final ImageView photoView;
    private final TextView nameView;
    private final TextView balanceView;
    private final View progressView;
    private final TextView messageView;
    private final TextView balanceDetailView;
    private final TextView promotionView;
    private TopBarView.ActionListener actionListener;

    public UserInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_user_info_view, this, true);
        photoView = findViewById(R.id.user_info_photo);
        nameView = findViewById(R.id.user_info_name);
        balanceView = findViewById(R.id.user_info_balance);
        progressView = findViewById(R.id.user_info_progress);
        messageView = findViewById(R.id.user_info_message);
        balanceDetailView = findViewById(R.id.user_info_balance_detail);
        promotionView = findViewById(R.id.user_info_promotion);
        findViewById(R.id.user_info_log_out).setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onAction();
            }
        });
    }

    @Override
    public void setTopBar(TopBarView topBarView, BackCallback backCallback, TopBarView.ActionListener actionListener) {
        this.actionListener = actionListener;
        topBarView.setTitle(getContext().getString(R.string.screen_user_info));
        topBarView.setClickListener(v -> {
            if (backCallback != null) {
                backCallback.call();
            }
        });
    }

    @Override
    public void setCommonLoadProgress(boolean active) {
        progressView.setVisibility(active ? VISIBLE : GONE);
    }

    @Override
    public void setLoadProgress(boolean active) {
        balanceView.setEnabled(!active);
    }

    @Override
    public void showError(String message) {
        messageView.setText(message);
    }

    /** A tap on the photo or the name edits the profile. */
    @Override
    public void showProfileInfo(Bitmap photo, String userName, String balance, Function0<Unit> onAuth) {
        photoView.setImageBitmap(photo);
        nameView.setText(userName);
        balanceView.setText(balance);
        photoView.setOnClickListener(v -> onAuth.invoke());
        nameView.setOnClickListener(v -> onAuth.invoke());
    }

    @Override
    public void setMenuActions(boolean hasActiveOrders, boolean canShowPromotion, Function0<Unit> onBalanceDetail, Function0<Unit> onPromotion) {
        balanceDetailView.setVisibility(hasActiveOrders ? GONE : VISIBLE);
        balanceDetailView.setOnClickListener(v -> onBalanceDetail.invoke());
        promotionView.setVisibility(canShowPromotion ? VISIBLE : GONE);
        promotionView.setOnClickListener(v -> onPromotion.invoke());
    }

    private void setItem(int id, boolean enabled, String title, Drawable icon, String value) {
        TextView item = findViewById(id);
        item.setVisibility(enabled ? VISIBLE : GONE);
        item.setText(title + ": " + value);
        item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    @Override
    public void setBonusItem(boolean enabled, String title, Drawable icon, String amount) {
        setItem(R.id.user_info_bonus, enabled, title, icon, amount);
    }

    @Override
    public void setOrdersItem(boolean enabled, String title, Drawable icon, String count) {
        setItem(R.id.user_info_orders, enabled, title, icon, count);
    }

    @Override
    public void setInvitesItem(boolean enabled, String title, Drawable icon, String count) {
        setItem(R.id.user_info_invites, enabled, title, icon, count);
    }

    @Override
    public void setFriendsBonusItem(boolean enabled, String title, Drawable icon, String amount) {
        setItem(R.id.user_info_friends_bonus, enabled, title, icon, amount);
    }
}
