/*
 * Shows a list of cancellation reasons plus a free-text field and a submit button, and sends the
 * chosen reason with a cancel request through a ReasonsListener. The constructor inflates and
 * wires the views, but the reasons are fetched only when onContentReady fires and the listener's
 * loadReasons success callback runs. The selection is kept in the reasons list itself, as each
 * item's active flag, and canSubmit, submitSelectedReason and the adapter all read that flag. The
 * submit button's enabled state is rechecked after every selection, text edit and load. A
 * successful cancel is passed to the CloseListener, and a failure is reported and shown in a
 * dialog.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.MessageDialog;

import app.order.OrderManager;

import app.order2.Order;

import app.city.CityInfo;

import logging.ErrorReporter;

import app.address2.AddressRepository;

import states.CancelState;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;
import ru.zenrenix.taxophone.view.view.Displayable;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class CancelReasonsView extends BaseOverScrollView {

    private TextView titleView;
    private RecyclerView reasonsRecycler;
    private EditText customReasonInput;
    private FooterButtonView closeButton;
    /**
     * Supplies reasons, performs the cancel and receives drag hints; each call through it is
     * skipped while it is null.
     */
    private ReasonsListener listener;
    private CloseListener closeListener;
    /**
     * Created in onReasonsLoaded, so it stays null until the first load finishes.
     */
    private RequirementsAdapter2 reasonsAdapter;
    /**
     * Taken from AddressRepository on load; the item whose active flag is true is the current
     * selection.
     */
    private List<CityInfo> reasons;
    /**
     * Only stored and returned here; it starts as HIDDEN.
     */
    private Displayable.DisplayState displayState = Displayable.DisplayState.HIDDEN;
    private CancelState cancelState;

    public CancelReasonsView(Context context) {
        super(context);
        initViews();
    }

    private void bindScrollListener() {
        reasonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // If the list can scroll either way, dragging is allowed only while it can
                    // still scroll down, and a list too short to scroll is always draggable. At
                    // the bottom of a long list canScrollDown is false and canScrollUp is true, so
                    // this sends (false, true).
                    boolean draggable = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.setDraggable(draggable, canScrollUp);
                }
            }

        });
    }

    private void submitCancelRequest() {
        if (listener != null) {
            // Success and failure come back through the two method references, and both clear the
            // progress state that onCloseClick set.
            listener.requestCancel(this::onCancelSuccess, this::onCancelError);
        }
    }

    private void updateCloseButton() {
        boolean enabled = canSubmit();
        // Both the button's disabled look and the view's enabled flag are set, so appearance and
        // clickability stay in step.
        closeButton.setButtonDisabled(!enabled);
        closeButton.setEnabled(enabled);
    }

    private void setupAdapter() {
        reasonsAdapter = new RequirementsAdapter2();
        // The listener receives an adapter position, which becomes the only active reason.
        reasonsAdapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        reasonsAdapter.setRequirements(reasons);
    }

    private void setupCustomReasonInput() {
        customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        // Touching the field deselects every preset reason, so typed text and a preset never both
        // count as the choice.
        customReasonInput.setOnTouchListener(this::onCustomReasonTouch);
        customReasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing or clearing text can change whether submission is allowed, so the button
                // is rechecked after every edit.
                updateCloseButton();
            }
        });
    }

    private void setupCloseButton() {
        closeButton.setText(R.string.fragment_referral_code_checked_button);
        // Runs before any reasons load and while the text is empty, so the button starts enabled
        // only if the repository reports itself unavailable.
        updateCloseButton();
        closeButton.setClickListener(this::onCloseClick);
    }

    private void setupRecyclerView() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        if (reasonsAdapter != null) {
            reasonsRecycler.setAdapter(reasonsAdapter);
            // A full refresh rebinds every row against the newly loaded list.
            reasonsAdapter.notifyDataSetChanged();
        }
    }

    private void onCancelError(Throwable throwable) {
        // Progress is cleared before the dialog so that the button can be used again afterwards.
        closeButton.setInProgress(false);
        ErrorReporter.getInstance().report(throwable);
        showCancelUnavailableDialog();
    }

    private void initViews() {
        // The layout is attached directly to this view, so findViews must run next, before any
        // setup step that touches the views.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_cancel_reason_list, this, true);
        findViews();
        setupCustomReasonInput();
        setupCloseButton();
        bindScrollListener();
        setTitle();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        reasonsRecycler = findViewById(R.id.cancel_reasons_recycler);
        customReasonInput = findViewById(R.id.custom_cancel_reason);
        closeButton = findViewById(R.id.cancel_reasons_close_button);
    }

    private boolean hasCustomReason() {
        String customReason = customReasonInput.getText().toString();
        // The raw text is checked without trimming, so input made only of spaces counts as a
        // custom reason here.
        return !TextUtils.isEmpty(customReason);
    }

    private boolean hasSelectedReason() {
        // With no list or an empty list nothing is selected; null items are skipped.
        if (reasons == null || reasons.isEmpty()) {
            return false;
        }
        for (CityInfo info : reasons) {
            if (info != null && info.isActive()) {
                return true;
            }
        }
        return false;
    }

    private boolean canSubmit() {
        // When the repository reports itself unavailable, the button is enabled without any
        // reason; otherwise either a preset or non-empty text is needed.
        return !AddressRepository.getInstance().isAvailable() || hasSelectedReason() || hasCustomReason();
    }

    private boolean onCustomReasonTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // -1 matches no index, so every preset reason becomes inactive.
            setSelectedOrderCancelReason(-1);
            customReasonInput.setTextColor(getResources().getColor(R.color.secondary_text_color));
            view.performClick();
        }
        // Returning false leaves the touch to the EditText, so it still takes focus and places the
        // cursor.
        return false;
    }

    private void onCloseClick(View view) {
        // The steps run in this order: show progress, write the reason onto the current order,
        // request the cancel, then hide the keyboard. This way the reason is already on the order
        // when requestCancel runs.
        closeButton.setInProgress(true);
        submitSelectedReason();
        submitCancelRequest();
        hideSoftKeyboard(customReasonInput);
    }

    private void onReasonsLoaded() {
        // Builds a new adapter around whatever list the repository returns, then refreshes the
        // list and the button.
        reasons = AddressRepository.getInstance().getAddresses();
        setupAdapter();
        setupRecyclerView();
        updateCloseButton();
    }

    private static void logError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
    }

    private void requestReasons() {
        if (listener != null) {
            // Load failures are only reported, and the list and button stay as they were.
            listener.loadReasons(this::onReasonsLoaded, CancelReasonsView::logError);
        }
    }

    private void setTitle() {
        titleView.setText(R.string.order_cancel_reasons_title);
        titleView.setVisibility(View.VISIBLE);
    }

    private void showCancelUnavailableDialog() {
        MessageDialog dialog = new MessageDialog();
        Context context = getContext();
        dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setPositiveText(context.getString(R.string.app_ok));
        dialog.setPositiveListener(dialog::dismiss);
        // The dialog appears only when the context is a DialogActivity; otherwise nothing is
        // shown.
        if (context instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) context;
            dialog.showWithActivity(activity.getSupportFragmentManager(), null, activity);
        }
    }

    private void onCancelSuccess() {
        closeButton.setInProgress(false);
        if (closeListener != null) {
            closeListener.onViewClosed(true);
        }
    }

    private void submitSelectedReason() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no current order nothing is written, though onCloseClick still sends the cancel
        // request.
        if (order == null) {
            return;
        }
        CityInfo selected = getSelectedReason();
        // An active preset wins over typed text, and typed text is used only when no preset is
        // active.
        if (selected != null && selected.isActive()) {
            order.setTariff(selected);
            return;
        }
        // The text is trimmed, so input made only of whitespace writes nothing to the order.
        String customReason = customReasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(customReason)) {
            // The typed text is wrapped in a new CityInfo that carries it as its token.
            CityInfo city = new CityInfo();
            city.setToken(customReason);
            order.setTariff(city);
        }
    }

    private CityInfo getSelectedReason() {
        if (reasons == null) {
            return null;
        }
        for (CityInfo reason : reasons) {
            if (reason.isActive()) {
                return reason;
            }
        }
        return null;
    }

    private void setSelectedOrderCancelReason(int position) {
        if (reasons == null) {
            return;
        }
        int count = reasons.size();
        // At most one item ends up active. With three items and position 1, items 0 and 2 become
        // inactive and item 1 active; -1 or any index out of range leaves all three inactive.
        for (int i = 0; i < count; ++i) {
            reasons.get(i).setActive(i == position);
        }
        // A real pick greys out the typed text and takes focus from the field, but the text itself
        // is kept.
        if (position != -1) {
            customReasonInput.clearFocus();
            customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }
        // The whole list is refreshed because both the old and the new row change state.
        reasonsAdapter.setRequirements(reasons);
        reasonsAdapter.notifyDataSetChanged();
        hideSoftKeyboard(customReasonInput);
        updateCloseButton();
    }

    public CancelState getCancelState() {
        return cancelState;
    }

    public Displayable.DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The keyboard is hidden before detaching, so it is not left open for a view that is
        // leaving the window.
        hideSoftKeyboard(customReasonInput);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onContentReady() {
        // Reasons are requested here and not in the constructor, so a listener set after
        // construction is still used as long as it is set before this hook runs.
        requestReasons();
    }

    public void setCancelState(CancelState cancelState) {
        this.cancelState = cancelState;
    }

    public void setDisplayState(Displayable.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListener(ReasonsListener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public interface ReasonsListener {

        /**
         * onSuccess leads to onReasonsLoaded, which reads the reasons from AddressRepository
         * rather than from the callback.
         */
        void loadReasons(OrderControlView.Callback onSuccess, OrderControlView.ErrorCallback onError);

        /**
         * The first argument says whether dragging is allowed and the second whether the list can
         * scroll up, as computed in bindScrollListener.
         */
        void setDraggable(boolean before, boolean after);

        void requestCancel(OrderControlView.Callback onComplete, OrderControlView.ErrorCallback onError);
    }

    public interface CloseListener {

        /**
         * Called with true after a successful cancel.
         */
        void onViewClosed(boolean success);

    }

}
