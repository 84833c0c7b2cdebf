/*
 * Keeps the app's payment state in one process-wide instance. That state is a PaymentOptions
 * object holding the chosen method, the split sums and bonus use, plus fields that track card
 * binding, card loading and Google Pay. Most public methods either read or write per-order and
 * per-client values in PaymentSelectionStore and PaymentCardStore, or wrap remote calls from
 * CardApi, PaymentRemoteSource and PaymentRequests into RxJava sources. The map steps of those
 * sources then update the shared state. Card lists from the server pass through processCards or
 * syncCardSelection, which reconcile each client's stored card choice with the cards that still
 * exist, while transaction status is polled every 3000 ms with Flowable.interval.
 */
package app.payment;

import android.text.TextUtils;

import androidx.core.util.Pair;

import clientinfo.ClientInfoProvider;

import app.address.AddressRepository;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import config.AppConfig;

import dh.ModeChecks;

import card.payment.CardApi;
import card.payment.CardMessages;

import org.reactivestreams.Publisher;

import app.payment2.PaymentCardStore;
import app.payment2.PaymentFlags;
import app.payment2.PaymentSelectionStore;
import app.payment2.PaymentSettings;

import logging.ErrorReporter;

import gh.GpayClientBuilder;
import gh.GpayConfig;

import gpay.GpayRequestBuilder;

import hh.CardStatusChecker;

import payment.PaymentSender;
import payment.FareUtils;
import payment.PaymentRemoteSource;
import payment.PaymentRequests;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vtm.VtmGroupProvider;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import p8.f_2;
import p8.o_2;
import p8.t_2;

import p9.b_2;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardData;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardStatusRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.OrderPaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentConfirmRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentDetails;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.TransactionInfo;

import app.order.OrderManager;

import settings.AppSettings;

import app.order2.Order;
import application.ApplicationProvider;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class PaymentManager {

    /**
     * Static, so it is shared by every caller of the instance: setSandbox writes it, isSandbox
     * reads it, and canShowGpayDialog requires it to be true before the dialog may be shown.
     */
    private static boolean sandbox;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before the constructor has finished.
     */
    private static volatile PaymentManager instance;
    /**
     * payOrder subscribes its card check to a freshly made value here, and getBindingSubject
     * returns it. Callers that kept an older one see only the attempt it was made for.
     */
    private b_2<Boolean> bindingResult;
    /**
     * Only resetOptions replaces this object, with a new one. Code that kept an earlier reference
     * from getPaymentOptions or getPaymentState goes on reading the old options after a reset.
     */
    private PaymentOptions paymentOptions = new PaymentOptions();
    /**
     * Held apart from the selected card inside paymentOptions; only its setter, getter and
     * clearPaymentData touch it.
     */
    private String selectedCardId;
    private String paymentToken;
    private String transactionId;
    /**
     * Set by payOrder before the check is subscribed and cleared by handleCardBound or
     * clearPaymentData; isBindingInProgress reports it.
     */
    private boolean bindingInProgress;
    private b_2<Boolean> cardsResult;
    /**
     * Raised by startBindingCard and loadCards and lowered once handleBindResult or
     * handleCardsResult receives the server's answer, or by clearPaymentData.
     */
    private boolean cardsLoading;
    /**
     * When set, processCards in prepaid mode keeps a card selection even for an empty list instead
     * of falling back to cash or cashless.
     */
    private boolean autoPay;
    private String confirmationUrl;
    /**
     * Built once in the constructor from the merchant and gateway ids read at that moment; nothing
     * here rebuilds it after clearPaymentData sets it to null.
     */
    private PaymentsClient paymentsClient;
    private GpayClientBuilder gateway;
    /**
     * This is assigned here and again in clearPaymentData(), so it is never null. bindingResult and
     * cardsResult are null until payOrder or startBindingCard runs.
     */
    private b_2<Boolean> cardUpdateResult = b_2.j0();

    /**
     * The Google Pay client is made when getInstance first creates the manager, so the
     * PaymentSettings keys must be available by then.
     */
    private PaymentManager() {
        gateway = new GpayClientBuilder();
        gateway.setConfig(createGatewayConfig());
        paymentsClient = gateway.build();
    }

    /**
     * The tick value is ignored; each tick of the interval simply triggers one more fetch of the
     * same order's transaction.
     */
    private TransactionInfo fetchTransactionOnTick(Order order, boolean isCalc, Long tick) throws Exception {
        return fetchTransactionByClient(order, isCalc);
    }

    private GpayConfig createGatewayConfig() {
        return new GpayConfig(getMerchantId(), getGatewayId(), null);
    }

    /**
     * With an initial delay of 0 the first request goes out at once, then one every 3000 ms. The
     * stream never completes by itself, so the subscriber must dispose it once it has the state it
     * needs.
     */
    private Publisher<TransactionInfo> fetchTransactionWithDelay(Order order, boolean isCalc) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> fetchTransactionOnTick(order, isCalc, tick));
    }

    /**
     * Stores the text, here the JSON of a Google Pay transaction, through
     * PaymentSelectionStore.setGpayTransaction.
     */
    private void logMessage(String message) {
        PaymentSelectionStore.setGpayTransaction(message);
    }

    private static TipsTransaction fetchTipsTransaction(String id, Long tick) throws Exception {
        return PaymentRemoteSource.fetchTips(id);
    }

    /**
     * Polls the tips transaction on the same 3000 ms schedule as the order polling, starting
     * immediately.
     */
    private static Publisher<TipsTransaction> fetchTipsWithDelay(String id) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> fetchTipsTransaction(id, tick));
    }

    private PaymentConfirmRequest getGpayCard() {
        return PaymentRequests.buildGpayRequest();
    }

    private static List<BankCard> loadCardsList(boolean needTimeout) throws Exception {
        return CardApi.loadCards(needTimeout);
    }

    private OrderPaymentRequest getCardDetails() {
        return PaymentRequests.buildGpayOrderPayment();
    }

    /**
     * Reconciles a freshly loaded card list with the payment mode and the stored selection, then
     * caches it. The list is changed in place, so in non-prepaid mode the caller gets back the
     * same list, now empty.
     */
    private List<BankCard> processCards(List<BankCard> list) throws Exception {
        // Outside prepaid mode cards are not used: the list is emptied, and the selection falls
        // back to cashless when the cashless flag is on, else to cash.
        if (!isPrepaidMode()) {
            list.clear();
            if (!isCashlessEnabled()) {
                paymentOptions.selectCash();
            } else {
                paymentOptions.selectCashless();
            }
        } else {
            // In prepaid mode an empty list falls back the same way, unless autoPay is set, in
            // which case the else branch runs with the empty list.
            if (list.isEmpty() && !autoPay) {
                if (!isCashlessEnabled()) {
                    paymentOptions.selectCash();
                } else {
                    paymentOptions.selectCashless();
                }
            } else {
                // With cards present, updateDefaultCard keeps or replaces the stored card only
                // when a current client exists; without a client the selection goes to cash.
                if (ClientInfoProvider.getInstance().getCurrentClient() != null) {
                    updateDefaultCard(list);
                } else {
                    paymentOptions.selectCash();
                }
            }
        }

        // Whatever the branches left is cached, so non-prepaid mode caches an empty list and later
        // getCardsList calls return nothing.
        PaymentCardStore.cacheCards(list);

        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client != null) {
            String type = PaymentSelectionStore.getPaymentType(client.getId());
            String id = PaymentSelectionStore.getPendingCardId("" + client.getId());

            // A stored "card" type without a pending card id picks the first card. For example,
            // type "card", an empty id and the cards [A, B] select A; any other type, or an
            // existing id, leaves the selection alone.
            if (type.equals("card") && TextUtils.isEmpty(id)) {
                if (!list.isEmpty()) {
                    BankCard card = list.get(0);
                    if (card != null) {
                        // getInstance() is this same manager, so this writes to the paymentOptions
                        // field.
                        PaymentManager.getInstance().getPaymentOptions().selectCard(card.getCardId());
                    }
                }
            }
        }
        return list;
    }

    private OrderPaymentRequest getGpayDetails() {
        return PaymentRequests.buildGpayBalancePayment();
    }

    /**
     * Waits for the server's card list for the given request count, passing the same 40000 limit
     * as fetchRequestResultForLoad.
     */
    private static Pair<List<BankCard>, Boolean> fetchRequestResult(int count) throws Exception {
        return CardApi.waitForCards(count, 40000L);
    }

    private PaymentConfirmRequest getGpayDetails2() {
        return PaymentRequests.buildGpayTransactionRequest();
    }

    /**
     * Turns the card-wait result into the boolean that startBindingCard delivers to cardsResult. A
     * null second value counts as false.
     */
    private Boolean handleBindResult(Pair<List<BankCard>, Boolean> result) throws Exception {
        List<BankCard> cards = result.first;
        Boolean flag = result.second != null ? result.second : false;
        // Cleared before the null check, so the loading flag drops even when the IOException below
        // ends the stream with an error.
        cardsLoading = false;
        if (cards == null) {
            throw new IOException();
        } else {
            // The list is cached only when the flag is true, but updateDefaultCard still runs on
            // it. A false result can therefore change the selected card without updating the
            // cache.
            if (flag) {
                PaymentCardStore.cacheCards(cards);
            }
        }

        updateDefaultCard(cards);
        return flag;
    }

    private static List<BankCard> fetchCardsByClient(boolean needTimeout, String clientCode) throws Exception {
        return CardApi.loadCardsForOwner(needTimeout, clientCode);
    }

    /**
     * Stores the cards loaded for one group code and reconciles the active client's stored payment
     * choice with them. Outside prepaid mode the group list is stored empty, and syncClientCards
     * then drops every client choice whose card is gone.
     */
    private List<BankCard> syncCardSelection(String clientCode, List<BankCard> cards) throws Exception {
        if (!isPrepaidMode()) {
            cards.clear();
            PaymentCardStore.storeCards(clientCode, cards);
            syncClientCards();
        } else {
            PaymentCardStore.storeCards(clientCode, cards);
            ClientInfo activeClient = ClientInfoProvider.getInstance().getActiveClient();
            int activeClientId = ClientInfoProvider.getInstance().getActiveClientId();
            String selectedType = null;
            if (activeClient != null && !cards.isEmpty()) {
                // getClientCardId returns null for a client id of 0 or less, and a null card id
                // matches no card in the loop below.
                String cardId = getInstance().getClientCardId(activeClient.getId());
                String token = getClientToken(activeClient.getId());

                // a stored "card" selection only counts while that card is still in the list
                boolean found = true;
                if (token.equalsIgnoreCase("card")) {
                    found = false;
                    for (BankCard card : cards) {
                        if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                            found = true;
                            break;
                        }
                    }
                }
                // Types other than "card" are kept as they are. For example, a stored "cash"
                // leaves everything unchanged, while "card" with the id X, when X is not in the
                // list, leaves selectedType null so that the first card is chosen below.
                if (found) {
                    selectedType = token;
                }

                // With no usable stored choice, the first card becomes the client's pending card
                // and the stored type becomes "card".
                if (selectedType == null || selectedType.isEmpty()) {
                    BankCard card = cards.get(0);
                    if (card != null) {
                        saveClientCard(card.getCardId(), activeClient.getId());
                        setClientToken("card", activeClient.getId());
                        // The in-memory selection follows only when the active client is the one
                        // with the active id and that id resolves to a known client.
                        if (activeClientId > 0
                            && activeClient.getId() == activeClientId
                            && ClientInfoProvider.getInstance().getClientById(activeClientId) != null) {
                            paymentOptions.setSelectedCardId(card.getCardId());
                        }
                    }
                }
            } else if (activeClient != null && cards.isEmpty()) {
                clearClientToken(activeClient.getId());
                paymentOptions.setSelectedCardId(null);
            }
        }
        return cards;
    }

    private static TransactionInfo fetchBonusTransaction(String id, double sum) throws Exception {
        return PaymentRemoteSource.requestBonus(id, sum);
    }

    /**
     * Copies the server's bonus balance string into the options. For example, "150.5" becomes
     * 150.5. A string that does not parse is reported rather than thrown, so the chain still emits
     * the order unchanged.
     */
    private static Order applyBonusBalance(Order order, TransactionInfo info) throws Exception {
        if (info.getBonusBalance() != null) {
            PaymentOptions options = getInstance().paymentOptions;
            if (options != null) {
                try {
                    options.setBonusBalance(Double.parseDouble(info.getBonusBalance()));
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorReporter.getInstance().reportError(e);
                }
            }
        }
        return order;
    }

    /**
     * Flowable.just takes a value that already exists, so payBonus runs when this method runs and
     * not at subscription. pay passes this method as a lambda, so the request is made whenever
     * that lambda is invoked.
     */
    private static Publisher<TransactionInfo> payBonusSource(String id, double sum) throws Exception {
        return Flowable.just(PaymentRemoteSource.payBonus(id, sum));
    }

    private static Publisher<TransactionInfo> payBonusForSource(String id, String clientCode, double sum)
            throws Exception {
        return Flowable.just(PaymentRemoteSource.payBonusFor(id, clientCode, sum));
    }

    /**
     * Matching ignores case. A null or empty list or card id gives false, so a client with no
     * stored card is never counted as holding one.
     */
    private boolean containsCard(String token, List<BankCard> cards) {
        if (cards != null && !cards.isEmpty()) {
            if (token != null && !token.isEmpty()) {
                for (BankCard card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(token)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Pair<List<BankCard>, Boolean> fetchRequestResultForLoad(int count) throws Exception {
        return CardApi.waitForCards(count, 40000L);
    }

    /**
     * Same handling as handleBindResult, including clearing the loading flag first and caching
     * only when the flag is true, but it returns the list itself and leaves the selection alone.
     */
    private List<BankCard> handleCardsResult(Pair<List<BankCard>, Boolean> d_) throws Exception {
        List<BankCard> cards = d_.first;
        Boolean state = d_.second != null ? d_.second : false;
        cardsLoading = false;
        if (cards == null) {
            throw new IOException();
        } else {
            if (state) {
                PaymentCardStore.cacheCards(cards);
            }
        }
        return cards;
    }

    /**
     * Applied last in resetSession, so a reset session starts on cashless whenever the cashless
     * flag is on.
     */
    private void selectCashlessIfEnabled() {
        if (isCashlessEnabled()) {
            paymentOptions.selectCashless();
        }
    }

    private static CashlessTransaction fetchCashlessTransaction(String id, double sum) throws Exception {
        return PaymentRemoteSource.fetchCashlessPayment(id, sum);
    }

    /**
     * The argument order is bonus, cash, cashless, card. Callers must keep that order, since the
     * four sums are all doubles and a swap would still compile.
     */
    private static void sendCalcRequest(double bonusSum, double cashSum, double cashlessSum, double cardSum,
            boolean checkState, boolean calcCompleted) throws Exception {
        PaymentSender.sendPayment(bonusSum, cashSum, cashlessSum, cardSum, checkState, calcCompleted);
    }

    /**
     * Same request as sendCalcRequest with calcCompleted fixed to true.
     */
    private static void sendCalcRequestCash(double bonusSum, double cashSum, double cashlessSum, double cardSum,
            boolean checkState) throws Exception {
        PaymentSender.sendPayment(bonusSum, cashSum, cashlessSum, cardSum, checkState, true);
    }

    /**
     * The order here is cash, cashless, card, bonus, unlike sendCalcRequest. calcFare passes its
     * arguments so that each value lands in the same role in both calls.
     */
    private void applyCalcOptions(double cashSum, double cashlessSum, double cardSum, double bonusSum)
            throws Exception {
        paymentOptions.setCashSum(cashSum);
        paymentOptions.setCashlessSum(cashlessSum);
        paymentOptions.setCardSum(cardSum);
        paymentOptions.setBonusToUse(bonusSum);
    }

    private static CardData fetchCardVerify(CardForGate card) throws Exception {
        return CardApi.addCard(card);
    }

    /**
     * A null answer from the gate becomes an IOException, so verifyCard ends with an error instead
     * of emitting null.
     */
    private static CardData validateCardData(CardData cardData) throws Exception {
        if (cardData == null) {
            throw new IOException();
        }
        return cardData;
    }

    private static Boolean setCardDefaultRemote(String cardId, boolean isDefault) throws Exception {
        return CardApi.updateFamilyAvailable(cardId, isDefault);
    }

    /**
     * Keeps the client's stored card when it is still in the list; otherwise it selects the first
     * card. For example, a stored id B with the list [A, C] selects A. Free clients, no-payment
     * mode and an empty list or a null first entry leave the selection unchanged.
     */
    private void updateDefaultCard(List<BankCard> list) {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client != null && !client.isFree() && !isNoPaymentMode() && !list.isEmpty() && list.get(0) != null) {
            String cardId = getClientCardId(client.getId());
            Iterator<BankCard> iterator = list.iterator();
            boolean found = false;
            while (iterator.hasNext()) {
                if (iterator.next().getCardId().equalsIgnoreCase(cardId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                paymentOptions.selectCard(list.get(0).getCardId());
            }
        }
    }

    /**
     * Only a true server answer updates the cards returned by getCardsList. Ids are compared with
     * equals, so case matters here, unlike containsCard.
     */
    private Boolean updateCardDefaultAsync(String id, boolean isDefault, Boolean code) throws Exception {
        if (code) {
            for (BankCard card : getCardsList()) {
                if (card.getCardId().equals(id)) {
                    card.setDefault(isDefault);
                }
            }
        }
        return code;
    }

    private static Boolean verifyGpay(PaymentConfirmRequest request) throws Exception {
        return PaymentRequests.confirmPayment(request);
    }

    /**
     * Orders whose client resolves and belongs to a group are looked up by the group code. A
     * client id of 0 or less, an unknown client or a client without a group uses the default
     * lookup, and a null order yields null without a request.
     */
    private TransactionInfo fetchTransactionByClient(Order order, boolean isCalc) throws IOException,
            IllegalArgumentException {
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo client = ClientInfoProvider.getInstance().getClientById(clientId);
                if (client != null) {
                    if (client.hasGroup()) {
                        return PaymentRemoteSource.fetchTransactionFor(client.getGroupCode(), order, isCalc);
                    } else {
                        return PaymentRemoteSource.fetchTransactionDefault(order, isCalc);
                    }
                }
            }
            return PaymentRemoteSource.fetchTransactionDefault(order, isCalc);
        } else {
            return null;
        }
    }

    /**
     * Each emitted list first passes through syncCardSelection, so subscribing stores the group's
     * cards and may change the active client's selection.
     */
    private Single<List<BankCard>> fetchCardsForClient(boolean needTimeout, String clientCode) {
        return Single.fromCallable(() -> fetchCardsByClient(needTimeout, clientCode))
                .map(cards -> syncCardSelection(clientCode, cards));
    }

    private static CashlessTransaction fetchCashless(String id, Long tick) throws Exception {
        return PaymentRemoteSource.fetchCashlessInfo(id);
    }

    /**
     * Same 3000 ms polling as the order transaction, for a cashless payment id.
     */
    private static Publisher<CashlessTransaction> fetchCashlessWithDelay(String id) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> fetchCashless(id, tick));
    }

    private static CashlessTransaction fetchGpayTransaction(PaymentDetails details) throws Exception {
        return PaymentRequests.payFromBalance(details);
    }

    /**
     * Observable.just needs the value at once, so the request runs when this method is called;
     * fetchPaymentOnce wraps it in defer, which moves the call to each subscription.
     */
    private static ObservableSource<TransactionInfo> fetchCashlessSource(String id) throws Exception {
        return Observable.just(PaymentRemoteSource.fetchCashlessResult(id));
    }

    private TransactionInfo fetchTransactionOnce(Order order, boolean isCalc) throws Exception {
        return fetchTransactionByClient(order, isCalc);
    }

    private TransactionInfo fetchTransactionDelayed(Order order, boolean isCalc, Long tick) throws Exception {
        return fetchTransactionByClient(order, isCalc);
    }

    /**
     * Completed transactions leave the store untouched. A failed one drops the order's cached
     * payment id and card. Any other state caches the transaction id for the order.
     */
    private static TransactionInfo markTransaction(Order order, TransactionInfo data) throws Exception {
        if (!data.isSuccess()) {
            if (!data.isFailed()) {
                PaymentSelectionStore.setCachedPaymentId(order.getOrderId(), data.getPaymentId());
            } else {
                PaymentSelectionStore.clearCachedPaymentId(order.getOrderId());
                PaymentSelectionStore.clearOrderPayCardId(order.getOrderId());
            }
        }
        return data;
    }

    /**
     * Each tick fetches the transaction and then records its id or clears the order's cached
     * values through markTransaction, so the store follows the latest polled state.
     */
    private Publisher<TransactionInfo> fetchTransactionPipeline(Order order, boolean isCalc) throws Exception {
        return Flowable
                .interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(tick -> fetchTransactionDelayed(order, isCalc, tick))
                .map(data -> markTransaction(order, data));
    }

    /**
     * Clears the current client's stored type only when the stored type is "cash", compared
     * without case, and payments are enabled.
     */
    private void resetCashSelection() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        String type = PaymentSelectionStore.getPaymentType();
        if (client != null && type.equalsIgnoreCase("cash") && !isNoPaymentMode()) {
            PaymentSelectionStore.clearPaymentType(client.getId());
        }
    }

    private static TransactionInfo fetchTransactionByPair(String clientCode, String type) throws Exception {
        return PaymentRemoteSource.fetchCashlessByPair(clientCode, type);
    }

    private static CashlessTransaction fetchCashlessByOptions(PaymentDetails details) throws Exception {
        return PaymentRequests.payTips(details);
    }

    private void persistCard(String cardId) {
        PaymentSelectionStore.setSelectedCardId(cardId);
    }

    private static GpayTransaction fetchGpayByCard(OrderPaymentRequest request) throws Exception {
        return PaymentRequests.payGpay(request);
    }

    /**
     * Only a non-null result while the options are on Google Pay is kept and logged; otherwise the
     * result passes through untouched.
     */
    private GpayTransaction handleGpayTransaction(GpayTransaction result) throws Exception {
        if (paymentOptions.isGpayPayment() && result != null) {
            paymentOptions.setGpayTransaction(result);
            // The Gson instance skips final, transient and static fields, so only the
            // transaction's ordinary instance fields reach the stored JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
            logMessage(gson.toJson(result));
        }

        return result;
    }

    private static Boolean isCardApproved(CardStatusRequest request) throws Exception {
        return CardStatusChecker.check(request);
    }

    private String getMerchantId() {
        return PaymentSettings.getPrimaryKey();
    }

    private static TipsTransaction fetchTipsPayment(String id, double sum) throws Exception {
        return PaymentRemoteSource.fetchTipsPayment(id, sum);
    }

    private static Boolean fetchCardValid(BankCard bankCard) throws Exception {
        return CardApi.confirmCode(bankCard.getCardId());
    }

    private String getGatewayId() {
        return PaymentSettings.getSecretKey();
    }

    /**
     * bindingInProgress is cleared first so that a failed confirmation does not leave it set. A
     * false result is turned into an IOException. On success the card the gate dropped leaves the
     * cached list and its id is saved. Then every client's stored payment type and in-memory
     * selection is cleared.
     */
    private Boolean handleCardBound(BankCard bankCard, Boolean result) throws Exception {
        bindingInProgress = false;
        if (result) {
            PaymentCardStore.cacheCard(bankCard);
            persistCard(bankCard.getCardId());
            refreshCardsOnClients();
            return Boolean.TRUE;
        } else {
            throw new IOException();
        }
    }

    private void clearOptions() {
        paymentOptions.resetDefaults();
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from building two managers.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    private static Boolean fetchGpayAvailable(PaymentConfirmRequest request) throws Exception {
        return PaymentRequests.confirmPayment(request);
    }

    /**
     * Reads the options as they stand before clearOptions resets them in resetSession.
     */
    private void selectCashlessIfDefault() {
        if (paymentOptions.isCashlessDefault()) {
            paymentOptions.selectCashless();
        }
    }

    /**
     * A true answer marks the current order as paid, passing its id as a string; without a current
     * order nothing is stored.
     */
    private Boolean handleBindSuccess(Boolean code) throws Exception {
        if (code) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                savePaidOrder(String.valueOf(order.getOrderId()));
            }
        }

        return code;
    }

    private static BankCard fetchCardFromGate(CardForGate card, String code) throws Exception {
        return CardApi.authorizeCard(card, code);
    }

    /**
     * A null card from the gate becomes an IOException; a card is stored with storeCardItem before
     * bindCard emits it.
     */
    private static BankCard validateCard(BankCard bankCard) throws Exception {
        if (bankCard == null) {
            throw new IOException();
        }
        PaymentCardStore.storeCardItem(bankCard);
        return bankCard;
    }

    private TransactionInfo fetchTransactionForInfo(Order order, boolean isCalc) throws Exception {
        return fetchTransactionByClient(order, isCalc);
    }

    /**
     * Drops stored choices that point at cards no longer loaded. Only clients with a non-empty
     * card id and isCardRequired are checked: group clients against their group's cards and others
     * against the user's cards. For example, a client holding card X while the list has only Y
     * loses both its pending card id and its payment type.
     */
    private void syncClientCards() {
        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();
        List<BankCard> cards = getCardsList();

        if (clients != null) {
            for (ClientInfo client : clients) {
                if (client != null) {
                    String token = getClientCardId(client.getId());
                    if (token != null && !token.isEmpty() && client.isCardRequired()) {
                        boolean contains;
                        if (client.getGroupCode() != null && !client.getGroupCode().isEmpty()) {
                            List<BankCard> groupCards = getCardsForClient(client.getGroupCode());
                            contains = containsCard(token, groupCards);
                        } else {
                            contains = containsCard(token, cards);
                        }

                        if (!contains) {
                            clearClientToken(client.getId());
                            clearClientCard(client.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Ids of 0 or less are ignored, so nothing is stored for an order without a server id.
     */
    public void saveOrderId(long orderId) {
        if (orderId > 0L) {
            PaymentSelectionStore.saveOrderId(orderId);
        }
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Keyed by the order id as a string together with the current VtmGroupProvider key;
     * isDefaultCard reads the same flag back.
     */
    public void setCashPayment(boolean isEnabled) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String program = VtmGroupProvider.getInstance().getVtmKey();
            PaymentSelectionStore.setCashlessChanged(isEnabled,
                    String.valueOf(order.getOrderId()), program);
        }
    }

    public Single<TransactionInfo> fetchPaymentInfo(String clientCode, String type) {
        return Single.fromCallable(() -> fetchTransactionByPair(clientCode, type))
                .flatMap(PaymentRemoteSource::normalizeTransaction);
    }

    public String formatSum(double sum) {
        return FareUtils.formatSum(sum);
    }

    /**
     * Reads the stored payment type, such as "card" or "cash", that setClientToken writes.
     */
    public String getClientToken(int clientId) {
        return PaymentSelectionStore.getStoredPaymentType(clientId);
    }

    /**
     * Ignored unless both the order id and the card id are usable, so an existing card for the
     * order is never overwritten with an empty value.
     */
    public void saveOrderCard(long orderId, String cardId) {
        if (orderId > 0L && cardId != null && !cardId.isEmpty()) {
            PaymentSelectionStore.setOrderPayCardId(orderId, cardId);
        }
    }

    /**
     * Without a current order the request carries a null source point and 0 as the order id. The
     * details are built at call time and sent through PaymentRequests.payTips when the returned
     * source runs.
     */
    public t_2<CashlessTransaction> payWithGpay(PaymentOptions.GpayCardInfo card, String amount, double balance) {
        PaymentDetails details = PaymentRequests.createGpayRequestWithOrder(card, amount, balance,
                OrderManager.getInstance().getCurrentOrder() != null ?
                        OrderManager.getInstance().getCurrentOrder().getSourcePoint() : null,
                OrderManager.getInstance().getCurrentOrder() != null ?
                        OrderManager.getInstance().getCurrentOrder().getOrderId() : 0L);

        return t_2.o(() -> fetchCashlessByOptions(details));
    }

    /**
     * Returns null for an id of 0 or less, so callers comparing card ids must handle null.
     */
    public String getClientCardId(int clientId) {
        return clientId > 0 ? PaymentSelectionStore.getPendingCardId(String.valueOf(clientId)) : null;
    }

    public t_2<CashlessTransaction> replenishByCard(String id, double sum) {
        return t_2.o(() -> fetchCashlessTransaction(id, sum));
    }

    /**
     * The two strings are passed straight through; getGroupCardId calls the same store method with
     * the group id first and the order id second.
     */
    public String getStoredValue(String first, String second) {
        return PaymentSelectionStore.getCardIdFor(first, second);
    }

    /**
     * Sends fare, tip, extra and discount as the bonus, cash, cashless and card sums, with
     * calculate as the check flag. Only after the request completes does the same mapping go into
     * the options, so a failed send leaves the old sums in place.
     */
    public p8.b_2 calcFare(double fare, double tip, double extra, double discount, boolean calculate) {
        return new p8.b_2(Completable.fromAction(() -> sendCalcRequestCash(fare, tip, extra, discount, calculate))
                .doOnComplete(() ->
                        applyCalcOptions(tip, extra, discount, fare)));
    }

    public Double getTotalSum() {
        return paymentOptions.getTotalSum();
    }

    /**
     * Picks the four sums to report. The local named cashSum carries the bonus, sum the cash, fee
     * the cashless and cardSum the card amount, in the argument order sendCalcRequest expects. The
     * values are taken now, while the request is sent only when the returned wrapper runs, and the
     * options are not updated afterwards.
     */
    public p8.b_2 calcPaymentSplit(boolean checkState, boolean calcCompleted) {
        double cashSum;
        double cardSum;
        double fee;
        double sum;
        // With a card in play the bonus is taken off first and one method usually covers the rest.
        // For example, a total of 500 with 120 in bonus gives 380 to the card when a QR payment
        // with a bank card is chosen, 380 to cash on a cash payment, or 380 to cashless when
        // cashless was picked recently.
        if (paymentOptions.isCardPayment() || paymentOptions.isCardSelectedRecently()) {
            cashSum = paymentOptions.getBonusToUse();
            if (paymentOptions.isQrSelected() && paymentOptions.isClientUseBankCard()) {
                cardSum = paymentOptions.getTotalSum()
                        - cashSum;
                sum = fee = 0;
            } else {
                if (paymentOptions.isCashPayment()) {
                    sum = paymentOptions.getTotalSum() - cashSum;
                    cardSum = fee = 0;
                } else if (paymentOptions.isCashlessRecently()) {
                    fee = paymentOptions.getTotalSum() - cashSum;
                    cardSum = sum = 0;
                } else {
                    // No single method is chosen, so the sums already stored in the options are
                    // sent unchanged.
                    sum = paymentOptions.getCashSum();
                    fee = paymentOptions.getCashlessSum();
                    cardSum = paymentOptions.getCardSum();
                }
            }
        } else {
            cashSum = paymentOptions.getBonusToUse();
            sum = paymentOptions.getCashSum();
            fee = paymentOptions.getCashlessSum();
            cardSum = paymentOptions.getCardSum();
        }

        return new p8.b_2(Completable.fromAction(() -> sendCalcRequest(cashSum, sum, fee, cardSum, checkState, calcCompleted)));
    }

    /**
     * Adds the card commission from the options to getTotalSum.
     */
    public double getTotalWithTips() {
        return getTotalSum() + paymentOptions.getCardCommissionValue();
    }

    public void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }

    public b_2<Boolean> getCardsResult() {
        return cardsResult;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    /**
     * The request is built when this method is called: getCardDetails without a current order and
     * getGpayDetails with one. The response then goes through handleGpayTransaction.
     */
    public t_2<GpayTransaction> createGpayTransaction() {
        OrderPaymentRequest request = OrderManager.getInstance().getCurrentOrder() == null
                ? getCardDetails() : getGpayDetails();
        return t_2.o(() -> fetchGpayByCard(request)).r(transaction -> handleGpayTransaction(transaction));
    }

    /**
     * This returns the same result as isPaymentPending: Google Pay is selected, but it is not ready.
     */
    public boolean isHoldActive() {
        boolean isEnabled = paymentOptions.isGpayPayment();
        boolean isReady = isGpayReady();

        return isEnabled && !isReady;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Single<Boolean> checkCardStatusForOrder(CardStatusRequest request) {
        return Single.fromCallable(() -> isCardApproved(request));
    }

    public boolean isGpayReady() {
        return PaymentSettings.isGpayReady();
    }

    /**
     * Writes the same per-order flag as setCardSaved(boolean); updateTipsDefault calls it.
     */
    public void setCardDefault(boolean isDefault) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentSelectionStore.setBonusOptionMax(order.getOrderId(), isDefault);
        }
    }

    public t_2<TipsTransaction> payTips(String id, double sum) {
        return t_2.o(() -> fetchTipsPayment(id, sum));
    }

    /**
     * Reads the per-order mark that setCardSaved() sets and that unlockPayment or resetOrderTips
     * clears.
     */
    public boolean isPaymentLocked() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return PaymentSelectionStore.isCardPaymentInProgress(order.getOrderId());
        } else {
            return false;
        }
    }

    public void setCardSaved() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentSelectionStore.setCardPaymentInProgress(order.getOrderId());
        }
    }

    /**
     * Whether the current order pays the most bonus it can; isCardSavedOnServer reads it back.
     */
    public void setCardSaved(boolean max) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentSelectionStore.setBonusOptionMax(order.getOrderId(), max);
        }
    }

    /**
     * The flag and a new result value are set before the work starts, so isBindingInProgress and
     * getBindingSubject reflect this attempt at once. The card check and handleCardBound run on
     * the io scheduler, and only the outcome is delivered on the main thread.
     */
    public void payOrder(BankCard card) {
        bindingInProgress = true;
        bindingResult = b_2.j0();
        Observable.fromCallable(() -> fetchCardValid(card)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).map(code -> handleCardBound(card, code))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(bindingResult);
    }

    public boolean isCashAllowed() {
        if (paymentOptions != null) {
            return paymentOptions.isCashPaymentAllowed();
        } else {
            return false;
        }
    }

    public void setBalance(double balance) {
        PaymentOptions options = paymentOptions;
        if (options != null) {
            options.setBonusToUse(balance);
        }
    }

    /**
     * Clears only the user's own cards; clearPaymentCache also clears the group cards.
     */
    public void clearCashCache() {
        PaymentCardStore.clearCards();
    }

    /**
     * Reads the per-order flag that clearCardData sets.
     */
    public boolean hasCardToken() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return PaymentSelectionStore.isBonusOrderFinished(order.getOrderId());
        }
        return false;
    }

    public void clearCardData() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentSelectionStore.setBonusOrderFinished(order.getOrderId());
        }
    }

    /**
     * The confirm request is built at call time; a true answer is then recorded as a paid order by
     * handleBindSuccess.
     */
    public Single<Boolean> fetchGpayStatus() {
        PaymentConfirmRequest request = getGpayCard();
        return Single.fromCallable(() -> fetchGpayAvailable(request)).map(code -> handleBindSuccess(code));
    }

    /**
     * A group client is judged only by its group's cards, never by the user's own list.
     */
    public boolean hasCardsForClient(ClientInfo client) {

        boolean contains = false;

        if (client != null) {
            if (client.hasGroup()) {
                List<BankCard> cards = getCardsForClient(client.getGroupCode());
                return cards != null && !cards.isEmpty();
            }
            List<BankCard> cards = getCardsList();
            contains = cards != null && !cards.isEmpty();
        }

        return contains;
    }

    public void setAutoPay(boolean isAutoPay) {
        this.autoPay = isAutoPay;
    }

    /**
     * The sandbox flag is static and is not reset here. paymentsClient and gateway are built only
     * in the constructor, so after this call they stay null. cardUpdateResult is recreated, so
     * getCardUpdateSubject never returns null.
     */
    public void clearPaymentData() {
        resetOptions();
        selectedCardId = null;
        paymentToken = null;
        transactionId = null;
        cardsLoading = false;
        cardsResult = null;
        bindingInProgress = false;
        bindingResult = null;
        paymentsClient = null;
        gateway = null;
        autoPay = false;
        cardUpdateResult = b_2.j0();
    }

    public void clearOrderBonus(Order order) {
        if (order != null) {
            PaymentSelectionStore.clearOrderWithBonus(order.getOrderId());
        }
    }

    public void resetOptions() {
        // Replaces the object rather than clearing it, so every option, including sums and bonus
        // use, returns to the PaymentOptions defaults.
        paymentOptions = new PaymentOptions();
    }

    public boolean isAutoPay() {
        return autoPay;
    }

    /**
     * The gate call runs at subscription; the card is stored before it is emitted, and a null
     * answer ends with an IOException.
     */
    public Single<BankCard> bindCard(CardForGate card, String code) {
        return Single.fromCallable(() -> fetchCardFromGate(card, code)).map(bankCard -> validateCard(bankCard));
    }

    public boolean isOrderWithBonus(Order order) {
        if (order != null) {
            return PaymentSelectionStore.isOrderWithBonus(order.getOrderId());
        }
        return false;
    }

    /**
     * Caps the limit at the order total. For example, 700 with a total of 500 stores 500.
     */
    public void setTipsLimit(double sum) {
        PaymentOptions options = paymentOptions;
        if (options != null) {
            options.setTipsLimit(Math.min(sum, options.getTotalSum()));
        }
    }

    public b_2<Boolean> getCardUpdateSubject() {
        return cardUpdateResult;
    }

    /**
     * True only when the error message equals the code string 158, ignoring case; errors without a
     * message give false.
     */
    public boolean isOrderStateError(Throwable throwable) {
        return throwable != null
                && throwable.getMessage() != null
                && throwable.getMessage().equalsIgnoreCase("158");
    }

    public void setSandbox(boolean sandbox) {
        PaymentManager.sandbox = sandbox;
    }

    public String getPaymentCurrency() {
        return PaymentSettings.getCurrencyKey();
    }

    /**
     * Reads the per-order flag stored under the order id string and the current VtmGroupProvider
     * key, which setCashDefault writes.
     */
    public boolean isCashOnlyMode() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String program = VtmGroupProvider.getInstance().getVtmKey();
            return PaymentSelectionStore.isNonAutoPaymentCash(String.valueOf(order.getOrderId()),
                    program);
        }

        return false;
    }

    /**
     * The tips limit becomes the smaller of the bonus to use and the total. For example, a bonus
     * of 120 with a total of 500 gives 120.
     */
    public void clampSum() {
        if (paymentOptions != null) {
            paymentOptions.setTipsLimit(Math.min(paymentOptions.getBonusToUse(), paymentOptions.getTotalSum()));
        }
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    /**
     * A choice is still needed only when no soft-limit card, Google Pay or card is selected and
     * PaymentFlags allows picking a card.
     */
    public boolean needsPaymentChoice() {
        return !isSoftLimitCard() && !paymentOptions.isGpayPayment() && !paymentOptions.isCardSelected()
                && PaymentFlags.isCardSelectable();
    }

    public void setCashDefault(boolean isEnabled) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentSelectionStore.setNonAutoPaymentCash(String.valueOf(order.getOrderId()),
                    VtmGroupProvider.getInstance().getVtmKey(), isEnabled);
        }
    }

    public boolean isGpayEnabled() {
        return PaymentSettings.isGpayEnabledFlag();
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * Ignores ids of 0 or less; isClientPending reads this flag and setOrderPayment clears it.
     */
    public void setOrderCashless(long orderId, boolean isPaid) {
        if (orderId > 0L) {
            PaymentSelectionStore.setOrderPayByGoogle(orderId, isPaid);
        }
    }

    public boolean isCardPaymentEnabled() {
        return PaymentSettings.isCardPaymentFlag();
    }

    /**
     * The count is whatever FareUtils.parseDecimalPlaces reads from the currency format string.
     */
    public int getCardLimit() {
        return FareUtils.parseDecimalPlaces(PaymentSettings.getCurrencyFormat());
    }

    public boolean isCardsLoading() {
        return cardsLoading;
    }

    public void setGpaySelected(boolean isSelected) {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            PaymentSelectionStore.setGpaySelected(isSelected);
        }
    }

    /**
     * Acts only when bonus use is on, and it compares doubles exactly. For example, a total of 300
     * with a bonus to use of 300 marks the maximum, while a total of 300, a bonus of 200 and a
     * balance of 250 clears it.
     */
    public void updateTipsDefault() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (paymentOptions != null && client != null) {
            double sum = paymentOptions.getTotalSum();
            boolean gpay = paymentOptions.isUseBonus();
            double tips = paymentOptions.getBonusToUse();
            double balance = client.getBalance();

            if (gpay) {
                setCardDefault(sum == tips || sum == balance);
            }
        }
    }

    /**
     * Reads the per-order confirmed flag; isPaymentUnpaid is its negation.
     */
    public boolean isPaymentProcessed() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return PaymentSelectionStore.isOrderConfirmed(order.getOrderId());
        }
        return false;
    }

    public boolean isBindingInProgress() {
        return bindingInProgress;
    }

    public f_2<CashlessTransaction> fetchCashlessPayment(String id) {
        // Each subscription starts its own polling of the cashless payment, every 3000 ms from the
        // first moment.
        return f_2.p(() -> fetchCashlessWithDelay(id));
    }

    public double getOptionsSum() {
        if (paymentOptions != null) {
            return paymentOptions.getBonusToUse();
        } else {
            return 0.0;
        }
    }

    /**
     * Reads the flag setCashPayment writes for the current order and VtmGroupProvider key.
     */
    public boolean isDefaultCard() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String program = VtmGroupProvider.getInstance().getVtmKey();
            return PaymentSelectionStore.isCashlessChanged(String.valueOf(order.getOrderId()),
                    program);
        }

        return false;
    }

    /**
     * An empty card id is ignored; the client id is not checked here, unlike clearClientToken.
     */
    public void saveClientCard(String cardId, int clientId) {
        if (cardId != null && !cardId.isEmpty()) {
            PaymentSelectionStore.setPendingCardId(cardId, clientId);
        }
    }

    public t_2<CashlessTransaction> replenishByGpay(PaymentOptions.GpayCardInfo card, String id, double sum) {
        PaymentDetails details = PaymentRequests.createGpayRequest(card, id, sum);
        return t_2.o(() -> fetchGpayTransaction(details));
    }

    public double getCommission() {
        return PaymentFlags.getFeeValue();
    }

    public boolean isClientPending(long orderId) {
        if (orderId > 0L) {
            return PaymentSelectionStore.isOrderPayByGoogle(orderId);
        }
        return false;
    }

    public void setClientToken(String type, int clientId) {
        PaymentSelectionStore.setPaymentType(type, clientId);
    }

    public boolean isCashlessAllowed() {
        return PaymentSettings.isCardPayAllowed();
    }

    public String getPaymentId(long orderId) {
        return PaymentSelectionStore.getCachedPaymentId(orderId);
    }

    /**
     * True when the options differ from the given holder; a null holder gives false.
     */
    public boolean isCardAllowed(PaymentOptionsForEdit holder) {
        if (holder != null) {
            PaymentOptions options = paymentOptions;
            if (options != null) {
                return options.isDifferentFrom(holder);
            }
        }
        return false;
    }

    public t_2<String> fetchServiceId() {
        return t_2.o(CardMessages::loadMetaText);
    }

    public void setGpayEnabled(boolean selected) {
        if (paymentOptions != null) {
            paymentOptions.setUseBonus(selected);
        }
    }

    /**
     * Needs binding enabled in PaymentSettings and rounding not disabled.
     */
    public boolean canUseGpay() {
        return PaymentSettings.isBindingEnabled() && isCashNotBlocked();
    }

    public String getTerminalId() {
        return PaymentSettings.getTokenKey();
    }

    /**
     * A missing client, or one that is neither prepaid, free nor in no-payment mode, needs
     * payment. Otherwise cards, a free client or no-payment mode are enough. For example, a
     * prepaid, non-free client with payments on and no cards gives false.
     */
    public boolean isPaymentRequired(ClientInfo client) {
        if (client == null) {
            return true;
        }
        boolean prepaid = isPrepaidMode();
        boolean free = client.isFree();
        boolean noPayment = isNoPaymentMode();
        if (!prepaid && !free && !noPayment) {
            return true;
        } else {
            return hasCardsForClient(client) || client.isFree() || isNoPaymentMode();
        }
    }

    /**
     * Starts one request for each group-lead client that has a group code, and merges them so that
     * each group's list is emitted as it arrives. Each request also runs syncCardSelection for its
     * group. With no such client the result is a single empty list.
     */
    public Flowable<List<BankCard>> loadCardsAsync(boolean needTimeout) {
        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            List<Single<List<BankCard>>> requests = new ArrayList<>();
            for (ClientInfo client : clients) {
                if (client != null && client.hasGroup() && client.isGroupLead()
                        && client.getGroupCode() != null && !client.getGroupCode().isEmpty()) {
                    requests.add(fetchCardsForClient(needTimeout, client.getGroupCode()));
                }
            }
            if (!requests.isEmpty()) {
                return Single.merge(requests);
            }
        }
        return Flowable.just(new ArrayList<>());
    }

    public boolean isHoldEnabled() {
        return ModeChecks.isCashPaymentMode();
    }

    public boolean isGpayTest() {
        return PaymentSettings.isGpayTest();
    }

    public int getCardsCount() {
        return PaymentSettings.getCardsCount();
    }

    public boolean isApplicationMode() {
        // The flow type must match "application" exactly; isTipsRequired checks the same setting
        // for "webform".
        return PaymentSettings.getFlowType().equals("application");
    }

    public Single<List<BankCard>> fetchClientCards(boolean needTimeout) {
        // The load runs at subscription, and processCards then adjusts the selection and caches
        // the result.
        return Single.fromCallable(() -> loadCardsList(needTimeout)).map(list -> processCards(list));
    }

    public boolean isOnlinePaymentRequired() {
        return ModeChecks.isPaymentMode();
    }

    public boolean isTipsAllowed() {
        if (paymentOptions != null) {
            return paymentOptions.isTipsAllowed();
        }
        return false;
    }

    public boolean isTipsRequired() {
        return PaymentSettings.getFlowType().equals("webform");
    }

    /**
     * cardsLoading stays true until handleBindResult runs. The request count is read now, before
     * the async work starts. A new result holder replaces the previous one, so getCardsResult() returns the
     * holder for this attempt only.
     */
    public void startBindingCard() {
        cardsLoading = true;
        cardsResult = b_2.j0();
        int count = PaymentCardStore.getRequestCount();
        Observable.fromCallable(() -> fetchRequestResult(count)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).map(result -> handleBindResult(result))
                .subscribe(cardsResult);
    }

    /**
     * Needs calc mode and a current order whose state is exactly "calc_completed".
     */
    public boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return ModeChecks.isCalcMode() && order != null && "calc_completed".equals(order.getState());
    }

    /**
     * All three switches must be on, sandbox included; a current client must also be an
     * individual, while no client at all also passes.
     */
    public boolean canShowGpayDialog() {
        boolean isEnabled = AppSettings.getInstance().isPaymentFeatureOn();
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();

        PaymentManager manager = getInstance();

        return isEnabled && manager.isGpayEnabled() && manager.isSandbox()
                && (client == null || client.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    /**
     * Never returns null: a missing cache becomes a new empty list, which is not stored back.
     */
    public List<BankCard> getCardsList() {
        List<BankCard> results = PaymentCardStore.getCards();
        return results == null ? new ArrayList<>() : results;
    }

    public boolean isOrderPaid() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return PaymentSelectionStore.isOrderNotified(String.valueOf(order.getOrderId()));
        }
        return false;
    }

    public boolean isGpayPaymentEnabled() {
        return ModeChecks.isPlatformGpay();
    }

    public boolean isCardFlagOn() {
        return PaymentFlags.isCardFlag();
    }

    /**
     * A null or empty code returns a new empty list without touching the store.
     */
    public List<BankCard> getCardsForClient(String code) {
        if (code != null && !code.isEmpty()) {
            return PaymentCardStore.getCardsByClient(code);
        }

        return new ArrayList<>();
    }

    public boolean isCashlessAvailable() {
        if (paymentOptions == null) {
            return false;
        }
        return isCashlessAllowed() && paymentOptions.isCashlessSelected();
    }

    /**
     * False without clients or without a current client; otherwise the client must be prepaid and
     * the cashless flag on.
     */
    public boolean isCashlessOnly() {
        if (!ClientInfoProvider.getInstance().hasClients()) {
            return false;
        }
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        }
        return client.isPrepaid() && isCashlessEnabled();
    }

    public boolean isNoPaymentMode() {
        return !PaymentSettings.isPaymentEnabled();
    }

    public boolean isGpayFlagOn() {
        return PaymentFlags.isCashFlag();
    }

    /**
     * The same count that startBindingCard and loadCards pass to the card wait.
     */
    public int getRequestId() {
        return PaymentCardStore.getRequestCount();
    }

    /**
     * A group client whose group does not allow cards is refused outright; others need the
     * setting, the cash flag and bonus use switched off.
     */
    public boolean isGooglePayAvailable() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client != null && client.hasGroup() && !client.isGroupCardAllowed()) {
            return false;
        }
        return PaymentSettings.isGpayOn() && isGpayFlagOn() && !paymentOptions.isUseBonus();
    }

    /**
     * The gate call runs at subscription, and a null answer ends with an IOException from
     * validateCardData.
     */
    public t_2<CardData> verifyCard(CardForGate card) {
        return t_2.o(() -> fetchCardVerify(card)).r(cardData -> validateCardData(cardData));
    }

    public boolean isCashlessEnabled() {
        return PaymentFlags.isCashlessFlag();
    }

    public double getFeeRate() {
        return PaymentFlags.getRoundingStep();
    }

    public boolean isDestinationRequiredForPayment() {
        // With Google Pay on, the card flag decides; otherwise isGpayFlagOn is read, which is the
        // cash flag again. For example, Google Pay on, card flag on and cash flag off gives false.
        boolean gpayEnabled = PaymentSettings.isGpayOn() ? isCardFlagOn() : isGpayFlagOn();
        return gpayEnabled && PaymentFlags.isCashFlag();
    }

    /**
     * Does nothing without clients; otherwise each client's stored payment type and in-memory
     * selection is cleared, whatever card it held.
     */
    public void refreshCardsOnClients() {
        if (!ClientInfoProvider.getInstance().hasClients()) {
            return;
        }
        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo client : clients) {
                int clientId = client.getId();
                PaymentSelectionStore.clearPaymentType(clientId);
                paymentOptions.clearSelection(clientId);
            }
        }
    }

    public boolean isCashNotBlocked() {
        return !PaymentSettings.isRoundingDisabled();
    }

    public String getGatewayKey() {
        return PaymentFlags.getPaymentLine();
    }

    /**
     * The company lets its users pay for their family; a user without an account of their own may
     * still use the family menu where it does.
     */
    public boolean isFamilyAvailable() {
        return AppConfig.getInstance().getBoolean("family_available");
    }

    /**
     * The company limits family payments to users who registered an account.
     */
    public boolean isFamilyRestricted() {
        return AppConfig.getInstance().getBoolean("family_restricted");
    }

    /**
     * Requires a current client, bonuses enabled in the options and a free client.
     */
    public boolean isOwnerPaying() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null && paymentOptions.isBonusEnabled() && client.isFree();
    }

    /**
     * An empty id fails at once with IllegalArgumentException and makes no server call; otherwise
     * the local cards follow a true answer through updateCardDefaultAsync.
     */
    public Single<Boolean> bindCardById(String cardId, boolean isDefault) {
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        return Single.fromCallable(() -> setCardDefaultRemote(cardId, isDefault))
                .map(code -> updateCardDefaultAsync(cardId, isDefault, code));
    }

    public boolean isPaymentRequiredForClient() {
        return isCardNeededFor(ClientInfoProvider.getInstance().getCurrentClient());
    }

    public double getTipsRate() {
        return PaymentFlags.getRateValue();
    }

    public boolean isSecureModeOn() {
        return PaymentFlags.isSafeMode();
    }

    public void setPaymentOptionsFromCard(PaymentOptionsForEdit holder) {
        if (holder != null) {
            PaymentOptions options = paymentOptions;
            if (options != null) {
                options.applyMessages(holder);
            }
        }
    }

    /**
     * False whenever the payment feature is off. Card-required clients need card payment enabled,
     * no group and no prepaid account; card-enabled clients need card payment enabled and no
     * prepaid account; any other client gives false.
     */
    public boolean isCardNeededFor(ClientInfo client) {
        if (!AppSettings.getInstance().isPaymentFeatureOn()) {
            return false;
        }
        PaymentManager manager = getInstance();

        if (client != null) {
            if (client.isCardRequired()) {
                return manager.isCardPaymentEnabled()
                        && !client.hasGroup()
                        && !client.isPrepaid();
            } else if (client.isCardEnabled()) {
                return manager.isCardPaymentEnabled() && !client.isPrepaid();
            }
        }
        return false;
    }

    /**
     * The smaller of the client's bonus sum and the total, for example 200 with a total of 150
     * gives 150.
     */
    public double getMinSum() {
        if (paymentOptions != null) {
            return Math.min(paymentOptions.getBonusSumForClient(), paymentOptions.getTotalSum());
        } else {
            return 0.0;
        }
    }

    public t_2<Order> holdPayment(Order order, String id, double sum) {
        // The bonus request runs at subscription; the order itself is passed through unchanged
        // once the balance is copied.
        return t_2.o(() -> fetchBonusTransaction(id, sum)).r(info -> applyBonusBalance(order, info));
    }

    public Single<Boolean> verifyGpayAsync() {
        PaymentConfirmRequest request = getGpayDetails2();
        return Single.fromCallable(() -> verifyGpay(request));
    }

    public o_2<PaymentState> fetchPaymentOnce(String id) {
        // defer makes each subscription send its own request, and the answer is emitted 3000 ms
        // after it arrives.
        return new o_2<>(Observable.<PaymentState>defer(() -> fetchCashlessSource(id)).delay(3000L, TimeUnit.MILLISECONDS));
    }

    public String getCashAccount() {
        return PaymentSettings.getAccountKey();
    }

    public f_2<PaymentState> pay(String id, double sum) {
        return f_2.p(() -> payBonusSource(id, sum));
    }

    public boolean isGpayPending() {
        return PaymentSettings.isGpayPending();
    }

    public t_2<PaymentState> preparePayment(Order order, boolean isCalc) {
        return t_2.o(() -> fetchTransactionOnce(order, isCalc));
    }

    public String getPaymentKey() {
        return PaymentSettings.getFormatKey();
    }

    /**
     * Like pay, each subscription issues its own payment request.
     */
    public f_2<PaymentState> payForClient(String id, String clientCode, double sum) {
        return f_2.p(() -> payBonusForSource(id, clientCode, sum));
    }

    public boolean isCardAutoPayAllowed() {
        // A card must be selected and the soft limit setting off.
        return getPaymentOptions().isCardSelected() && !PaymentSettings.isSoftLimit();
    }

    public f_2<PaymentState> checkPaymentState(Order order, boolean isCalc) {
        // Polls every 3000 ms and updates the order's cached payment id or clears its cached
        // values on each answer, see markTransaction.
        return f_2.p(() -> fetchTransactionPipeline(order, isCalc));
    }

    public String getCurrencyFormat() {
        return PaymentSettings.getCurrencyFormat();
    }

    public void resetTips() {
        paymentOptions.selectNoPayment();
    }

    public boolean isPrepaidMode() {
        return PaymentSettings.isPrepaidFlag();
    }

    public b_2<Boolean> getBindingSubject() {
        return bindingResult;
    }

    /**
     * The request count is read and the loading flag raised when this method is called, not on
     * subscription. No scheduler is set and cardsResult is left alone, unlike startBindingCard.
     */
    public o_2<List<BankCard>> loadCards() {
        cardsLoading = true;
        int count = PaymentCardStore.getRequestCount();
        return new o_2<>(Observable.fromCallable(() -> fetchRequestResultForLoad(count)).map(result -> handleCardsResult(result)));
    }

    public boolean isSoftLimitCard() {
        return paymentOptions.isClientUseBankCard() && PaymentSettings.isSoftLimit();
    }

    public void savePaidOrder(String orderId) {
        PaymentSelectionStore.setPaidOrder(orderId);
    }

    /**
     * Sums of 0 or less are returned unchanged without calling the options.
     */
    public double applyDiscount(double sum) {
        PaymentOptions options = paymentOptions;
        return options != null && sum > 0.0 ? options.applyDiscount(sum) : sum;
    }

    public void clearPaymentCache() {
        PaymentCardStore.clearCards();
        PaymentCardStore.clearGroupCards();
    }

    /**
     * A bank card in use, no soft limit, and a card not yet confirmed in the options.
     */
    public boolean needsCardConfirmation() {
        return paymentOptions.isClientUseBankCard() && !PaymentSettings.isSoftLimit()
                && !paymentOptions.isCardConfirmed();
    }

    public String getTransactionMode() {
        return PaymentSettings.getTransactionModeKey();
    }

    public void clearOrderId(long orderId) {
        PaymentSelectionStore.clearCachedPaymentId(orderId);
    }

    /**
     * Reads PaymentSettings directly; isHoldActive gives the same answer through isGpayReady.
     */
    public boolean isPaymentPending() {
        return paymentOptions.isGpayPayment() && !PaymentSettings.isGpayReady();
    }

    /**
     * The active order is stored first, whatever the id looks like. The three resets parse the id
     * again; a non-numeric id such as "abc" throws on the first parse, so none of them run and the
     * error is only reported.
     */
    public void setActiveOrder(String orderId) {
        PaymentSelectionStore.setActiveOrder(orderId);
        try {
            resetOrderCard(Long.parseLong(orderId));
            resetOrderPayment(Long.parseLong(orderId));
            resetOrderTips(Long.parseLong(orderId));
        } catch (Throwable e) {
            ErrorReporter.getInstance().reportError(e);
        }
    }

    public String formatPrice(double price) {
        // Formats with the app locale from AddressRepository, so decimal marks follow the app
        // language rather than the device default.
        return String.format(AddressRepository
                .getInstance().getAppLocale(), getCurrencyFormat(), Double.valueOf(price));
    }

    public void clearCard(Order order) {
        if (order != null) {
            PaymentSelectionStore.clearOrderPayCardId(order.getOrderId());
        }
    }

    public void resetOrderPayment(long orderId) {
        PaymentSelectionStore.clearCachedPaymentId(orderId);
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    /**
     * Clears both the pending card id and the payment type of the current client; without a client
     * nothing changes.
     */
    public void resetPaymentFlags() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client != null) {
            clearClientToken(client.getId());
            clearClientCard(client.getId());
        }
    }

    public void resetCalc() {
        PaymentOptions options = paymentOptions;
        if (options != null) {
            options.resetSelection();
        }
    }

    /**
     * Clears the pending card id, which getClientCardId reads; clearClientCard clears the payment
     * type. Both ignore ids of 0 or less.
     */
    public void clearClientToken(int clientId) {
        if (clientId > 0) {
            PaymentSelectionStore.clearPendingCardId(String.valueOf(clientId));
        }
    }

    public void resetOrderTips(long orderId) {
        PaymentSelectionStore.clearCardPaymentInProgress(orderId);
    }

    public GpayClientBuilder getGateway() {
        return gateway;
    }

    public void clearClientCard(int clientId) {
        if (clientId > 0) {
            PaymentSelectionStore.clearPaymentType(clientId);
        }
    }

    public void resetOrderCard(long orderId) {
        PaymentSelectionStore.clearOrderPayCardId(orderId);
    }

    /**
     * Keyed by the order id string and the current VtmGroupProvider key, the same pair
     * clearOrderShown removes.
     */
    public void markOrderShown() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String program = VtmGroupProvider.getInstance().getVtmKey();
            PaymentSelectionStore.markOrderShown(String.valueOf(order.getOrderId()), program);
        }
    }

    public void markOrderShownFor(long orderId, String program) {
        PaymentSelectionStore.markOrderShown(String.valueOf(orderId), program);
    }

    /**
     * Returns an empty string, not null, for ids of 0 or less.
     */
    public String getOrderCardId(long orderId) {
        if (orderId > 0L) {
            return PaymentSelectionStore.getOrderPayCardId(orderId);
        }
        return "";
    }

    /**
     * The order matters: the stored cash type is dropped first, then selectCashlessIfDefault reads
     * the old options before clearOptions resets them, and the cashless flag is applied last.
     */
    public void resetSession() {
        resetCashSelection();
        selectCashlessIfDefault();
        clearOptions();
        selectCashlessIfEnabled();
    }

    public void clearOrderShown() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String program = VtmGroupProvider.getInstance().getVtmKey();
            PaymentSelectionStore.clearOrderShown(String.valueOf(order.getOrderId()), program);
        }
    }

    public t_2<PaymentState> getPaymentState(Order order, boolean isCalc) {
        // The lookup runs once at subscription, and its answer is then normalized by
        // PaymentRemoteSource.normalizeTransaction.
        return t_2.<TransactionInfo>o(() -> fetchTransactionForInfo(order, isCalc))
                .l(PaymentRemoteSource::normalizeTransaction);
    }

    public void resetDistribution() {
        // Only the hand-made split: the sums the server gave for the order are read right after.
        paymentOptions.resetSelection();
    }

    public void clearOrderShownFor(long orderId, String program) {
        // Needs a non-empty program and a positive id, while markOrderShownFor stores with any
        // values.
        if (program != null && !program.isEmpty() && orderId > 0L) {
            PaymentSelectionStore.clearOrderShown(String.valueOf(orderId), program);
        }
    }

    public f_2<TipsTransaction> fetchTipsTransactions(String id) {
        // defer makes each subscription start its own 3000 ms tips polling.
        return new f_2<>(Flowable.defer(() -> fetchTipsWithDelay(id)));
    }

    public void initGateway() {
        PaymentLimits.applyPaymentLimits();
    }

    public void markOrderRated(long orderId) {
        // Ids of 0 or less are ignored.
        if (orderId > 0L) {
            PaymentSelectionStore.markOrderRated(orderId);
        }
    }

    /**
     * Polling starts separately for each subscriber. Unlike checkPaymentState, it does not
     * touch the cached payment ids.
     */
    public f_2<PaymentState> observePaymentState(Order order, boolean isCalc) {
        return f_2.p(() -> fetchTransactionWithDelay(order, isCalc));
    }

    /**
     * The cost left after the bonus the options use, never below 0. For example, a cost of 500
     * with 120 in bonuses gives 380.
     */
    public double clampToOptions(double cost) {
        return Math.max(cost - getOptionsSum(), 0.0);
    }

    /**
     * Bonuses are chosen to pay part of the fare.
     */
    public boolean isPaymentSelected() {
        return paymentOptions != null && paymentOptions.isUseBonus();
    }

    public boolean isDiscountEnabled() {
        return paymentOptions != null && paymentOptions.isBonusEnabled();
    }

    /**
     * Ends the current order's card payment that setCardSaved marked.
     */
    public void unlockPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentSelectionStore.clearCardPaymentInProgress(order.getOrderId());
        }
    }

    /**
     * Null once clearPaymentData has dropped the gateway. The merchant is read from the settings
     * as they are now, since they may come after this manager was made.
     */
    public GpayRequestBuilder getGpayRequestBuilder() {
        return gateway != null ? new GpayRequestBuilder(createGatewayConfig(), getTransactionMode().toUpperCase()) : null;
    }

    public String getGroupCardId(String orderId, String groupId) {
        return PaymentSelectionStore.getCardIdFor(groupId, orderId);
    }

    /**
     * The options the order checks change: bonus use and the cashless offer.
     */
    public PaymentOptions getPaymentState() {
        return paymentOptions;
    }

    /**
     * The current client owes money: the balance is below 0.
     */
    public boolean hasDebt() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null && client.getBalance() < 0;
    }

    /**
     * The company keeps prepaid accounts, so the client has a balance to show.
     */
    public boolean isBalanceEnabled() {
        return isPrepaidMode();
    }

    /**
     * The current order pays the most bonus it can, as updateTipsDefault decides.
     */
    public boolean isCardSavedOnServer() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && PaymentSelectionStore.isBonusOptionMax(order.getOrderId());
    }

    public String getBonusFormat() {
        return getCurrencyFormat();
    }

    /**
     * The cards the client pays with: its group's cards, or the user's own.
     */
    public List<BankCard> getClientCards(int clientId) {
        ClientInfo client = ClientInfoProvider.getInstance().getClientById(clientId);
        return client != null && client.hasGroup() ? getCardsForClient(client.getGroupCode()) : getCardsList();
    }

    /**
     * Where the client confirms a payment or a card: the gate's web form.
     */
    public void setConfirmationUrl(String confirmationUrl) {
        this.confirmationUrl = confirmationUrl;
    }

    /**
     * After an order ends the cached cards are dropped and loaded again from the server, the user's
     * and then the groups', as the payment methods list loads them.
     */
    public void setNeedsReload(boolean needsReload) {
        if (needsReload) {
            PaymentCardStore.clearCards();
            // The first load's result is ignored; it runs for processCards, which caches the
            // user's cards, and the group loads then store each group's cards. The work runs on
            // the io scheduler and errors are only reported. Passing false does nothing.
            fetchClientCards(false).flatMap(cards -> loadCardsAsync(true).toList()).subscribeOn(Schedulers.io())
                    .subscribe(cards -> { }, ErrorReporter.getInstance()::report);
        }
    }

    /*
     * A finished order's stored payment values are forgotten one by one.
     */

    public void setOrderPayment(long orderId) {
        PaymentSelectionStore.clearOrderPayByGoogle(orderId);
    }

    public void saveTransactionId(long orderId) {
        PaymentSelectionStore.clearBonusOptionMax(orderId);
    }

    public void storeToken(String orderId) {
        PaymentSelectionStore.clearGpayTransaction(orderId);
    }

    public void storeClientToken(long orderId, String program) {
        PaymentSelectionStore.clearNonAutoPaymentCash(String.valueOf(orderId), program);
    }

    public void saveClientCardValue(long orderId, String program) {
        PaymentSelectionStore.clearCashlessChanged(String.valueOf(orderId), program);
    }

    public void saveClientOrder(long orderId) {
        PaymentSelectionStore.clearOrderWithBonus(orderId);
    }

    /**
     * A hidden order's stored payment type, card, bonus choice and Google Pay payment.
     */
    public void saveLastOrder(String orderId) {
        PaymentSelectionStore.clearPaymentSettings(orderId);
    }

    /**
     * A payment of the order is known: the gate gave it an id.
     */
    public boolean hasPaymentState(Order order) {
        // Checks the payment id cached for the order by markTransaction.
        return order != null && !TextUtils.isEmpty(getPaymentId(order.getOrderId()));
    }

    /**
     * The client may pay with bonuses.
     */
    public boolean isBonusPaymentEnabled() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null && client.isBonusPaymentAllowed();
    }

    /**
     * The order is paid by the card chosen for it.
     */
    public void saveCard(Order order) {
        if (order != null) {
            // Goes through saveOrderCard, so no card is stored when the options have no selected
            // card.
            saveOrderCard(order.getOrderId(), paymentOptions.getSelectedCardId());
        }
    }

    /**
     * The current client's balance, 0 without a client.
     */
    public double getClientBalance() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null ? client.getBalance() : 0;
    }

    /**
     * The order is not paid yet, so it can be paid automatically.
     */
    public boolean isPaymentUnpaid() {
        return !isPaymentProcessed();
    }

    public String getConfirmationUrl() {
        return confirmationUrl;
    }

    /**
     * Confirms the card payment the bank asked a code for, then reads how the payment stands. The
     * gate's confirm request carries the order, not the code.
     */
    public t_2<PaymentState> confirmCardCode(String paymentId, String code) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Without a current order the request carries 0 as the order id. The request is built when
        // this method is called.
        PaymentConfirmRequest request = new PaymentConfirmRequest(order != null ? order.getOrderId() : 0L, paymentId,
                ApplicationProvider.getInstance().getApiToken());
        // The confirm answer itself is not used; if confirmPayment throws, the result is not
        // fetched and the error reaches the subscriber.
        return t_2.o(() -> {
            PaymentRequests.confirmPayment(request);
            return PaymentRemoteSource.fetchCashlessResult(paymentId);
        });
    }

    /** Whether adding a card first needs the card agreement accepted (the server's setting). */
    public boolean isCardAgreementRequired() {
        return AppConfig.getInstance().getBoolean("card_agreement_required");
    }

    /** The current client's cashless balance, in the amount pattern: what its account row says is available. */
    public String getCurrency() {
        // The pattern comes from getPaymentCurrency and the value from getClientBalance, so
        // without a client 0 is formatted.
        return String.format(getPaymentCurrency(), getClientBalance());
    }

    /** With tariffs on, an order's price counts the tariff's minutes: 12.5 gives "12 min 30 s". */
    public String convertMoneyToTime(double money) {
        return FareUtils.formatDuration(money * 60);
    }
}
