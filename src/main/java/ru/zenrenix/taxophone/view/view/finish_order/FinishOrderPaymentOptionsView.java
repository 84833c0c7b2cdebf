/*
 * Payment step shown when an order is finished. It switches between two modes held in displayMode:
 * the payment list with order statistics, and the bonus view. It reads totals, bonus and payment
 * type from the shared PaymentManager, splits the amount due into prepaid, cash, cashless and card
 * parts in applyPaymentMethod, and reports these and the user's actions to the
 * FinishOrderListener. Child views are found in the constructor, so the other methods can use
 * them, but the pay button only gets this view's click handler once onContentReady runs.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import analytics.Analytics;
import screens.PaymentOptionsScreen;
import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.PinAnimations;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

public class FinishOrderPaymentOptionsView extends BaseOverScrollView implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusChangeListener
{
	/**
	 * Starts in PAYMENT_OPTION; onBonusOpened switches to BONUS_OPTIONS and showPaymentOptions
	 * switches back.
	 */
	private DisplayMode displayMode = DisplayMode.PAYMENT_OPTION;

	private FooterButtonView payButton;

	private PaymentOptionsListView paymentOptionsView;
	private OrderStatisticsView statisticsView;
	private MenuBonusView bonusView;
	private TextView qrMessageView;
	private FinishOrderListener listener;

	public FinishOrderPaymentOptionsView(Context context)
	{
		super(context);

		initViews();
	}

	private void updateTotals()
	{
		double totalSum = PaymentManager.getInstance().getTotalSum();
		double prepaid = PaymentManager.getInstance().getPaymentOptions().getBonusToUse();

		// Example: a total of 500 with 120 of bonus to use passes 380 as the sum to split.
		applyPaymentMethod(PaymentManager.getInstance().getPaymentOptions().getPaymentType(),
				           totalSum - prepaid);
	}

	private void initViews()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());

		View view = layoutInflater.inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

		statisticsView = view.findViewById(R.id.finish_order_statistics);

		payButton = view.findViewById(R.id.pay_button);

		qrMessageView = view.findViewById(R.id.qr_pay_message);
		qrMessageView.setText(R.string.qr_pay_message);

		paymentOptionsView = view.findViewById(R.id.finish_order_payment_options);
		paymentOptionsView.setListener(this);
		paymentOptionsView.setViewState(PaymentOptionsScreen.FINISH_ORDER_SCREEN);

		bonusView = view.findViewById(R.id.finish_order_bonus_view);
		bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
		bonusView.setListener(this);
	}

	private void onPayButtonClicked(View view)
	{
		// In bonus mode, the pay button returns to the payment list instead of starting a payment.
		if (isBonusOptionsShown()) {
			showPaymentOptions();
			if (listener != null) {
				listener.onBonusShown();
			}
		}
		else {
			if (listener != null) {
				listener.onPaymentFailed();
			}

			Analytics.getInstance().logPaymentStarted();

			onPaymentConfirmed();
		}
	}

	private void onPaymentConfirmed()
	{
		Analytics.getInstance()
				 .logEvent("on_payment_confirmation_click",
						   new Bundle());
	}

	public void markUserDataLoaded()
	{
		paymentOptionsView.setUserDataLoadComplete(true);
		paymentOptionsView.updateViewState();
	}

	public void applyPaymentMethod(String paymentMethod,
		double specifiedSum)
	{
		// prepaid is read again from PaymentManager rather than passed in, and it is reported
		// unchanged for every method. The other three parts start with the whole sum as cash.
		double prepaid = PaymentManager.getInstance().getPaymentOptions().getBonusToUse();
		double card = 0;
		double cash = specifiedSum;
		double cashless = 0;

		PaymentManager paymentManager = PaymentManager.getInstance();

		switch (paymentMethod) {
			case "qr":
			case "cash":
				break;
			case "card":
			case "gPay":
				// The sum moves to card only when the manager is not in cash-only mode and its
				// gPay check reports not ready; otherwise it stays as cash. The card state is
				// selected in either case.
				if (!paymentManager.isCashOnlyMode() && !paymentManager.isGpayReady()) {
					card = specifiedSum;
					cash = 0;
				}
				paymentManager.getPaymentOptions().selectCardState();
				break;
			case "cashless":
				paymentManager.getPaymentOptions().selectCashlessAutoState();
				cashless = specifiedSum;
				cash = 0;
				break;
			case "cashless_n_cash":
				// Cashless covers at most the commission. With a commission of 50, a sum of 380
				// splits into 50 cashless and 330 cash, while a sum of 30 is all cashless.
				if (specifiedSum <= paymentManager.getCommission()) {
					cashless = specifiedSum;
					cash = 0;
				}
				else {
					cashless = paymentManager.getCommission();
					cash = specifiedSum - cashless;
				}
				paymentManager.getPaymentOptions().selectCashlessAutoState();
				break;
			default:
				// An unknown method reports zero for cash, cashless and card, leaving only
				// prepaid.
				cash = 0;
				break;
		}

		if (listener != null) {
			listener.onPaymentAmountsChanged(prepaid,
											 cash,
											 cashless,
											 card);
		}
	}

	public void setQrMessageVisible(boolean visible)
	{
		qrMessageView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void refreshStatistics()
	{
		statisticsView.onContentReady();
	}

	@Override
	public void onBonusOpened()
	{
		displayMode = DisplayMode.BONUS_OPTIONS;
		bonusView.setVisibility(VISIBLE);
		bonusView.onContentReady();
		paymentOptionsView.setVisibility(GONE);
		statisticsView.setVisibility(GONE);

		if (listener != null) {
			listener.onBonusHidden();
			listener.onPaymentReset();
		}

		// This toggles rather than shows the keyboard, so the result depends on whether the
		// keyboard is already open.
		toggleSoftKeyboard();

		PinAnimations.animateVisibilityGone(payButton, false, null);
	}

	@Override
	public void onScrollStateChanged(boolean isActive,
		boolean isApplied)
	{

	}

	public void setListener(FinishOrderListener listener)
	{
		this.listener = listener;
	}

	public void setPayButtonState(boolean isEnabled)
	{
		payButton.setEnabled(isEnabled);
	}

	@Override
	public void onCardAgreementRejected()
	{
		listener.onPaymentCancelled();
	}

	public void resetPaymentOptions()
	{
		paymentOptionsView.setUserDataLoadComplete(false);
		paymentOptionsView.showFundsLoading();
	}

	@Override
	public void onCodesOpened()
	{

	}

	public void refreshPaymentOptions()
	{
		paymentOptionsView.startAddingCard();
	}

	@Override
	public void onOptionsUpdated()
	{

	}

	public boolean isBonusOptionsShown()
	{
		return displayMode == DisplayMode.BONUS_OPTIONS;
	}

	@Override
	public void onAddFundsRequested()
	{
		if (listener != null) {
			listener.onFinishClicked();
		}
	}

	public void showPaymentOptions()
	{
		statisticsView.setVisibility(View.VISIBLE);
		paymentOptionsView.setVisibility(View.VISIBLE);
		bonusView.setVisibility(View.GONE);
		// The bonus view applies its value and the keyboard is hidden before updateTotals runs at
		// the end, so the totals use whatever bonus PaymentManager holds after that.
		bonusView.applyBonusOnFocusLoss();
		bonusView.scheduleKeyboardHide();
		hideSoftKeyboard(bonusView);
		displayMode = DisplayMode.PAYMENT_OPTION;
		payButton.setText(R.string.finish_order_pay_button_text);

		PinAnimations.animateVisibilityGone(payButton, true, null);

		if (listener != null) {
			listener.onPaymentOptionsShown();
		}

		updateTotals();
	}

	@Override
	public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType)
	{
		if (listener != null) {
			// The QR message is hidden only when a listener is set.
			qrMessageView.setVisibility(GONE);
			listener.onPaymentOptionChosen(paymentType);
		}
	}

	@Override
	public void onBonusChanged()
	{
	}

	@Override
	public void onBeforeOptionChange()
	{
		PaymentManager.getInstance().getPaymentOptions().resetSelection();
	}

	@Override
	public void onAddFundsWithPaymentRequested()
	{
		if (listener != null) {
			listener.onRetryRequested();
		}
	}

	public void refreshUserData()
	{
		paymentOptionsView.setUserDataLoadComplete(true);
		paymentOptionsView.updateViewState();
	}

	@Override
	public void onContentReady()
	{
		statisticsView.setCurrentDisplayType("payment");
		// In bonus mode the payment list is not refreshed and the button text is left as it is.
		if (displayMode == DisplayMode.PAYMENT_OPTION) {
			paymentOptionsView.onContentReady();
			payButton.setText(R.string.finish_order_pay_button_text);
		}
		// Only here does the pay button get this view's click handler.
		payButton.setClickListener(v -> onPayButtonClicked(v));
	}

	@Keep
	private enum DisplayMode
	{
		PAYMENT_OPTION,
		BONUS_OPTIONS
	}

	public interface FinishOrderListener
	{
		void onPaymentReset();

		void onPaymentFailed();

		void onBonusShown();

		void onBonusHidden();

		void onPaymentCancelled();

		void onFinishClicked();

		void onPaymentOptionChosen(PaymentOptionsListView.PaymentType paymentType);

		void onRetryRequested();

		void onPaymentAmountsChanged(double prepaid, double cash, double cashless, double card);

		void onPaymentOptionsShown();
	}

	@Override
	public void onBackRequested()
	{
		// Back always shows the payment list, whichever mode is active.
		showPaymentOptions();
	}
}
