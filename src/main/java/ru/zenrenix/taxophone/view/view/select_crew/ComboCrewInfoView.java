/*
 * Combines a CrewInfoView with an order status line and swaps them in for a placeholder once crew
 * loading ends. setContent stores an Order and may restart load tracking. onContentReady pushes
 * the stored state and crew into the child views. showCrewInfo, one of the handlers given to the
 * load subscription, hides the placeholder. cancelLoading and showCancelledWarning stop this flow.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import crew.Crew;

import app.order.OrderManager;

import app.order2.Order;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Комбинированное представление информации об экипаже вместе со строкой состояния заказа.
 */
public class ComboCrewInfoView extends BaseOverScrollView {

    private CrewInfoView crewInfoView;
    private CrewSelectedViewPlaceholder crewPlaceholder;
    private TextView statusMessage;

    private String stateCode;
    private Crew availableCrew;
    private Order crewContent;
    /**
     * Set by subscribeCrewInfoLoad and released by cancelLoading.
     */
    private s8.b_2 loadSubscription;
    /**
     * Cleared by showCancelledWarning and never set back here, so onContentReady stops overwriting
     * the cancelled text and crew.
     */
    private boolean isActive = true;

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Uses the template "%s %s", so for "crew_assigned" a prefix and the arrival text are joined
     * by a space. Without a state it returns null, which hides the status line.
     */
    @Nullable
    private String getStateString() {
        if (stateCode != null) {
            return crewInfoView.getStatusText(stateCode, crewContent, "%s %s");
        }

        return null;
    }

    @Override
    protected void onContentReady() {
        if (isActive) {
            updateStatusMessage();
            applyAvailableCrew();
            crewInfoView.onContentReady();
        }
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
        bindViews();
    }

    private void bindViews() {
        crewInfoView = findViewById(R.id.crews_info_view);
        // Tracking starts on, so CrewInfoView hands its load subjects to the binder until
        // showCrewInfo turns it off.
        crewInfoView.setSubscribeLoadEnd(true);

        statusMessage = findViewById(R.id.status_message);

        crewPlaceholder = findViewById(R.id.crew_info_placeholder);
    }

    private void applyAvailableCrew() {
        crewInfoView.setAvailableCrew(this.availableCrew);
    }

    private void showCrewInfo() {
        crewPlaceholder.setVisibility(GONE);
        statusMessage.setVisibility(VISIBLE);
        crewInfoView.setVisibility(VISIBLE);
        crewInfoView.setSubscribeLoadEnd(false);
    }

    /**
     * Subscribes to the source built from both of crewInfoView's load subjects, with
     * Schedulers.io() and the Android main-thread scheduler given to the chain. showCrewInfo and
     * ErrorReporter's report are the two handlers passed.
     */
    private void subscribeCrewInfoLoad() {
        loadSubscription = crewInfoView.getCrewInfoLoadSubject()
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::showCrewInfo, ErrorReporter.getInstance()::report);
    }

    private void updateStatusMessage() {
        if (statusMessage != null) {
            String stateString = getStateString();
            statusMessage.setVisibility(stateString != null ? VISIBLE : GONE);
            statusMessage.setText(stateString);
        }
    }

    public void showCancelledWarning() {
        isActive = false;
        statusMessage.setText(R.string.finish_order_cancelled_warning_title);
    }

    /**
     * Calls e() only when k() is false, then drops the handle, so a second call skips straight to
     * the crew view's cancel.
     */
    public void cancelLoading() {
        if (this.loadSubscription != null && !this.loadSubscription.k()) {
            this.loadSubscription.e();
            this.loadSubscription = null;
        }

        crewInfoView.cancelOrderLoad();
    }

    /**
     * Sum of the measured crew view, the measured status line and one small margin, e.g. 200 + 40
     * + 8 = 248 px.
     */
    public int getInnerHeight() {
        return AnimationUtils.measureHeight(crewInfoView)
                + AnimationUtils.measureHeight(statusMessage)
                + (int)getResources().getDimension(R.dimen.small_margin);
    }

    public View getStateView() {
        return statusMessage;
    }

    /**
     * For a non-null order, stores its state and crew and restarts tracking when the crew is null,
     * equals the crew already shown, or OrderManager allows cancelling. resetLoadSubjects must
     * precede subscribing so the subscription sees fresh subjects. The stored values reach the
     * views only on onContentReady. A null order shows the placeholder instead.
     */
    public void setContent(@Nullable Order content) {
        crewContent = content;

        if (content != null) {
            stateCode = content.getState();
            availableCrew = content.getSourcePoint();
            Crew viewCrew = crewInfoView.getAvailableCrew();

            if (availableCrew == null
                    || (viewCrew != null && viewCrew.equals(availableCrew))
                    || OrderManager.getInstance().canCancelOrder()) {
                crewInfoView.setSubscribeLoadEnd(true);
                crewInfoView.resetLoadSubjects();
                subscribeCrewInfoLoad();
            }
        } else {
            crewPlaceholder.setVisibility(VISIBLE);
            statusMessage.setVisibility(INVISIBLE);
            crewInfoView.setVisibility(INVISIBLE);
        }
    }

    public void attachOrder(s8.a_2 compositeDisposable) {
        if (crewInfoView != null && compositeDisposable != null) {
            crewInfoView.setOrder(compositeDisposable);
        }
    }

    public boolean isCrewInfoEmpty() {
        return crewInfoView.isDriverInfoHidden();
    }
}
