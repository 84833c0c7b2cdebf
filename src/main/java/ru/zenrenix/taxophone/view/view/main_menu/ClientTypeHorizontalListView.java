/*
 * Horizontal list of client profiles, used to choose the active client. The list is a sorted copy
 * of the provider's clients, with an "add client" or "family" item appended when the rules allow
 * and selection is not locked. A tap is handled 100 ms later: the tapped client's stored card is
 * applied to the payment options, then either the add and family signals fire or the current
 * client is switched and the crew caches are reset. The constructor subscribes to client updates,
 * and each update rebuilds the list until unsubscribe is called. The selectable flag gates both
 * taps and scrolling, and the alpha shows its state.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import app.crew.CrewTypeManager;

import preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfoFactory;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import settings.AppSettings;

import logging.ErrorReporter;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ClientTypeHorizontalListView extends BaseOverScrollView {

    private RecyclerView recyclerView;
    private ClientTypeAdapter adapter;

    private ClientTypeListener listener;
    /**
     * Holds the client-update subscription made at construction. It remains until unsubscribe is
     * called.
     */
    private s8.b_2 subscription;

    private boolean selectable;

    public interface ClientTypeListener {

        void onTouchStart();

        void onTouchEnd();

        void onClientSelected();

        void onAddClientRequested();
    }

    public ClientTypeHorizontalListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupViews();
    }

    public void unsubscribe() {
        // The field is cleared once handled, so a repeated call finds null and returns.
        if (subscription != null && !subscription.k()) {
            subscription.e();
            subscription = null;
        }
    }

    @Override
    protected void onContentReady() {
        // Rebuilds the whole list from the provider, then scrolls to the current client's
        // position. That position is 0 when the client cannot be found.
        adapter.setClientInfos(getClientInfoList());
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(getPositionOfSelectedClientInfo());
    }

    public void setListener(ClientTypeListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // When not selectable, the list is dimmed to 0.55 alpha. isTouchBlocked and onItemClick
        // use the same flag to ignore touches and taps.
        setAlpha(selectable ? 1.0f : 0.55f);
    }

    private List<ClientInfo> appendAdditionalItem(List<ClientInfo> clients, ClientInfo currentClient) {
        // The extra item is appended only to a non-empty list when a current client exists. The
        // list is changed in place and returned, and a null list comes back as null.
        if (clients != null && !clients.isEmpty() && currentClient != null) {
            final ClientInfo xtraItem = getAdditionalItem();
            if (xtraItem != null) {
                clients.add(xtraItem);
            }
        }
        return clients;
    }

    private void applyClientOptions(int clientInfoListPosition, List<ClientInfo> clientInfos) {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        // Any missing piece (no current client, a position outside the list or a null entry) ends
        // here without change. If the tapped client has a stored card id, that card becomes the
        // selected one in the payment options; an empty id leaves them as they are.
        if (clientInfos == null || clientInfos.size() <= clientInfoListPosition) {
            return;
        }
        final ClientInfo selectingClient = clientInfos.get(clientInfoListPosition);
        if (selectingClient == null) {
            return;
        }

        final String cardId = PaymentManager.getInstance().getClientCardId(selectingClient.getId());
        if (!TextUtils.isEmpty(cardId)) {
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                paymentOptions.setSelectedCardId(cardId);
            }
        }
    }

    private void selectClient(int clientInfoPosition) {
        final ClientInfoProvider provider = ClientInfoProvider.getInstance();
        // The pending-change flag is set before the comparison below, so it is set even when the
        // tapped client is already current.
        AppSettings.getInstance().setPendingClientChange(true);
        final ClientInfo selectingClientInfo = getClientInfoList().get(clientInfoPosition);
        final ClientInfo currentClientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (selectingClientInfo != null && currentClientInfo != null && !currentClientInfo.equals(selectingClientInfo)) {
            // Crew caching is enabled before the client switch, selection is marked pending, and
            // the cached crew lists are cleared after it, so no list kept for the previous client
            // remains.
            CrewTypeManager.getInstance().setCacheEnabled(true);
            provider.setCurrentClient(selectingClientInfo);
            CrewTypeManager.getInstance().setSelectionPending(true);
            CrewTypeManager.getInstance().clearCachedLists();
            adapter.notifyDataSetChanged();
            if (AppPreferences.getInstance().isArrivalHidden()) {
                AppPreferences.getInstance().resetArrivals();
            }
            final int position = getPositionOfSelectedClientInfo();
            recyclerView.smoothScrollToPosition(position);
            if (listener != null) {
                listener.onClientSelected();
            }
            notifyUserChanged();
        }
    }

    private void notifyAddClient() {
        if (listener != null) {
            listener.onAddClientRequested();
        }
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());
        setupAdapter();
        // The adapter must exist before setupLayoutManager attaches it. Subscribing comes last so
        // that update callbacks find both the adapter and the recycler ready.
        setupLayoutManager();
        subscribeClientUpdates();
    }

    private void setupLayoutManager() {
        final CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Returning true consumes the touch, so while not selectable the list neither scrolls nor
        // takes taps.
        recyclerView.setOnTouchListener((v, event) -> isTouchBlocked(v, event));
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
        adapter.setClientInfos(getClientInfoList());
        adapter.setOnItemClickListener(this::onItemClick);
    }

    private boolean isSpecialItem(int clientInfoListPosition, List<ClientInfo> clientInfos) {
        final ClientInfo currentClientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        final ClientInfo pendingClientInfo = ClientInfoProvider.getInstance().getPendingClient();
        // With no pending client and no multi-user current client, nothing counts as special, not
        // even an entry with a special id.
        if (clientInfos == null || clientInfos.size() <= clientInfoListPosition || (pendingClientInfo == null && (currentClientInfo == null || !currentClientInfo.isMultiUser()))) {
            return false;
        }

        final ClientInfo selectingClient = clientInfos.get(clientInfoListPosition);
        if (selectingClient == null) {
            return false;
        }
        // ids of the synthetic "add client" and "family" items
        return selectingClient.getId() == -100 || selectingClient.getId() == -200;
    }

    private boolean canAddClient() {
        final ClientInfo currentClientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        // A blocked or single-user current client rules this out. Otherwise a multi-user,
        // non-family current or pending client allows it. With no current client, only the pending
        // client decides.
        if (currentClientInfo != null && (currentClientInfo.isBlocked() || !currentClientInfo.isMultiUser())) {
            return false;
        }

        final ClientInfo pendingClient = ClientInfoProvider.getInstance().getPendingClient();

        return (currentClientInfo != null && currentClientInfo.isMultiUser() && !currentClientInfo.isFamily()) || (pendingClient != null && pendingClient.isMultiUser() && !pendingClient.isFamily());
    }

    private boolean canOpenFamily() {
        final ClientInfo currentClientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (currentClientInfo != null && (currentClientInfo.isBlocked() || !currentClientInfo.isMultiUser())) {
            return false;
        }

        final List<ClientInfo> clientInfos = ClientInfoProvider.getInstance().getSelectedClients();
        final ClientInfo pendingClient = ClientInfoProvider.getInstance().getPendingClient();

        // The current client qualifies only as a multi-user family with exactly one selected
        // client. Two selected clients, for example, rule it out and leave only a multi-user
        // family pending client.
        return (currentClientInfo != null && currentClientInfo.isMultiUser() && clientInfos != null && clientInfos.size() == 1 && currentClientInfo.isFamily()) || (pendingClient != null && pendingClient.isMultiUser() && pendingClient.isFamily());
    }

    private boolean isTouchBlocked(View v, MotionEvent event) {
        return !selectable;
    }

    protected boolean isClientSelectionLocked() {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();

        // No current client counts as locked. Otherwise selection is locked only if the client
        // cannot change and either prepaid mode is off or tips are required. For example,
        // canChangeClient false with prepaid on and no tips required leaves it unlocked.
        return clientInfo == null || (!clientInfo.canChangeClient() && (!paymentManager.isPrepaidMode() || paymentManager.isTipsRequired()));
    }

    private void onItemSelected(int clientInfoListPosition, List clientInfos) {
        // Card options are applied before the branch, so they run for special items too.
        applyClientOptions(clientInfoListPosition, clientInfos);

        // For either special item, both the add-client callback and the family event fire; the two
        // items are not told apart here.
        if (isSpecialItem(clientInfoListPosition, getClientInfoList())) {
            notifyAddClient();
            notifyFamilyOpened();
        } else {
            selectClient(clientInfoListPosition);
        }
    }

    private void onItemClick(int clientInfoListPosition) {
        if (selectable) {
            final List clientInfos = getClientInfoList();
            // The list is captured at tap time, and the selection runs 100 ms later on the main
            // looper. Each tap posts its own delayed call.
            final Handler itemSelectedHandler = new Handler(Looper.getMainLooper());
            itemSelectedHandler.postDelayed(() -> onItemSelected(clientInfoListPosition, clientInfos), 100);
        }
    }

    private void onClientInfoUpdated(ClientInfo clientInfo) throws Exception {
        // Each update from the provider rebuilds the list through onContentReady.
        onContentReady();
    }

    private static void logError(Throwable error) throws Exception {
        ErrorReporter.getInstance().report(error);
    }

    private void notifyUserChanged() {
        Analytics.getInstance().logEvent("on_user_change", new Bundle());
    }

    private void notifyFamilyOpened() {
        Analytics.getInstance().logEvent("on_family_open", new Bundle());
    }

    private void subscribeClientUpdates() {
        // The main-thread scheduler and the two handlers, onClientInfoUpdated and logError, are
        // handed to the provider's client observable. The returned subscription is kept for
        // unsubscribe.
        subscription = ClientInfoProvider.getInstance()
                .getClientObservable()
                .X(AndroidSchedulers.mainThread())
                .m0(this::onClientInfoUpdated, throwable -> logError(throwable));
    }

    private ClientInfo getAdditionalItem() {
        // The add item wins over the family item. Both require that selection is not locked, and
        // null comes back otherwise.
        if (canAddClient() && !isClientSelectionLocked()) {
            return ClientInfoFactory.createAddItem();
        } else if (canOpenFamily() && !isClientSelectionLocked()) {
            return ClientInfoFactory.createFamilyItem();
        } else {
            return null;
        }
    }

    private List<ClientInfo> getClientInfoList() {
        final List<ClientInfo> clientInfos = ClientInfoProvider.getInstance().getClientInfos();
        // A copy is sorted, so the provider's own list keeps its order.
        final List<ClientInfo> resultClients = new ArrayList<>(clientInfos);
        final ClientInfo currentClient = ClientInfoProvider.getInstance().getCurrentClient();
        Collections.sort(resultClients, ClientInfoProvider.getInstance().getClientComparator());
        return appendAdditionalItem(resultClients, currentClient);
    }

    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                final int action = e.getAction();
                // Only DOWN and UP are reported; other actions such as CANCEL are not. The base
                // class result is returned, so the recycler still handles the touch itself.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchStart();
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchEnd();
                    }
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    private int getPositionOfSelectedClientInfo() {
        // The position is searched in the provider's selected-clients list. A null list, no
        // current client or no match all give 0.
        final List<ClientInfo> clientInfos = ClientInfoProvider.getInstance().getSelectedClients();
        if (clientInfos == null) {
            return 0;
        }

        final ClientInfo currentClient = ClientInfoProvider.getInstance().getCurrentClient();
        if (currentClient == null) {
            return 0;
        }

        final int listSize = clientInfos.size();
        for (int i = 0; i < listSize; ++i) {
            final ClientInfo clientInfo = clientInfos.get(i);
            if (clientInfo != null) {
                if (clientInfo.equals(currentClient)) {
                    return i;
                }
            }
        }
        return 0;
    }
}
