/*
 * Shows the chat between a rider and a driver for one order, either live (STATE) or read-only for
 * a past order (HISTORY). onContentReady starts the work: it polls messages and the unread count
 * through OrderManager's Rx streams on the io scheduler and delivers them on the main thread to
 * showMessages. showMessages fills the RecyclerDecorations adapter with a full refresh in STATE
 * mode, or merges item by item in HISTORY mode. The text watcher or a received location builds
 * pendingMessage, and sendPendingMessage posts it; on success it is appended locally and polling
 * restarts. The last read and last seen ids are seeded from OrderManager, advanced by adapter and
 * layout callbacks, and written back to OrderManager. Every subscription goes into one
 * CompositeDisposable. The host is expected to set the work mode, the order or history item, the
 * crew and the listener before calling onContentReady.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import config.AppConfig;

import crew.Crew;

import fl.StickyHeaderDecoration;

import app.dialogs.CancelOrderErrorDialog;

import logging.ErrorReporter;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.order.OrderManager;

import app.order2.Order;

import ni.PriceInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.ChatAnswerAdapter;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.adapters.SpaceItemDecoration;
import ru.zenrenix.taxophone.view.view.Displayable;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.TextInputFilter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import session.AppSession;

import style.ButtonBackgroundType;
import mapmodel.MapScreenType;

import app.util.DateParser;
import app.util.DisplayUtils;
import app.util.HtmlUtils;
import app.util.NumberUtils;

/**
 * Implements MessageActionListener so the chat adapter can report read messages and taps on
 * location messages. Implements CancelOrderErrorListener so the connectivity dialog can either
 * retry a failed send or cancel it.
 */
public class ChatView extends BaseOverScrollView implements RecyclerDecorations.MessageActionListener, CancelOrderErrorDialog.CancelOrderErrorListener {

    /**
     * STATE shows the input group and top bar, polls for updates and tracks unread messages.
     * HISTORY hides the input and loads once, merging new items and paging back through older
     * ones.
     */
    public enum WorkMode {STATE, HISTORY}
    /**
     * Read once when the class is initialised, so later changes to the display size are not
     * reflected in sheet detection.
     */
    public static final int screenHeight = DisplayUtils.getScreenHeight();
    /**
     * The sheet counts as opened when this view is more than 200 dp shorter than the screen. For
     * example, at density 2 the threshold is 400 px, so a view 1500 px tall on a 2000 px screen
     * (difference 500) counts as opened.
     */
    public static final int minSheetHeight = DisplayUtils.dpToPixels(200);
    /**
     * Holds every subscription this view starts. Once cancelAllRequests disposes it, RxJava
     * disposes any subscription added later at once, so no further loads run.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Field initialisers run after the superclass constructor and before initViews, so the
     * resources are available here and the list exists by the time setupAdapter uses it.
     */
    private final List<String> standardMessages = getStandardMessagesList();
    private ImageView backgroundImage;
    private TextView emptyText;
    private TopBarView topBar;
    private Crew crewInfo;
    private EditText messageInput;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private ProgressBar sendProgress;
    private ProgressBar loadingBar;
    private RecyclerView answersRecycler;
    private RecyclerView messagesRecycler;
    private View messagesButton;
    private TextView messagesCount;
    /**
     * Set to true on each refresh and false while a send is in flight. markMessageRead advances
     * the read id only while this is true.
     */
    private boolean autoScroll = true;
    /**
     * Set by the host. When false, sendPendingMessage shows the connectivity dialog instead of
     * posting.
     */
    private boolean internetAvailable = true;
    private Displayable.DisplayState displayState;
    /**
     * Seeded from getLastReceivedSeq. In STATE mode it is the scroll target for the first unread
     * message, and it only ever moves forward.
     */
    private long lastReadMessageId;
    /**
     * Seeded from getLastReadSeq and advanced to the newest message once that message is laid out
     * or read. It is the base position for getUnreadCount and the value compared in the unread
     * callbacks.
     */
    private long lastSeenMessageId;
    /**
     * Together with loadedPages, drives paging in HISTORY mode. A value of 0 means no baseline has
     * been recorded yet.
     */
    private long oldestLoadedId;
    private int loadedPages;
    /**
     * The message built from the input text or a location, waiting to be sent. It is cleared only
     * after a successful send, so the dialog's retry can post it again.
     */
    private ChatMessage pendingMessage;
    private RecyclerDecorations chatAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the polling subscription for the unread count. It is kept separately so onResume and
     * detach can stop it without touching other subscriptions.
     */
    private Disposable sendRequest;
    /**
     * Holds the message polling subscription. It is disposed before each send and each restart so
     * that two polls never run at once.
     */
    private Disposable stateRequest;
    /**
     * Non-null only while a one-shot delayed refresh is pending. cancelDelayedRefresh nulls it
     * together with hideRunnable.
     */
    private Handler handler;
    private Runnable hideRunnable;
    /**
     * Set by onContentReady and cleared by the first non-empty showMessages, so the initial
     * positioning happens exactly once per content load.
     */
    private boolean scrollToBottom;
    /**
     * Prevents more than one one-shot layout listener from being attached to the messages list at
     * the same time.
     */
    private boolean layoutListenerAttached;
    private boolean decorationAdded;
    /**
     * Kept in a field so that onDetachedFromWindow removes the same instance that
     * onAttachedToWindow registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener sheetLayoutListener = this::updateSheetState;
    private Order createdOrder;
    private OrdersHistoryItem historyItem;
    private WorkMode workMode;
    /**
     * Set when the user jumps to new messages with the button. While true, scroll events stop
     * recomputing the button. It resets on attach and on detach.
     */
    private boolean userScrolling = false;
    private ChatListener listener;

    /**
     * Compared with previousSheetState on each layout pass, so the sheet listener fires only when
     * the state actually changes.
     */
    private SheetState currentSheetState;

    enum SheetState { STATE_OPENED, STATE_CLOSED }

    private SheetState previousSheetState;

    /**
     * Assigned in setupSheetListener during initViews. updateSheetState calls it without a null
     * check.
     */
    private SheetStateListener sheetStateListener;

    /**
     * Both constructors inflate the layout and wire every view through initViews, so the view is
     * complete as soon as construction finishes.
     */
    public ChatView(Context context) {
        super(context);
        initViews();
    }

    public ChatView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initViews();
    }

    /**
     * Runs on every global layout pass while attached. The listener is notified only while the
     * view is VISIBLE, but previousSheetState is updated in every case, so a change that happens
     * while hidden is never reported later.
     */
    private void updateSheetState() {
        currentSheetState = screenHeight - getHeight() > minSheetHeight ? SheetState.STATE_OPENED : SheetState.STATE_CLOSED;

        if (previousSheetState != currentSheetState && displayState == Displayable.DisplayState.VISIBLE) {
            sheetStateListener.onSheetStateChanged(currentSheetState);
        }

        previousSheetState = currentSheetState;
    }

    /**
     * Without a listener nothing happens, not even the analytics event. With one, the host is
     * asked to open the chat's map screen.
     */
    private void onLocationClick(View v) {
        if (listener != null) {
            listener.onSourceSelected(MapScreenType.CHAT);
            sendCoordinatesEvent();
        }
    }

    private void onSendClick(View v) {
        if (pendingMessage != null) {
            sendPendingMessage();
        }
    }

    private void showUnreadCount(int unreadCount) {
        messagesButton.setVisibility(View.VISIBLE);
        messagesCount.setText(String.valueOf(unreadCount));
    }

    /**
     * Cancels any pending delayed refresh first, so the host is not asked to refresh a second time
     * a second later.
     */
    private void onTopBarClick(View v) {
        if (listener != null) {
            cancelDelayedRefresh();
            listener.onRefreshNeeded();
        }
    }

    private void onDelayedRefresh() {
        if (listener != null) {
            listener.onRefreshNeeded();
        }
    }

    /**
     * Fills the input only while the chat has no messages. pos indexes standardMessages in the
     * same order the answers adapter received. Setting the text fires the text watcher, which
     * builds pendingMessage while the view is VISIBLE.
     */
    private void onStandardAnswerClick(int pos) {
        List<ChatMessage> messages = chatAdapter.getMessages(true);
        if (messages == null || messages.isEmpty()) {
            messageInput.setText(standardMessages.get(pos));
        }
    }

    /**
     * When the sheet opens, the quick answers are hidden and the list jumps to the end if its last
     * item is the adapter's last message. When it closes, the answers reappear only for an empty
     * chat.
     */
    private void handleSheetState(SheetState state) {
        List<ChatMessage> messages = chatAdapter.getMessages(true);

        if (state == SheetState.STATE_OPENED) {
            answersRecycler.setAlpha(0.0f);

            if (messages != null && !messages.isEmpty() && isLastMessageUnread(false)) {
                scrollToPosition(messages.size() - 1);
            }
        } else if (state == SheetState.STATE_CLOSED && (messages == null || messages.isEmpty())) {
            answersRecycler.setAlpha(1.0f);
        }
    }

    /**
     * Only acts in STATE mode with messages present. It jumps to the end, hides the counter and
     * sets userScrolling so scroll callbacks do not immediately show the button again.
     */
    private void onMessagesButtonClick(View view) {
        if (workMode == WorkMode.STATE) {
            List<ChatMessage> messages = chatAdapter.getMessages(true);
            if (messages != null && !messages.isEmpty()) {
                scrollToPosition(messages.size() - 1);
                userScrolling = true;
                messagesButton.setVisibility(View.GONE);
                messagesCount.setText(null);
            }
        }
    }

    /**
     * Declared with throws Exception to fit the Rx Consumer signature. In STATE mode it re-enables
     * autoScroll before display, and the listener is told after the adapter is updated.
     */
    private void onHistoryLoaded(List<ChatMessage> messages) throws Exception {
        if (workMode == WorkMode.STATE) {
            autoScroll = true;
        }

        showMessages(messages);

        if (listener != null) {
            listener.onMessagesUpdated();
        }
    }

    /**
     * Shows the connectivity dialog, reports the error and restores the send button through
     * onLoadFailed, then restarts polling without the spinner. pendingMessage is kept so the
     * dialog can retry it.
     */
    private void onSendFailed(Throwable error) throws Exception {
        showAddressesCheckDialog();
        onLoadFailed(error);
        loadMessages(false);
    }

    /**
     * Marks the chat as opened only when the newest id from the server equals the last seen id.
     * For example, with 57 seen, 57 gives true and 58 gives false.
     */
    private void onUnreadMessageLoaded(OrderManager manager, Long lastMessageId) throws Exception {
        manager.setChatOpened(lastMessageId == lastSeenMessageId);
    }

    /**
     * Receives each emission of the unread-count poll and applies the same comparison as
     * onUnreadMessageLoaded.
     */
    private void onSendRequestLoaded(OrderManager manager, Long lastMessageId) throws Exception {
        manager.setChatOpened(lastMessageId == lastSeenMessageId);
    }

    private void onMessagesRefreshed(List<ChatMessage> chatMessages) throws Exception {
        autoScroll = true;
        showMessages(chatMessages);
    }

    /**
     * Used only when the crew has no inline photo. It fetches the photo and renders it with
     * setDriverImage; errors are reported and leave the top bar unchanged.
     */
    private void loadDriverImage() {
        Disposable disposable = AppConfig.getInstance().loadDriverPhoto(crewInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setDriverImage, ErrorReporter.getInstance()::report);

        disposables.add(disposable);
    }

    /**
     * A single load, not a poll, used in HISTORY mode and for paging. It does nothing without an
     * order and shows the spinner until the result or error arrives.
     */
    private void loadOrderHistory() {
        if (hasOrder()) {
            loadingBar.setVisibility(VISIBLE);
            Disposable disposable = OrderManager.getInstance().loadChatMessages(getIdForRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHistoryLoaded, this::onLoadFailed);

            disposables.add(disposable);
        }
    }

    /**
     * Used as the firstLoad flag, so the spinner appears only when a live chat has nothing on
     * screen yet.
     */
    private boolean isEmptyStateChat() {
        List<ChatMessage> messages = chatAdapter.getMessages(true);
        return workMode == WorkMode.STATE && (messages == null || messages.isEmpty());
    }

    /**
     * Moves the read id forward only. For example, with 10 read, reading 12 stores 12, and reading
     * 11 afterwards is ignored. While a send is in flight (autoScroll false) the matching id is
     * found but not stored.
     */
    private void markMessageRead(long messageId) {
        List<ChatMessage> messages = chatAdapter.getMessages(true);
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getId() == messageId && message.getId() > lastReadMessageId) {
                    if (autoScroll) {
                        lastReadMessageId = message.getId();
                        OrderManager.getInstance().setOrderSeq(lastReadMessageId);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Moves the seen id to the adapter's newest message, stores it in OrderManager and clears the
     * opened flag. Nothing changes when the newest id is not above the current one.
     */
    private void markLastMessageSeen() {
        List<ChatMessage> messages = chatAdapter.getMessages(true);
        if (messages != null && !messages.isEmpty()) {
            ChatMessage lastMessage = chatAdapter.getLastMessage();
            if (lastMessage != null && lastMessage.getId() > lastSeenMessageId) {
                lastSeenMessageId = lastMessage.getId();
                OrderManager.getInstance().setOrderSeq(lastMessage.getId());
                OrderManager.getInstance().setChatOpened(false);
            }
        }
    }

    /**
     * Every loaded list passes through here. STATE replaces the content with a full refresh and
     * attaches a one-shot layout listener that marks the last message as seen. HISTORY merges item
     * by item. An empty list shows the empty state, and the quick answers appear only if the sheet
     * was closed.
     */
    private void showMessages(List<ChatMessage> chatMessages) {
        loadingBar.setVisibility(GONE);

        if (chatMessages != null && !chatMessages.isEmpty()) {

            if (workMode == WorkMode.HISTORY) {
                mergeMessages(chatMessages);
            } else {
                chatAdapter.addMessages(chatMessages);
                chatAdapter.notifyDataSetChanged();

                setupLayoutListener();
            }

            hideEmptyState();
            messagesRecycler.setVisibility(VISIBLE);
            answersRecycler.setAlpha(0.0f);

            // The first positioning after onContentReady. STATE goes to the index of
            // lastReadMessageId, or 0 if that id is absent. HISTORY goes to the last index of the
            // incoming list, not of the adapter's list.
            if (scrollToBottom) {
                scrollToBottom = false;
                if (workMode == WorkMode.STATE) {
                    layoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);
                } else {
                    layoutManager.scrollToPositionWithOffset(chatMessages.size() - 1, 0);
                }
            }

            updateMessagesButton();
        } else {
            showEmptyState();

            if (previousSheetState == SheetState.STATE_CLOSED) {
                answersRecycler.setAlpha(1.0f);
            }
        }
    }

    /**
     * Also reached from onSendFailed. In STATE mode it puts the send button back from its progress
     * state, so a failed load never leaves sending disabled.
     */
    private void onLoadFailed(Throwable error) {
        ErrorReporter.getInstance().report(error);
        loadingBar.setVisibility(GONE);

        if (workMode == WorkMode.STATE) {
            sendButton.setEnabled(true);
            sendProgress.setAlpha(0.0f);
            sendButton.setAlpha(1.0f);
        }
    }

    /**
     * The success flag is not read. appendPendingMessage must run before pendingMessage is
     * cleared, because it reads the field. setText(null) fires the text watcher, which disables
     * the button while VISIBLE, and the setEnabled(true) on the next line overrides that.
     */
    private void onMessageSent(boolean success) {
        appendPendingMessage();

        loadMessages(isEmptyStateChat());

        messageInput.setText(null);
        sendButton.setEnabled(true);

        pendingMessage = null;

        sendProgress.setAlpha(0.0f);
        sendButton.setAlpha(1.0f);

        List<ChatMessage> messages = chatAdapter.getMessages(true);
        // isLastMessageUnread(true) checks the item before the one just appended, and the list
        // follows to the end only when that item was the adapter's last message.
        if (messages != null && !messages.isEmpty() && isLastMessageUnread(true)) {
            scrollToPosition(messages.size() - 1);
        }

        // Clears the chat listener that onContentReady registered with OrderManager.
        OrderManager.getInstance().setChatListener(null);
    }

    private void sendCoordinatesEvent() {
        Analytics.getInstance().logEvent("on_chat_coord", new Bundle());
    }

    private void observeLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(sheetLayoutListener);
    }

    private void scrollToPosition(int position) {
        messagesRecycler.scrollToPosition(position);
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onLocationClick);
    }

    /**
     * The UI switches to the progress state and the message poll is stopped before the
     * connectivity check. Offline, the button stays disabled until a dialog choice restores or
     * retries it. Online, posting starts after a 500 ms timer, and autoScroll stays false until
     * the next refresh.
     */
    private void sendPendingMessage() {
        if (pendingMessage != null) {
            autoScroll = false;
            sendButton.setAlpha(0.0f);
            sendButton.setEnabled(false);
            sendProgress.setAlpha(1.0f);

            cancelLoadRequest();

            if (!internetAvailable) {
                showAddressesCheckDialog();
                return;
            }

            Disposable disposable = Completable.timer(500, TimeUnit.MILLISECONDS)
                    .andThen(OrderManager.getInstance().postChatMessage(pendingMessage))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMessageSent, this::onSendFailed);

            disposables.add(disposable);
        }
    }

    /**
     * Scroll events are ignored while the list is hidden, which it is until the first messages
     * arrive. Scrolling toward older messages (dy < 0) checks whether another history page is
     * needed.
     */
    private void setupMessagesScroll() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.getVisibility() == VISIBLE) {
                    if (!userScrolling) {
                        updateMessagesButton();
                    }

                    if (dy < 0) {
                        checkHistoryPaging(chatAdapter.getOldestMessage());
                    }
                }
            }
        });
    }

    /**
     * Called on detach, only in STATE mode and only once a seen id exists. Because the
     * subscription is kept in disposables, the check can finish after the view leaves the window.
     */
    private void loadUnreadMessage() {
        if (lastSeenMessageId > 0 && workMode == WorkMode.STATE) {
            OrderManager manager = OrderManager.getInstance();
            Disposable disposable = manager.getUnreadCount(lastSeenMessageId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(lastMessageId -> onUnreadMessageLoaded(manager, lastMessageId),
                            ErrorReporter.getInstance()::report);

            disposables.add(disposable);
        }
    }

    /**
     * The listener stays attached across layout passes until the adapter has a last message. It
     * then removes itself and clears the flag, so a later showMessages can attach a new one.
     * initViews installs the first one, which waits for the first data.
     */
    private void setupLayoutListener() {
        if (!layoutListenerAttached) {
            layoutListenerAttached = true;
            messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ChatMessage lastMessage = chatAdapter.getLastMessage();
                    if (lastMessage != null) {
                        messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        layoutListenerAttached = false;

                        if (lastSeenMessageId < lastMessage.getId()) {
                            lastSeenMessageId = lastMessage.getId();
                            OrderManager.getInstance().setOrderSeq(lastMessage.getId());
                            OrderManager.getInstance().setChatOpened(false);
                        }
                    }
                }
            });
        }
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(this::onSendClick);
    }

    /**
     * Restores the unsent draft into the input when content loads. With no draft, the field is
     * cleared.
     */
    private void showMessageText() {
        if (pendingMessage != null) {
            messageInput.setText(pendingMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    /**
     * Used as the retry predicate. The stream resubscribes only when the listener exists and
     * returns true; otherwise the error reaches the subscriber's error handler.
     */
    private boolean handleError(Throwable error) {
        return listener != null && listener.onErrorHandled(error);
    }

    private void setupIcons() {
        locationButton.setImageDrawable(BitmapUtils.createIcon(R.drawable.ic_get_current_location,
                R.color.no_msg_text_color, R.color.attrs_divider_color));
        sendButton.setImageDrawable(BitmapUtils.createIcon(R.drawable.ic_send_message,
                R.color.accent, R.color.accent_darken));
    }

    private boolean hasOrder() {
        return createdOrder != null || historyItem != null;
    }

    /**
     * An inline photo is rendered directly, and otherwise it is fetched. With no crew, a tinted
     * placeholder is shown when photos are enabled, or no photo at all.
     */
    private void updateDriverInfo() {
        if (crewInfo != null) {
            String photo = crewInfo.getPhoto();
            if (photo != null && !photo.isEmpty()) {
                setDriverImage(crewInfo);
            } else {
                loadDriverImage();
            }
        } else {
            Drawable placeholder = AppConfig.getInstance().isPhotoEnabled() ?
                    BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color) : null;
            topBar.setDriverPhoto(placeholder);
            topBar.refreshLayout();
        }
    }

    /**
     * Removes the pending runnable and drops both references, so a later scheduleRefresh starts
     * clean.
     */
    private void cancelDelayedRefresh() {
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            handler = null;
            hideRunnable = null;
        }
    }

    private void updateTopBarTitle() {
        if (crewInfo != null) {
            topBar.setTitleAndSubtitle(crewInfo.getName(), crewInfo.getCarDescription());
        } else {
            topBar.setTitle(null);
        }

        topBar.refreshLayout();
    }

    /**
     * Returns the index of lastReadMessageId, or 0 when it is absent. For example, ids [5, 7, 9]
     * with 7 read give 1.
     */
    private int getFirstUnreadMessagePos() {
        int pos = 0;
        List<ChatMessage> messages = chatAdapter.getMessages(true);
        if (messages != null && !messages.isEmpty()) {
            for (int i = 0, size = messages.size(); i < size; i++) {
                ChatMessage message = messages.get(i);
                if (message != null && message.getId() == lastReadMessageId) {
                    pos = i;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * The live order takes priority over the history item. Returns -1 when neither is set.
     */
    private long getIdForRequest() {
        if (createdOrder != null) {
            return createdOrder.getOrderId();
        } else if (historyItem != null) {
            return historyItem.getOrderId();
        }

        return -1;
    }

    /**
     * The double-brace list is an anonymous ArrayList subclass created inside this instance. Its
     * order defines the positions that onStandardAnswerClick receives.
     */
    private List<String> getStandardMessagesList() {
        List<String> list = new ArrayList<String>() {{
            add(getResources().getString(R.string.chat_answer_hello));
            add(getResources().getString(R.string.chat_answer_where_you));
            add(getResources().getString(R.string.chat_answer_go));
        }};

        return Collections.unmodifiableList(list);
    }

    /**
     * In STATE mode, with unread messages and content longer than the view, the counter is shown
     * after 100 ms. In every other case it is hidden at once.
     */
    private void updateMessagesButton() {
        if (workMode == WorkMode.STATE) {
            final int unreadCount = getUnreadCount();

            if (unreadCount > 0 && canScroll()) {
                messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
                return;
            }
        }

        messagesButton.setVisibility(View.GONE);
        messagesCount.setText(null);
    }

    private void showEmptyState() {
        emptyText.setText(R.string.chat_no_msg);
        emptyText.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the top bar's second button, keeps it from closing on touch and routes taps to a
     * refresh. prepareLayout runs before refreshLayout.
     */
    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(ButtonBackgroundType.WHITE);
        topBar.setBackBackgroundType(ButtonBackgroundType.WHITE);
        topBar.setCloseByTouching(false);
        topBar.setClickListener(this::onTopBarClick);

        topBar.prepareLayout();
        topBar.refreshLayout();
    }

    /**
     * Not cancelable, so the user must choose retry or cancel, which arrive as onRepeatConfirmed
     * or onCancelConfirmed. It is only shown when the context is an AppCompatActivity.
     */
    private void showAddressesCheckDialog() {
        CancelOrderErrorDialog dialog = new CancelOrderErrorDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);

        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        }
    }

    /**
     * Wraps the coordinates in a ###-delimited JSON payload. For example, "55.751244, 37.618423"
     * splits on the comma into two parts and becomes ###{"coords":[55.751244, 37.618423]}###,
     * where the space stays with the second part. The id is -1, and the date is set only when a
     * price zone is known.
     */
    @Nullable
    private ChatMessage createLocationMessage(Location location) {
        ChatMessage message = null;

        if (location != null) {
            String latitudeLongitude = formatCoordinates(location);
            if (latitudeLongitude != null) {
                String text = latitudeLongitude;
                String[] parts = latitudeLongitude.split(",");
                if (parts.length == 2) {
                    text = String.format("###{\"coords\":[%1$s,%2$s]}###", parts[0], parts[1]);
                }

                message = new ChatMessage(text);
                message.setStatus(ChatMessage.Status.SENDING);
                message.setId(-1L);
                message.setSenderType(ChatMessage.SenderType.CLIENT);
                message.setRecipientType(ChatMessage.SenderType.DRIVER);

                PriceInfo priceInfo = OrderManager.getInstance().getZone();
                if (priceInfo != null) {
                    message.setDate(DateParser.formatDate(new Date(), priceInfo));
                }
            }
        }

        return message;
    }

    /**
     * Polls the unread count for the current order, retrying as handleError decides. The
     * subscription is stored in sendRequest so onResume and detach can stop it.
     */
    private void sendUnreadRequest() {
        OrderManager manager = OrderManager.getInstance();
        sendRequest = manager.pollUnreadCount(getIdForRequest()).toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::handleError)
                .subscribe(lastMessageId -> onSendRequestLoaded(manager, lastMessageId),
                        ErrorReporter.getInstance()::report);

        disposables.add(sendRequest);
    }

    /**
     * Returns null for blank input, which keeps the send button disabled. The text is trimmed, the
     * message gets a locally generated id, and the date is set only when a price zone is known.
     */
    @Nullable
    private ChatMessage createTextMessage() {
        ChatMessage message = null;

        if (messageInput.getText() != null && !messageInput.getText().toString().trim().isEmpty()) {
            message = new ChatMessage(messageInput.getText().toString().trim());
            message.setStatus(ChatMessage.Status.SENDING);
            message.setId(NumberUtils.generateId(0, Integer.MAX_VALUE - 1));
            message.setSenderType(ChatMessage.SenderType.CLIENT);
            message.setRecipientType(ChatMessage.SenderType.DRIVER);

            PriceInfo info = OrderManager.getInstance().getZone();
            if (info != null) {
                message.setDate(DateParser.formatDate(new Date(), info));
            }
        }

        return message;
    }

    /**
     * Starts the message poll. Each emission is passed to onMessagesRefreshed, and errors go to
     * onLoadFailed unless handleError asks for a retry. The spinner appears only on a first load.
     */
    private void loadMessages(boolean firstLoad) {
        if (hasOrder()) {
            if (firstLoad) {
                loadingBar.setVisibility(VISIBLE);
            }

            stateRequest = OrderManager.getInstance().pollChatMessages(getIdForRequest()).toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(this::handleError)
                    .subscribe(this::onMessagesRefreshed, this::onLoadFailed);

            disposables.add(stateRequest);
        }
    }

    /**
     * Returns the first message with a matching id, or null for a null or empty list.
     */
    @Nullable
    private ChatMessage findMessageById(List<ChatMessage> messages, long messageId) {
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getId() == messageId) {
                    return message;
                }
            }
        }

        return null;
    }

    private void cancelSendRequest() {
        if (sendRequest != null && !sendRequest.isDisposed()) {
            sendRequest.dispose();
        }
    }

    /**
     * Rounds to 6 places, then pads the fraction to 6 digits. For example, 55.75 becomes
     * "55.750000" and -33.5 becomes "-33.500000". The two values are joined with ", ", which is
     * the separator createLocationMessage and onMessageLocation split on.
     */
    @Nullable
    private String formatCoordinates(Location location) {
        String formatted = null;

        if (location != null) {
            String latitude = String.valueOf(NumberUtils.round(location.getLatitude(), 6));
            String longitude = String.valueOf(NumberUtils.round(location.getLongitude(), 6));

            if (latitude.contains(".")) {
                String whole = latitude.substring(0, latitude.indexOf("."));
                String fraction = latitude.substring(latitude.indexOf(".") + 1);

                int zerosCount = 6;
                if (fraction.length() < zerosCount) {
                    fraction += HtmlUtils.repeat("0", zerosCount - fraction.length());
                }

                latitude = whole + "." + fraction;
            }

            if (longitude.contains(".")) {
                String whole = longitude.substring(0, longitude.indexOf("."));
                String fraction = longitude.substring(longitude.indexOf(".") + 1);

                int zerosCount = 6;
                if (fraction.length() < zerosCount) {
                    fraction += HtmlUtils.repeat("0", zerosCount - fraction.length());
                }

                longitude = whole + "." + fraction;
            }

            formatted = latitude + ", " + longitude;
        }

        return formatted;
    }

    private void cancelLoadRequest() {
        if (stateRequest != null && !stateRequest.isDisposed()) {
            stateRequest.dispose();
        }
    }

    /**
     * A one-shot refresh after 1 second, posted on the looper of the calling thread. Calling
     * cancelDelayedRefresh removes it.
     */
    private void scheduleRefresh() {
        handler = new Handler();
        hideRunnable = this::onDelayedRefresh;

        handler.postDelayed(hideRunnable, 1000);
    }

    /**
     * When the adapter already had items, the list taken before adding is compared with the list
     * after adding, and one insert or change notification is sent per position. A change is
     * detected when the version numbers differ. An empty adapter gets a full refresh instead.
     */
    private void mergeMessages(List<ChatMessage> chatMessages) {
        List<ChatMessage> oldMessages = chatAdapter.getMessages(true);
        if (oldMessages != null && !oldMessages.isEmpty()) {
            chatAdapter.addMessages(chatMessages);

            List<ChatMessage> newMessages = chatAdapter.getMessages(true);
            if (newMessages != null && !newMessages.isEmpty()) {
                for (int i = 0, size = newMessages.size(); i < size; i++) {
                    ChatMessage newMessage = newMessages.get(i);
                    if (newMessage != null) {
                        // ChatMessage has no equals: the snapshot's entry is the same object, or
                        // the one with the same id (an id of 0 matches none).
                        ChatMessage oldMessage = oldMessages.contains(newMessage) ? newMessage
                                : newMessage.getId() != 0 ? findMessageById(oldMessages, newMessage.getId()) : null;
                        if (oldMessage == null) {
                            // new message found
                            chatAdapter.notifyItemInserted(i);
                        } else {
                            if (oldMessage.getVersion() != newMessage.getVersion()) {
                                // old message changed
                                chatAdapter.notifyItemChanged(i);
                            }
                        }

                    }
                }
            }
        } else {
            chatAdapter.addMessages(chatMessages);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void hideEmptyState() {
        emptyText.setText(null);
        emptyText.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
    }

    /**
     * Compares the id of the last element, or of the one before it when shiftPosition is set, with
     * the adapter's last message. For example, with ids [3, 4, 5] and last message 5, false gives
     * true and true gives false.
     */
    private boolean isLastMessageUnread(boolean shiftPosition) {
        List<ChatMessage> messages = chatAdapter.getMessages(true);

        if (messages != null && !messages.isEmpty()) {
            ChatMessage explored = messages.get(shiftPosition ? messages.size() - 2 : messages.size() - 1);
            ChatMessage last = chatAdapter.getLastMessage();

            return explored != null && last != null && explored.getId() == last.getId();
        }

        return false;
    }

    /**
     * Only in HISTORY mode and only for positive ids. The first call records the baseline and sets
     * the count to 1, and each newer, smaller oldest id adds one. For example, with an interval of
     * 3 the load fires on the second decrease; the count then resets to 0, so the next load needs
     * three more.
     */
    private void checkHistoryPaging(ChatMessage oldestMessage) {
        if (oldestMessage != null && oldestMessage.getId() > 0 && workMode == WorkMode.HISTORY) {
            if (oldestLoadedId == 0) {
                loadedPages = 1;
                oldestLoadedId = oldestMessage.getId();
            } else {
                if (oldestMessage.getId() < oldestLoadedId) {
                    oldestLoadedId = oldestMessage.getId();

                    int pollInterval = OrderManager.getInstance().getOrderPollInterval();
                    loadedPages++;

                    if (loadedPages == pollInterval) {
                        loadedPages = 0;

                        if (listener != null) {
                            listener.onHistoryPageNeeded();
                        }

                        loadOrderHistory();
                    }
                }
            }
        }
    }

    /**
     * bindViews must run first because every later step uses the views. setupMessagesList creates
     * chatAdapter before the scroll and layout listeners that read it are installed. workMode is
     * still null here, so mode-dependent views wait for setWorkMode.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);

        bindViews();
        setupInputFilters();
        setupIcons();
        setupTopBar();
        setupSheetListener();
        setupTextWatcher();
        setupMessagesList();
        setupAdapter();
        setupMessagesScroll();
        setupLayoutListener();
        setupSendButton();
        setupLocationButton();
        initState();
        setupMessagesButton();
    }

    /**
     * The input group and top bar are visible only in STATE mode. The adapter receives the mode as
     * well.
     */
    private void updateWorkModeViews() {
        findViewById(R.id.new_msg_group).setVisibility(workMode == WorkMode.STATE ? View.VISIBLE : View.GONE);
        topBar.setVisibility(workMode == WorkMode.STATE ? View.VISIBLE : View.GONE);

        if (chatAdapter != null) {
            chatAdapter.setMode(workMode);
        }
    }

    /**
     * Sets up the horizontal row of quick answers, hidden by alpha until the sheet or empty state
     * shows it. The spacing decoration is added only once.
     */
    private void setupAdapter() {
        final ChatAnswerAdapter adapter = new ChatAnswerAdapter();
        adapter.setAnswers(standardMessages);
        adapter.setOnItemClickListener(this::onStandardAnswerClick);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        if (!decorationAdded) {
            decorationAdded = true;
            final SpaceItemDecoration decoration = new SpaceItemDecoration(getContext(), R.dimen.normal_margin);
            answersRecycler.addItemDecoration(decoration);
        }

        answersRecycler.setAlpha(0.0f);
        answersRecycler.setLayoutManager(layoutManager);
        answersRecycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The view starts HIDDEN with the sheet closed. The two ids come from OrderManager so unread
     * tracking continues across instances.
     */
    private void initState() {
        displayState = Displayable.DisplayState.HIDDEN;
        previousSheetState = currentSheetState = SheetState.STATE_CLOSED;

        lastSeenMessageId = OrderManager.getInstance().getLastReadSeq();
        lastReadMessageId = OrderManager.getInstance().getLastReceivedSeq();
    }

    private void setupSheetListener() {
        sheetStateListener = this::handleSheetState;
    }

    /**
     * The photo is Base64 image data, and "No photo" or null gives a tinted placeholder. If
     * decoding yields no bitmap, the current photo is kept. With photos disabled, the photo is
     * removed.
     */
    private void setDriverImage(Crew crewInfo) {
        if (AppConfig.getInstance().isPhotoEnabled()) {
            if (crewInfo.getPhoto() == null || crewInfo.getPhoto().equals("No photo")) {
                topBar.setDriverPhoto(BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color));
            } else {
                byte[] array = Base64.decode(crewInfo.getPhoto(), Base64.DEFAULT);
                Bitmap crewPhoto = BitmapFactory.decodeByteArray(array, 0, array.length);

                if (crewPhoto != null) {
                    crewPhoto = BitmapUtils.makeRounded(crewPhoto);
                    topBar.setDriverPhoto(new BitmapDrawable(getResources(), crewPhoto));
                }
            }
        } else {
            topBar.setDriverPhoto(null);
        }

        topBar.refreshLayout();
    }

    /**
     * Only reacts while VISIBLE, so edits made while hidden leave pendingMessage unchanged. The
     * send button ends up enabled exactly when a non-blank message could be built.
     */
    private void setupTextWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (displayState == Displayable.DisplayState.VISIBLE) {
                    sendButton.setEnabled(!s.toString().isEmpty());
                    pendingMessage = createTextMessage();
                    sendButton.setEnabled(pendingMessage != null);
                }
            }
        });
    }

    /**
     * Keeps the filters already set on the field and appends TextInputFilter after them.
     */
    private void setupInputFilters() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filters.add(new TextInputFilter());

        InputFilter[] arr = new InputFilter[filters.size()];
        filters.toArray(arr);
        messageInput.setFilters(arr);
    }

    /**
     * Sets up a vertical list with sticky headers taken from the adapter and an item offset of
     * small_margin.
     */
    private void setupMessagesList() {
        chatAdapter = new RecyclerDecorations();
        chatAdapter.setMessageListener(this);

        layoutManager = new LinearLayoutManager(getContext());

        messagesRecycler.setLayoutManager(layoutManager);
        messagesRecycler.addItemDecoration(new StickyHeaderDecoration(chatAdapter));
        messagesRecycler.setAdapter(chatAdapter);

        final int margin = (int) getResources().getDimension(R.dimen.small_margin);
        final RecyclerDecorations.OffsetDecoration decoration = new RecyclerDecorations.OffsetDecoration(margin, 0);
        messagesRecycler.addItemDecoration(decoration);
    }

    /**
     * The counter starts hidden, and the whole clickable area, not only the icon, triggers the
     * jump.
     */
    private void setupMessagesButton() {
        messagesButton.setVisibility(View.GONE);
        messagesCount.setText(null);

        ImageView messagesImage = findViewById(R.id.messages_img);
        messagesImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_chat_bottom,
                R.color.white));

        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    /**
     * Sets the initial states: sending is disabled, the message list is INVISIBLE until the first
     * non-empty load, and both progress indicators are hidden.
     */
    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        emptyText = findViewById(R.id.no_msg_text);
        backgroundImage = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        answersRecycler = findViewById(R.id.answers_templates_recycler);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);
        loadingBar = findViewById(R.id.progress);
        loadingBar.setVisibility(GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0.0f);
    }

    /**
     * Adds the just-sent message locally so it appears before the next poll. When the adapter has
     * no list yet, the message is added at position 0 and shown through showMessages. Otherwise it
     * goes to the end.
     */
    private void appendPendingMessage() {
        List<ChatMessage> messages = chatAdapter.getMessages(false);
        if (messages == null) {
            messages = new ArrayList<>();
            messages.add(pendingMessage);
            chatAdapter.addMessages(messages);
            chatAdapter.notifyItemInserted(0);

            if (!messages.isEmpty()) {
                showMessages(messages);
            }
        } else {
            messages.add(pendingMessage);
            chatAdapter.addMessages(messages);
            chatAdapter.notifyItemInserted(chatAdapter.getItemCount() - 1);
        }
    }

    // Public section

    public boolean canScroll() {
        return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth() ||
                messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    /**
     * The dialog's cancel choice restarts polling and restores the send button. pendingMessage is
     * kept, so another tap sends it again.
     */
    @Override
    public void onCancelConfirmed() {
        cancelLoadRequest();
        loadMessages(false);
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0.0f);
        sendButton.setAlpha(1.0f);
    }

    /**
     * Only in STATE mode. Each poll is disposed before it is restarted, so resuming never runs two
     * copies of the same poll.
     */
    public void onResume() {
        if (workMode == WorkMode.STATE) {
            cancelSendRequest();
            sendUnreadRequest();
            cancelLoadRequest();
            loadMessages(false);
        }
    }

    @Override
    public void onSheetStateIndex(int state) {
        // Ignored
    }

    /**
     * Read tracking runs before seen tracking, and both may update OrderManager's sequence.
     */
    @Override
    public void onMessageRead(long id) {
        markMessageRead(id);
        markLastMessageSeen();
    }

    /**
     * A zero latitude or longitude is treated as no fix and ignored. A valid location replaces any
     * typed draft in pendingMessage and is sent at once.
     */
    public void onLocationReceived(Location location) {
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            pendingMessage = createLocationMessage(location);
            if (pendingMessage != null) {
                sendPendingMessage();
            }
        }
    }

    /**
     * This is permanent, because the shared CompositeDisposable cannot be reused; later
     * subscriptions are disposed as soon as they are added.
     */
    public void cancelAllRequests() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public Displayable.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Counts messages not sent by the client that come after the last seen one. For example, ids
     * [1 C, 2 D, 3 C, 4 D, 5 D] with 2 seen give 2, from messages 4 and 5. The count is 0 when no
     * seen id exists.
     */
    public int getUnreadCount() {
        int count = 0;

        List<ChatMessage> messages = chatAdapter.getMessages(false);
        if (lastSeenMessageId > 0 && messages != null) {
            // stays past the end when the last seen message is not in the list
            int firstUnreadPos = messages.size();
            for (int i = 0, size = messages.size(); i < size; i++) {
                ChatMessage message = messages.get(i);
                if (message != null && message.getId() == lastSeenMessageId) {
                    firstUnreadPos = i;
                    break;
                }
            }

            if (firstUnreadPos + 1 < messages.size()) {
                int startPosition = firstUnreadPos + 1;
                List<ChatMessage> filtered = messages.subList(startPosition, messages.size());
                List<ChatMessage> unread = new ArrayList<>();
                if (!filtered.isEmpty()) {
                    for (ChatMessage message : filtered) {
                        if (message != null && message.getSenderType() != ChatMessage.SenderType.CLIENT) {
                            unread.add(message);
                        }
                    }
                }

                count = unread.size();
            }
        }

        return count;
    }

    /**
     * Parses the message text as "lat, lon", with an optional space after the comma. If either
     * value is zero the tap is ignored. Otherwise OrderManager and the session get the location
     * before the host opens the driver-location map.
     */
    @Override
    public void onMessageLocation(long messageId) {
        List<ChatMessage> messages = chatAdapter.getMessages(false);
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getId() == messageId) {
                    if (listener != null) {
                        String location = chatAdapter.getMessageText(message);
                        if (location != null && !location.isEmpty()) {
                            String[] parts = location.split(",\\s?");
                            if (parts.length == 2) {
                                double latitude = NumberUtils.parseDouble(parts[0]);
                                double longitude = NumberUtils.parseDouble(parts[1]);

                                if (latitude != 0 && longitude != 0) {
                                    Location newLocation = new Location("");
                                    newLocation.setLatitude(latitude);
                                    newLocation.setLongitude(longitude);
                                    OrderManager.getInstance().setCurrentLocation(newLocation);
                                    AppSession.getInstance().updateLocation(newLocation);

                                    listener.onSourceSelected(MapScreenType.DRIVER_LOCATION);
                                }
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Registers sheet detection for as long as the view is in the window, then resets the
     * jump-button suppression.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        observeLayout();

        if (listener != null) {
            listener.onAttached();
        }

        userScrolling = false;
    }

    /**
     * Stops both polls, hides the keyboard and fires a one-shot unread check, which can finish
     * after detach. The listener is told before the superclass detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(sheetLayoutListener);
        cancelSendRequest();
        loadUnreadMessage();
        hideSoftKeyboard(messageInput);
        cancelLoadRequest();

        userScrolling = false;

        if (listener != null) {
            listener.onDetached();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Content loads only when cashless is enabled or the mode is HISTORY, and an order is set.
     * Otherwise the empty state is shown and the host is asked to refresh after a second. STATE
     * starts both polls, and HISTORY loads once.
     */
    @Override
    public void onContentReady() {
        final OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isCashlessEnabled() || workMode == WorkMode.HISTORY) {
            if (hasOrder()) {
                scrollToBottom = true;

                orderManager.setChatListener(workMode);
                if (workMode == WorkMode.STATE) {
                    loadMessages(isEmptyStateChat());
                    sendUnreadRequest();
                } else {
                    loadOrderHistory();
                }

                updateTopBarTitle();
                updateDriverInfo();
                showMessageText();

                return;
            }
        }

        showEmptyState();
        scheduleRefresh();
    }

    /**
     * Clears the history item, so getIdForRequest always uses whichever of the two was set last.
     */
    public void setCreatedOrder(Order createdOrder) {
        this.createdOrder = createdOrder;
        this.historyItem = null;
    }

    public void setCrewInfo(Crew crewInfo) {
        this.crewInfo = crewInfo;
    }

    /**
     * VISIBLE enables the text watcher and sheet notifications.
     */
    public void setDisplayState(Displayable.DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Clears the live order for the same reason setCreatedOrder clears the history item.
     */
    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        this.createdOrder = null;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the mode to the views and the adapter at once. Content loading reads it later in
     * onContentReady.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        updateWorkModeViews();
    }

    /**
     * Callbacks to the host. The return value of onErrorHandled decides whether a poll is retried.
     */
    public interface ChatListener {

        void onDetached();

        void onAttached();

        void onHistoryPageNeeded();

        void onMessagesUpdated();

        void onRefreshNeeded();

        void onSourceSelected(MapScreenType type);

        boolean onErrorHandled(Throwable error);
    }

    /**
     * The dialog's retry sends the kept pendingMessage again through the normal send path.
     */
    @Override
    public void onRepeatConfirmed() {
        sendPendingMessage();
    }

    /**
     * Receives only real transitions between opened and closed, and only while the view is
     * VISIBLE.
     */
    public interface SheetStateListener {
        void onSheetStateChanged(SheetState currentState);
    }

}
