/*
 * Drives the balance screen. load fetches the clients off the main thread. onClientsLoaded turns
 * each client into one or two account pages, shows them and selects one. selectAccount then
 * fetches that client's history, and toItems groups it by day for the view. Every subscription
 * goes into disposables, which detachView clears.
 */
package app.balancedetail.presenter;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import analytics.Analytics;

import api.ApiClient;

import app.util.DateParser;

import balance.BalanceItem;

import clientinfo.ClientInfoProvider;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorReporter;

import mvp.BackCallback;

import push.PushHelper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import settings.AppSettings;

/**
 * The balance screen's presenter: the client's accounts (each client account, and the bonus
 * account when there are bonuses), and the history of the one chosen, newest first, by day.
 */
public class BalanceDetailPresenter {
    /** The account type the screen opens on: the company's account. */
    public static final int ACCOUNT_BUSINESS = 1;

    Analytics analyticsProvider;
    /**
     * Supplies the token that each history request is sent with.
     */
    AppSettings authProvider;
    ClientInfoProvider clientProvider;
    ErrorReporter loggingProvider;
    PushHelper pushProvider;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * accounts and accountClients are filled together by add, so index i of one always belongs to
     * index i of the other; selectAccount depends on that to find the client of a page.
     */
    private final List<AccountModel> accounts = new ArrayList<>();
    private final List<ClientInfo> accountClients = new ArrayList<>();
    private BalanceDetailView view;

    public BalanceDetailPresenter(Context context) {
        this.context = context;
        // Injection happens in the constructor, so the providers are set before load can run.
        TaxophoneApplication.get().getAppComponent().injectBalanceDetailPresenter(this);
    }

    public void attachView(BalanceDetailView view) {
        this.view = view;
    }

    public void detachView() {
        // Clearing first disposes pending loads, whose success callbacks use the view without a
        // null check.
        disposables.clear();
        view = null;
    }

    public void setupTopBar(TopBarView topBarView, BackCallback backCallback) {
        view.setTopBar(topBarView, backCallback);
    }

    /** Loads the accounts and shows the history of the first one of accountType (the first one for 0). */
    public void load(int accountType) {
        // Needs an attached view, since progress is shown at once.
        view.setProgress(true);
        // Loading runs on the io scheduler and results come back on the main thread, where the
        // view may be touched.
        disposables.add(clientProvider.loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clients -> onClientsLoaded(clients, accountType), this::onLoadFailure));
    }

    private void onClientsLoaded(List<ClientInfo> clients, int accountType) {
        accounts.clear();
        accountClients.clear();
        // -1 means no business page has been picked yet, so only the first business client is
        // chosen, and only when accountType is ACCOUNT_BUSINESS.
        int selected = -1;
        for (ClientInfo client : clients) {
            // Family wins over client type, then an ENTITY client is a business account, and
            // anything else is personal.
            AccountModel.Type type = client.isFamily() ? AccountModel.Type.FAMILY
                    : client.getClientType() == ClientInfo.ClientType.ENTITY ? AccountModel.Type.BUSINESS : AccountModel.Type.PERSONAL;
            if (type == AccountModel.Type.BUSINESS && accountType == ACCOUNT_BUSINESS && selected < 0) {
                selected = accounts.size();
            }
            // The last flag is false only for family pages.
            add(new AccountModel(type, client.getDisplayName(), client.balance(), type != AccountModel.Type.FAMILY), client);
            // A bonus page follows its personal page and shares its client, so both fetch the same
            // client's history. Example: a personal client with bonus 50 and an entity give
            // PERSONAL, BONUS, BUSINESS; with accountType 1, selected becomes 2.
            if (type == AccountModel.Type.PERSONAL && client.bonusBalance() > 0) {
                add(new AccountModel(AccountModel.Type.BONUS, client.getDisplayName(), client.bonusBalance(), true), client);
            }
        }
        // With no business match, or any other accountType, the first page is selected. With no
        // clients, selectAccount(0) meets the size guard and turns progress off.
        selected = Math.max(selected, 0);
        view.showAccounts(accounts, selected, this::selectAccount);
        selectAccount(selected);
    }

    private void add(AccountModel account, ClientInfo client) {
        accounts.add(account);
        accountClients.add(client);
    }

    public void selectAccount(int position) {
        // Covers an empty account list; a negative position would still throw.
        if (position >= accounts.size()) {
            view.setProgress(false);
            return;
        }
        // Captured now, so toItems keeps only bonus operations for a bonus page and only the
        // others for the rest.
        boolean bonus = accounts.get(position).getType() == AccountModel.Type.BONUS;
        String clientId = accountClients.get(position).getClientId();
        view.setProgress(true);
        // Reading the token and calling the server both run on the io scheduler.
        disposables.add(Single.fromCallable(() -> ApiClient.dataOf(ApiClient.getApi().getBalanceHistory(authProvider.getToken(), clientId)))
                .map(data -> toItems(data, bonus))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHistoryLoaded, this::onLoadFailure));
    }

    /** The operations of the account, newest first, each day under its header and ended by a divider. */
    private List<BalanceItem> toItems(JsonObject data, boolean bonus) {
        List<BalanceItem> operations = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("items")) {
            JsonObject operation = element.getAsJsonObject();
            // Operations whose kind is "bonus" go to bonus pages only, and all others to the other
            // pages only.
            if (operation.get("kind").getAsString().equals("bonus") != bonus) {
                continue;
            }
            double sum = operation.get("sum").getAsDouble();
            // Inserting at index 0 reverses the server's order. The amount is stored unsigned, and
            // the sign picks kind and type: -200 becomes 200, ORDER_PAYMENT, EXPENSE, while 300
            // becomes REPLENISH_BALANCE, INCOME.
            operations.add(0, new BalanceItem(BalanceDetailAdapter.ViewType.CONTENT, DateParser.parse(operation.get("date").getAsString()),
                    operation.get("descr").getAsString(), Math.abs(sum),
                    sum < 0 ? AccountHistoryItem.OperationKind.ORDER_PAYMENT : AccountHistoryItem.OperationKind.REPLENISH_BALANCE,
                    sum < 0 ? AccountHistoryItem.OperationType.EXPENSE : AccountHistoryItem.OperationType.INCOME));
        }
        List<BalanceItem> items = new ArrayList<>();
        for (BalanceItem operation : operations) {
            // The last item is always the previous operation, so a header starts each run of
            // same-day operations. Monday, Monday, Tuesday gives HEADER, op, op, DIVIDER, HEADER,
            // op. A day that reappears later gets a second header.
            if (items.isEmpty() || !sameDay(items.get(items.size() - 1).getDate(), operation.getDate())) {
                if (!items.isEmpty()) {
                    items.add(new BalanceItem(BalanceDetailAdapter.ViewType.DIVIDER, null, null, null, null, null));
                }
                items.add(new BalanceItem(BalanceDetailAdapter.ViewType.HEADER, operation.getDate(), null, null, null, null));
            }
            items.add(operation);
        }
        return items;
    }

    /**
     * Compares calendar year and day of year in the device's default time zone and locale, so the
     * time of day does not matter.
     */
    private static boolean sameDay(Date one, Date other) {
        Calendar first = Calendar.getInstance();
        first.setTime(one);
        Calendar second = Calendar.getInstance();
        second.setTime(other);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    private void onHistoryLoaded(List<BalanceItem> items) {
        view.setProgress(false);
        view.showHistory(items);
    }

    /**
     * Every failure is reported. The view is updated only while one is attached.
     */
    private void onLoadFailure(Throwable t) {
        loggingProvider.report(t);
        if (view != null) {
            view.setProgress(false);
            view.showError(context.getString(R.string.family_payments_data_load_failure_msg));
        }
    }
}
