/*
 * Shows the promo and referral codes held by the PromoManager singleton and lets the user apply
 * one. onContentReady is the entry point: loadCodes shows a progress state and starts a check of
 * every stored code, the view is refreshed from PromoManager meanwhile, and onCodesLoaded or
 * onCodesLoadError ends the progress state. While progress is shown, both the referral edit field
 * and taps on the list are blocked through inputEnabled. Choosing a code writes it into
 * PromoManager, which the adapter reads back. The listener receives scroll-state and code-added
 * events, and only after setListener has been called.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientinfo.ClientInfoProvider;

import fd.a_2;

import java.util.List;

import app.util.DisplayUtils;

import p8.f_2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.adapters.PromoCodeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import promo.PromoCode;
import promo.PromoManager;
import analytics.Analytics;
import logging.ErrorReporter;
import s8.b_2;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CodeInputView extends BaseOverScrollView implements ReferralEditTextView.CodeAddListener {

    private TextView availableMessageView;
    private ReferralEditTextView referralEdit;
    private TextView titleView;
    private RecyclerView codesRecyclerView;
    private ProgressBar progressBar;
    private View progressBackground;
    private PromoCodeAdapter codesAdapter;
    private CodeInputView.Listener listener;
    /**
     * Holds the chain built in loadCodes. Both loadCodes and onDetachedFromWindow test it with k()
     * and call e() on it.
     */
    private b_2 subscription;
    /**
     * False only between showProgress and hideProgress. The list's touch interceptor reads it to
     * block taps on codes while a check runs.
     */
    private boolean inputEnabled = true;

    public interface Listener
    {
        void onCodeInputRequested();
        void onScrollableChanged(boolean scrollable);
        void onCodeAdded();
    }

    public CodeInputView(Context context)
    {
        super(context);
        initViews();
    }

    /**
     * Every path that calls this must reach hideProgress: loadCodes does so directly for an empty
     * list, and otherwise through onCodesLoaded or onCodesLoadError.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBackground.setVisibility(View.VISIBLE);
        referralEdit.setInteractionEnabled(false);
        inputEnabled = false;
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressBackground.setVisibility(View.GONE);
        referralEdit.setInteractionEnabled(true);
        inputEnabled = true;
    }

    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view,
                                                  this,
                                                  true);

        titleView = (TextView)findViewById(R.id.view_title);

        referralEdit = (ReferralEditTextView)findViewById(R.id.payment_options_referral_edit);
        referralEdit.setCodeAddListener(this);

        availableMessageView = (TextView)findViewById(R.id.payment_options_referral_available_msg);
        codesRecyclerView = (RecyclerView)findViewById(R.id.payment_options_referral_codes_available);
        progressBar = (ProgressBar) findViewById(R.id.code_check_wait_bar);
        progressBackground = findViewById(R.id.code_check_background);

        // The adapter is created before setupRecyclerView attaches it. At construction the
        // listener is still null, so refreshCodes reports no scroll state yet.
        setupAdapter();
        setupRecyclerView();
        updateMessageMargin();
    }

    private void setupAdapter() {
        codesAdapter = new PromoCodeAdapter();
        refreshCodes();
        codesAdapter.setOnItemClickListener(this::onCodeClicked);
    }

    private void setupRecyclerView()
    {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        codesRecyclerView.setLayoutManager(llm);
        codesRecyclerView.setAdapter(codesAdapter);
        // Block touches on the list while codes are being checked
        codesRecyclerView.addOnItemTouchListener(
                new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // Returning true intercepts the gesture, so list items get no touches
                        // while inputEnabled is false.
                        return !inputEnabled;
                    }
                }
        );

        int itemSpacing = (int)getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
        RecyclerDecorations.Spacing spacing = new RecyclerDecorations.Spacing(itemSpacing, 0);
        codesRecyclerView.addItemDecoration(spacing);
    }

    /**
     * Runs promoManager.checkCode over the given codes, with the chain handed Schedulers.io(). It
     * is the body of a lambda in loadCodes, which is why the method declares throws Exception.
     */
    private static a_2<List<PromoCode>> checkCodes(PromoManager promoManager, List<PromoCode> codes) throws Exception
    {
        return f_2.P(codes)
                .q0(Schedulers.io())
                .L(promoManager::checkCode)
                .w0()
                .E();
    }

    /**
     * The list argument is not used. The adapter and the message are refreshed from PromoManager's
     * current list, and then the progress state ends.
     */
    private void onCodesLoaded(List<PromoCode> promoCodes) throws Exception
    {
        refreshCodes();
        updateAvailableMessage();
        hideProgress();

        referralEdit.onContentReady();
    }

    /**
     * Progress is hidden first, so a failed check still re-enables input before the error is
     * reported.
     */
    private void onCodesLoadError(Throwable error) throws Exception
    {
        hideProgress();
        ErrorReporter.getInstance().logException(error);
    }

    /**
     * The position indexes PromoManager's code list. The range check skips invalid positions, but
     * the listener is still told a code was added even when the position is out of range.
     */
    private void onCodeClicked(int position) {
        List<PromoCode> promoCodes = PromoManager.getInstance().getCodes();
        if(position < promoCodes.size() && position >= 0)
        {
            applyCode(position);
            logCodeSelected();
        }

        if (listener != null) {
            listener.onCodeAdded();
        }
    }

    private void logCodeSelected()
    {
        Analytics.getInstance().logEvent("on_code_selected", new Bundle());
    }

    private void scrollToSelectedCode() {
        // getSelectedCodePosition returns -1 when nothing matches, so no scroll happens.
        int position = getSelectedCodePosition();
        if (position > -1) {
            codesRecyclerView.scrollToPosition(position);
        }
    }

    private void updateMessageMargin() {
        int screenHeight = DisplayUtils.getScreenHeight();
        int headerHeight = (int)getResources().getDimension(R.dimen.header_view_height);
        int minBottomHeight = (int)getResources().getDimension(R.dimen.pre_screen_bottom_min_height);
        // Example: screen height 1920, header 200 and minimum bottom 400 leave 1320 of empty
        // space. Dividing by 2.5 gives 528.0, which the cast truncates to a 528 top margin. If the
        // header and bottom exceed the screen height, the margin becomes negative.
        int emptySpace = screenHeight - headerHeight - minBottomHeight;
        int margin =  (int)(emptySpace/2.5);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)availableMessageView.getLayoutParams();
        if (params != null) {
            params.topMargin = margin;
            availableMessageView.setLayoutParams(params);
            availableMessageView.requestLayout();
        }
    }

    private void updateAvailableMessage()
    {
        List<PromoCode> promoCodes = PromoManager.getInstance().getCodes();
        if (promoCodes != null && !promoCodes.isEmpty()) {
            availableMessageView.setText(R.string.link_to_payment_option_promo_available_msg);
            availableMessageView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE, unlike GONE, keeps the message's space in the layout when there are no
            // codes.
            availableMessageView.setText(null);
            availableMessageView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTitle() {
        titleView.setText(R.string.link_to_payment_option_promo_title_plurals);
        // The title is hidden when this view lives directly inside PaymentOptionsActivity and
        // shown in any other context.
        boolean hideTitle = getContext() instanceof PaymentOptionsActivity;
        titleView.setVisibility(hideTitle ? GONE : VISIBLE);
    }

    /**
     * Rebinds the whole list from PromoManager, then reports the resulting scrollability to the
     * listener, if one is set.
     */
    private void refreshCodes()
    {
        List<PromoCode> promoCodes = PromoManager.getInstance().getCodes();
        codesAdapter.setPromoCodes(promoCodes);
        codesAdapter.notifyDataSetChanged();
        notifyScrollableState();
    }

    private void notifyScrollableState() {
        if (listener != null) {
            listener.onScrollableChanged(isListScrollable());
        }
    }

    private int getSelectedCodePosition() {
        String selectedCode = PromoManager.getInstance().getSelectedCode();
        List<PromoCode> promoCodes = PromoManager.getInstance().getCodes();
        // getSelectedCode is dereferenced here without a null check, so it must return a non-null
        // string. The match ignores case and returns the first matching index.
        if (promoCodes != null && !promoCodes.isEmpty() && !selectedCode.isEmpty()) {
            int count = promoCodes.size();
            for (int i = 0; i < count; i++) {
                PromoCode promoCode = promoCodes.get(i);
                if (promoCode.getCode() != null && promoCode.getCode().equalsIgnoreCase(selectedCode)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isListScrollable() {
        // The list counts as scrollable when its total content height exceeds its visible height.
        return codesRecyclerView.computeVerticalScrollRange() > codesRecyclerView.getHeight();
    }

    public boolean handleBack() {
        // Returning false lets the caller handle back itself when there is no listener or the view
        // has not been laid out yet.
        if (listener == null || !isLaidOutCompat())
            return false;

        listener.onCodeInputRequested();
        return true;
    }

    public void applyCode(int position)
    {
        PromoManager promoManager = PromoManager.getInstance();

        List<PromoCode> promoCodes = promoManager.getCodes();
        if(position < promoCodes.size() && position >= 0)
        {
            PromoCode promoCode = promoCodes.get(position);
            if (promoCode != null && !TextUtils.isEmpty(promoCode.getCode()))
            {
                // getType is called without a null check, so every stored code needs a type. A
                // referral code clears the promo code, and a promo code blanks the referral, so
                // this path leaves at most one of the two set. Any other type changes nothing, but
                // the view is still refreshed.
                if(promoCode.getType().equals("referral"))
                {
                    promoManager.setReferralCode(promoCode.getCode());
                    promoManager.clearPromoCode();
                }
                else if(promoCode.getType().equals("promo"))
                {
                    promoManager.setPromoCode(promoCode.getCode());
                    promoManager.setReferralCode("");
                }
                codesAdapter.notifyDataSetChanged();
                referralEdit.onContentReady();
            }
        }
    }

    public void updateReferralVisibility()
    {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        boolean clientRef = (clientInfo != null) ? clientInfo.isClientReferralEnabled() : false;
        boolean corpRef = (clientInfo != null) ? clientInfo.isCorporateReferralEnabled() : false;
        boolean alwaysAllowPromo = PromoManager.getInstance().isPromoAlwaysAllowed();

        // The edit field is shown when client referral is on, or when corporate referral is on and
        // promo is not always allowed. Example: clientRef false, corpRef true and alwaysAllowPromo
        // true hide it. With no client info, both flags are false and the field is hidden.
        if (clientRef || (corpRef && !alwaysAllowPromo))
        {
            referralEdit.onContentReady();
            referralEdit.setVisibility(View.VISIBLE);
        }
        else {
            referralEdit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The pending check chain is tested here and ended if needed, before the view is detached.
        if (subscription != null && !subscription.k()) {
            subscription.e();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onCodeAdded()
    {
        if (listener != null) {
            listener.onCodeAdded();
        }
    }

    @Override
    public void onContentReady()
    {
        // loadCodes runs first so the progress state is up during the refresh. The scroll comes
        // after refreshCodes so the adapter already holds the positions being scrolled to.
        loadCodes();
        updateReferralVisibility();
        updateAvailableMessage();
        refreshCodes();
        scrollToSelectedCode();
        updateTitle();
    }

    public void setListener(CodeInputView.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCodesChanged()
    {
        refreshCodes();
        updateAvailableMessage();
    }

    private void loadCodes() {
        // Ending the previous chain first means only one check is tracked at a time.
        if (subscription != null && !subscription.k()) {
            subscription.e();
        }
        showProgress();
        PromoManager promoManager = PromoManager.getInstance();
        List<PromoCode> codes = promoManager.getCodes();
        // With no stored codes, progress is shown and hidden immediately, and no chain is built.
        if (codes == null || codes.isEmpty()) {
            hideProgress();
            return;
        }
        // The chain is given AndroidSchedulers.mainThread() before onCodesLoaded and
        // onCodesLoadError are attached as its handlers.
        subscription = f_2.U(codes)
                .E(promoCodes -> checkCodes(promoManager, promoCodes))
                .X(AndroidSchedulers.mainThread())
                .m0(this::onCodesLoaded, this::onCodesLoadError);
    }
}
