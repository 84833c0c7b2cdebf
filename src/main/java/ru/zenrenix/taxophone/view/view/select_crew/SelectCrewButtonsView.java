/*
 * Drives a row of three order buttons: cancel, confirm and auto-search. Each button is a
 * ConstraintLayout whose clickable background, image and text are found by shared child ids, so
 * the same helpers serve all three. Confirm and auto-search clicks are bound in the constructor
 * and cancel in onContentReady, each only if, at that moment, there is no current order or the
 * order is unassigned. The confirm button starts gone and transparent and is shown by
 * setConfirmVisible or refreshConfirmButton. Every visibility change re-runs updateGuidelines,
 * which moves two guidelines inward when exactly two buttons are visible.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;
import androidx.transition.c_2;

import analytics.Analytics;

import config.AppConfig;

import crew.Crew;

import app.dialogs.MessageDialog;

import app.order.OrderManager;

import app.order2.Order;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PinAnimations;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView;

public class SelectCrewButtonsView extends BaseOverScrollView {

    /**
     * Receives order actions; the click handlers skip their listener calls while it is null.
     */
    private ButtonsListener listener;

    private ConstraintLayout rootLayout;
    private ConstraintLayout cancelButton;
    private ConstraintLayout confirmButton;
    private ConstraintLayout autoSearchButton;
    /**
     * The two guidelines bound the button row, and updateGuidelines sets their percent positions.
     */
    private Guideline startGuideline;
    private Guideline endGuideline;

    public SelectCrewButtonsView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);
        findViews();
        setupButtonIcons();
        bindConfirmClick();
        bindAutoSearchClick();
    }

    private void bindAutoSearchClick() {
        View clickableBackground = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        // The check runs once, at construction; if the order is already assigned then, this method
        // never gives the button a click listener.
        if (clickableBackground == null || !canInteract()) {
            return;
        }
        clickableBackground.setOnClickListener(this::onAutoSearchClick);
    }

    private void bindConfirmClick() {
        View clickableBackground = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (clickableBackground == null || !canInteract()) {
            return;
        }
        clickableBackground.setOnClickListener(this::onConfirmClick);
    }

    private void setupButtonIcons() {
        if (autoSearchButton != null) {
            ImageView image = autoSearchButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_auto_search));
            }
        }
        if (cancelButton != null) {
            ImageView image = cancelButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel));
                enlargePadding(image);
            }
        }
        if (confirmButton != null) {
            ImageView image = confirmButton.findViewById(R.id.order_button_image);
            if (image != null) {
                image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm));
            }
        }
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);
        cancelButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        // Starts hidden and fully transparent; setConfirmVisible restores alpha to 1 when it shows
        // the button.
        confirmButton.setVisibility(View.GONE);
        confirmButton.setAlpha(0f);
        autoSearchButton = findViewById(R.id.auto_search_button);
        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    private boolean canInteract() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Interaction is allowed when there is no current order at all, or when the current one is
        // not yet assigned.
        return order == null || order.isUnassigned();
    }

    private boolean hasTwoVisibleButtons() {
        int visibleCount = 0;
        if (confirmButton.getVisibility() == View.VISIBLE) {
            ++visibleCount;
        }
        if (autoSearchButton.getVisibility() == View.VISIBLE) {
            ++visibleCount;
        }
        if (cancelButton.getVisibility() == View.VISIBLE) {
            ++visibleCount;
        }
        // Exactly two, not at least two: with all three buttons visible this returns false.
        return visibleCount == 2;
    }

    private void onAutoSearchClick(View view) {
        // Auto-search follows the same path as the public cancelOrder.
        cancelOrder();
    }

    private void onConfirmClick(View view) {
        if (listener != null) {
            // The token and the ordered-by-call flag are set only when a listener is present to
            // act on them; the analytics source and event below are logged either way.
            OrderManager.getInstance().generateOrderToken();
            AppConfig.getInstance().setOrderedByCall(true);
            listener.onCallOrder();
        }

        Analytics.getInstance().setOrderSource("by_call_button");
        logCrewConfirmEvent();
    }

    private void dispatchOrderConfirmed() {
        // Reached only as the success callback from onCancelClick, where the listener was checked
        // for null before the request.
        listener.onOrderConfirmed();
    }

    private void onCancelError(Throwable throwable) {
        showCancelUnavailableDialog();
        ErrorReporter.getInstance().report(throwable);
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            // On success the listener's onOrderConfirmed is called; on failure a dialog is shown
            // and the error is reported.
            listener.requestCancel(this::dispatchOrderConfirmed, this::onCancelError);
        }
    }

    private void logAutoSearchEvent() {
        Analytics.getInstance().logEvent("on_auto_search", new Bundle());
    }

    private void logCrewConfirmEvent() {
        Analytics.getInstance().logEvent("on_crew_confirm", new Bundle());
    }

    private void setButtonEnabled(ConstraintLayout button, boolean enabled) {
        // Buttons that are hidden or gone are left untouched, so their state is updated only by a
        // later call made while they are visible.
        if (button.getVisibility() != View.VISIBLE) {
            return;
        }

        // A disabled button is dimmed to 40% opacity and stops taking clicks, both on the
        // container and on its clickable background.
        button.setAlpha(enabled ? 1f : 0.4f);
        button.setEnabled(enabled);
        button.setClickable(enabled);
        View clickableBackground = button.findViewById(R.id.order_button_clickable_back);
        if (clickableBackground != null) {
            clickableBackground.setEnabled(enabled);
            clickableBackground.setClickable(enabled);
            // The selector background is used when enabled and the plain round shape when
            // disabled.
            clickableBackground.setBackgroundResource(enabled ? R.drawable.selector_round_button : R.drawable.shape_round_button);
        }
        ConstrainedTextView textView = button.findViewById(R.id.button_text);
        if (textView != null) {
            if (enabled) {
                textView.setTextColor(e.a_2.a(getContext(), R.color.order_state_buttons));
            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
            }
        }
    }

    private void bindCancelClick() {
        View clickableBackground = cancelButton.findViewById(R.id.order_button_clickable_back);
        if (clickableBackground == null || !canInteract()) {
            return;
        }
        clickableBackground.setOnClickListener(this::onCancelClick);
    }

    private void showCancelUnavailableDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setPositiveText(getContext().getString(R.string.app_ok));
        dialog.setPositiveListener(dialog::dismiss);
        DialogActivity activity = (DialogActivity) getContext();
        dialog.showWithActivity(activity.getSupportFragmentManager(), null, activity);
    }

    private void updateAutoSearchText() {
        if (autoSearchButton != null) {
            ConstrainedTextView textView = autoSearchButton.findViewById(R.id.button_text);
            if (textView != null) {
                // The text is lowercased with the default locale before it is passed to
                // setLimitedText.
                textView.setLimitedText(getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase());
            }
        }
    }

    private void enlargePadding(ImageView imageView) {
        // Each padding side grows by 25% and is truncated to an int: 8 px becomes 10, and 9 px
        // becomes 11 (from 11.25).
        imageView.setPadding((int) (imageView.getPaddingLeft() * 1.25),
                (int) (imageView.getPaddingTop() * 1.25),
                (int) (imageView.getPaddingRight() * 1.25),
                (int) (imageView.getPaddingBottom() * 1.25));
        imageView.requestLayout();
    }

    private void updateCancelText() {
        if (cancelButton != null) {
            ConstrainedTextView textView = cancelButton.findViewById(R.id.button_text);
            if (textView != null) {
                textView.setLimitedText(getResources().getString(R.string.available_crews_status_cancel_order_dialog_title).toLowerCase());
            }
        }
    }

    private void updateConfirmText() {
        if (confirmButton != null) {
            ConstrainedTextView
                    textView = confirmButton.findViewById(R.id.button_text);
            if (textView != null) {
                textView.setLimitedText(getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase());
            }
        }
    }

    private void updateGuidelines() {
        // Starting a delayed transition on the root animates the guideline moves made below.
        TransitionManager.beginDelayedTransition(rootLayout, new c_2().V(500L));
        ConstraintLayout.LayoutParams startLayoutParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
        float possibleStartGuidelinePercent = getStartGuidelinePercent();
        // Layout params are written back only on a real change, which avoids a needless relayout.
        if (startLayoutParams.guidePercent != possibleStartGuidelinePercent) {
            startLayoutParams.guidePercent = possibleStartGuidelinePercent;
            startGuideline.setLayoutParams(startLayoutParams);
        }
        ConstraintLayout.LayoutParams endLayoutParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
        float possibleEndGuidelinePercent = getEndGuidelinePercent();
        if (endLayoutParams.guidePercent != possibleEndGuidelinePercent) {
            endLayoutParams.guidePercent = possibleEndGuidelinePercent;
            endGuideline.setLayoutParams(endLayoutParams);
        }
    }

    /**
     * When two buttons are visible, both guidelines move inward to 0.12 and 0.88; with one or
     * three visible they use 0.07 and 0.93. With cancel and auto-search shown and confirm gone,
     * the row spans 12% to 88%, and showing confirm widens it to 7% to 93%.
     * getStartGuidelinePercent mirrors this.
     */
    private float getEndGuidelinePercent() {
        return hasTwoVisibleButtons() ? 0.88f : 0.93f;
    }

    private float getStartGuidelinePercent() {
        return hasTwoVisibleButtons() ? 0.12f : 0.07f;
    }

    @Override
    public void onContentReady() {
        updateConfirmText();
        updateAutoSearchText();
        updateCancelText();
        // Cancel is bound here rather than in the constructor, so its canInteract check sees the
        // order state at the time content is ready.
        bindCancelClick();
        updateGuidelines();
    }

    public void setConfirmVisible(boolean visible) {
        // Alpha is reset because findViews set it to 0; without this a shown button would stay
        // invisible.
        confirmButton.setAlpha(1f);
        confirmButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateGuidelines();
        // Guidelines are updated first so they match the new visibility, and then cancel and
        // auto-search are dimmed if the current order is already assigned.
        boolean canInteract = canInteract();
        setButtonEnabled(cancelButton, canInteract);
        setButtonEnabled(autoSearchButton, canInteract);
    }

    public void refreshConfirmButton() {
        Crew currentCrew = OrderManager.getInstance().getDraftCrew();
        // Visibility follows whether a draft crew exists, and updateGuidelines is passed as the
        // callback.
        PinAnimations.animateVisibilityGone(confirmButton, currentCrew != null, this::updateGuidelines);
    }

    public void cancelOrder() {
        // Analytics are reset and the auto-search event is logged before the selected crew is
        // cleared.
        Analytics.getInstance().reset();
        logAutoSearchEvent();
        OrderManager.getInstance().setSelectedCrew(null);
        if (listener != null) {
            // A new order token is generated only when a listener is present to handle the
            // cancellation.
            OrderManager.getInstance().generateOrderToken();
            listener.onOrderCancelled();
        }
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    public interface ButtonsListener {

        void onOrderCancelled();

        void onCallOrder();

        void onOrderConfirmed();

        /**
         * Here the success callback is dispatchOrderConfirmed and the error callback is
         * onCancelError.
         */
        void requestCancel(OrderControlView.Callback onComplete, OrderControlView.ErrorCallback onError);

    }
}
