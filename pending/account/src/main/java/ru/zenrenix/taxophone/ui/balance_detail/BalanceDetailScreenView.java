package ru.zenrenix.taxophone.ui.balance_detail;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.balancedetail.pager.AccountPagerAdapter;
import app.balancedetail.presenter.BalanceDetailView;

import balance.BalanceItem;

import fl.StickyHeaderDecoration;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The accounts' pager over the chosen account's history, with each day's header kept on top.
 */
public class BalanceDetailScreenView extends LinearLayout implements BalanceDetailView {
    private final ViewPager pager;
    private final AccountPagerAdapter pagerAdapter;
    private final BalanceDetailAdapter historyAdapter = new BalanceDetailAdapter();

    public BalanceDetailScreenView(FragmentActivity activity) {
        super(activity);
        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.layout_balance_detail_view, this, true);
        pager = findViewById(R.id.balance_detail_accounts);
        pagerAdapter = new AccountPagerAdapter(activity.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        RecyclerView history = findViewById(R.id.balance_detail_history);
        history.setLayoutManager(new LinearLayoutManager(activity));
        history.setAdapter(historyAdapter);
        history.addItemDecoration(new StickyHeaderDecoration(historyAdapter));
    }

    @Override
    public void setTopBar(TopBarView topBarView, BackCallback backCallback) {
        topBarView.setTitle(getContext().getString(R.string.screen_balance_detail));
        topBarView.setClickListener(v -> backCallback.call());
    }

    @Override
    public void showAccounts(List<AccountModel> accounts, int selected, OnAccountSelected onSelect) {
        pagerAdapter.setItems(new ArrayList<>(accounts));
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(selected, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onSelect.onSelected(position);
            }
        });
    }

    @Override
    public void showHistory(List<BalanceItem> items) {
        historyAdapter.setItems(new ArrayList<>(items));
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void setProgress(boolean active) {
        findViewById(R.id.balance_detail_progress).setVisibility(active ? VISIBLE : GONE);
    }

    @Override
    public void showError(String message) {
        ((TextView) findViewById(R.id.balance_detail_message)).setText(message);
    }
}
