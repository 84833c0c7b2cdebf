package ru.zenrenix.taxophone.ui.family.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.family.FamilyView2;

import callbacks.Callback0;
import callbacks.Callback1;

import familydata.FamilyMember;
import familydata.SelectableItem;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The family screen: what members may pay with (balance, bonuses, the owner's cards), the members
 * with their edit and remove actions, and the form that adds or edits one.
 */
public class FamilyMembersView extends LinearLayout implements FamilyView2 {
    private static final String CASHLESS = "cash_less";
    private static final String BONUS = "bonus";

    private final View progressView;
    private final View mainView;
    private final View formView;
    private final View requestSentView;
    private final TextView subtitleView;
    private final TextView balanceView;
    private final Button topUpButton;
    private final CheckBox cashlessView;
    private final CheckBox bonusView;
    private final LinearLayout cardsView;
    private final LinearLayout membersView;
    private final Button inviteButton;
    private final EditText nameView;
    private final EditText phoneView;
    private final Button sendButton;
    private final Button removeButton;

    private TopBarView topBarView;
    private DisplayMode displayMode = DisplayMode.MAIN;
    private FamilyMember familyMember;
    private ArrayList<SelectableItem> selectedItems = new ArrayList<>();
    private Callback1<? super Integer, Unit> onRemoveMember;

    public FamilyMembersView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true);
        progressView = findViewById(R.id.family_progress);
        mainView = findViewById(R.id.family_main);
        formView = findViewById(R.id.family_form);
        requestSentView = findViewById(R.id.family_request_sent);
        subtitleView = findViewById(R.id.family_subtitle);
        balanceView = findViewById(R.id.family_balance);
        topUpButton = findViewById(R.id.family_top_up);
        cashlessView = findViewById(R.id.family_pay_cashless);
        bonusView = findViewById(R.id.family_pay_bonus);
        cardsView = findViewById(R.id.family_cards);
        membersView = findViewById(R.id.family_members);
        inviteButton = findViewById(R.id.family_invite_button);
        nameView = findViewById(R.id.family_member_name);
        phoneView = findViewById(R.id.family_member_phone);
        sendButton = findViewById(R.id.family_member_send);
        removeButton = findViewById(R.id.family_member_remove);
        removeButton.setOnClickListener(v -> {
            if (onRemoveMember != null && familyMember != null) {
                onRemoveMember.invoke(familyMember.getId());
            }
        });
    }

    @Override
    public void showPaymentDialog(Callback1<? super SelectableItem, Unit> onItemSelected, Callback0<Unit> onConfirm, boolean showCommission,
                                  String title, String totalPrice, String commission, boolean showCardOnFile, boolean cardDefault,
                                  List<? extends BankCard> cardList, boolean showConfirmButton, String cancelText, String confirmText) {
        balanceView.setText(totalPrice);
        // The balance the family pays from is topped up from here.
        topUpButton.setVisibility(showCommission ? VISIBLE : GONE);
        topUpButton.setOnClickListener(v -> onConfirm.invoke());
        cardsView.removeAllViews();
        if (cardList == null) {
            return;
        }
        for (BankCard card : cardList) {
            SelectableItem item = new SelectableItem(card.getCardId());
            CheckBox cardView = new CheckBox(getContext());
            cardView.setText(card.getTitle());
            cardView.setChecked(selectedItems.contains(item));
            cardView.setOnClickListener(v -> {
                select(item, cardView.isChecked());
                onItemSelected.invoke(item);
            });
            cardsView.addView(cardView);
        }
    }

    @Override
    public void sendInvite(String str, boolean allowCommission, Callback0<Unit> onSuccess) {
        inviteButton.setText(str);
        inviteButton.setVisibility(allowCommission ? VISIBLE : GONE);
        inviteButton.setOnClickListener(v -> onSuccess.invoke());
    }

    @Override
    public void updateList() {
        membersView.requestLayout();
    }

    @Override
    public void showConfirmDialog(Callback1<? super FamilyMember, Unit> onConfirm, String str) {
        new AlertDialog.Builder(getContext())
                .setMessage(str)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm.invoke(familyMember))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void setSelectionEnabled(boolean isSelectionMode) {
        cashlessView.setEnabled(isSelectionMode && cashlessView.getVisibility() == VISIBLE);
        bonusView.setEnabled(isSelectionMode && bonusView.getVisibility() == VISIBLE);
        for (int i = 0; i < cardsView.getChildCount(); i++) {
            cardsView.getChildAt(i).setEnabled(isSelectionMode);
        }
    }

    @Override
    public void setActionsVisible(boolean isVisible) {
        removeButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /** Lists the members; tapping one edits it, its remove button removes it. */
    @Override
    public void showEmployeePicker(List<? extends ClientInfo.Employee> list, Callback1<? super Integer, Unit> onMenuEntrySelected,
                                   Callback1<? super Integer, Unit> onMenuCancelled) {
        onRemoveMember = onMenuCancelled;
        membersView.removeAllViews();
        if (list == null) {
            return;
        }
        for (ClientInfo.Employee employee : list) {
            TextView row = new TextView(getContext());
            row.setPadding(0, 16, 0, 16);
            row.setText(getContext().getString(R.string.family_member_row, employee.getName(), employee.getPhone()));
            row.setOnClickListener(v -> onMenuEntrySelected.invoke(employee.getId()));
            row.setOnLongClickListener(v -> {
                onMenuCancelled.invoke(employee.getId());
                return true;
            });
            membersView.addView(row);
        }
    }

    @Override
    public void setupTopBar(TopBarView topBarView, BackCallback callBack) {
        this.topBarView = topBarView;
        topBarView.setTitle(getContext().getString(R.string.nav_item_favorites_family_msg));
        topBarView.setClickListener(v -> callBack.call());
    }

    @Override
    public void hideEmptyState() {
        membersView.setVisibility(VISIBLE);
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        progressView.setVisibility(isRefreshing && displayMode != DisplayMode.REQUEST ? VISIBLE : GONE);
    }

    @Override
    public void resetInviteForm() {
        nameView.setText("");
        phoneView.setText("");
    }

    @Override
    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public FamilyMember getFamilyMember() {
        return familyMember;
    }

    @Override
    public String getFamilyMemberName() {
        return nameView.getText().toString().trim();
    }

    @Override
    public String getFamilyMemberPhone() {
        return phoneView.getText().toString();
    }

    @Override
    public ArrayList<SelectableItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showContent() {
        mainView.setVisibility(VISIBLE);
    }

    @Override
    public void showRequestSent() {
        requestSentView.setVisibility(VISIBLE);
    }

    @Override
    public boolean hasPendingRequest() {
        return displayMode == DisplayMode.REQUEST;
    }

    @Override
    public void confirmAction(Callback1<? super Boolean, Unit> callback1, boolean allowCommission) {
        confirmToggle(callback1, allowCommission);
    }

    @Override
    public void setCommonLoadProgress(boolean isLoading) {
        progressView.setVisibility(isLoading ? VISIBLE : GONE);
    }

    /** MAIN shows the payment ways and members, INVITE and EDIT the form, REQUEST that it was sent. */
    @Override
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        mainView.setVisibility(displayMode == DisplayMode.MAIN ? VISIBLE : GONE);
        formView.setVisibility(displayMode == DisplayMode.INVITE || displayMode == DisplayMode.EDIT ? VISIBLE : GONE);
        requestSentView.setVisibility(displayMode == DisplayMode.REQUEST ? VISIBLE : GONE);
        if (displayMode == DisplayMode.INVITE) {
            familyMember = null;
        }
    }

    @Override
    public void setFamilyMember(FamilyMember familyMember) {
        this.familyMember = familyMember;
        nameView.setText(familyMember.getName());
        phoneView.setText(familyMember.getPhone());
    }

    @Override
    public void setInviteMemberButtonState(boolean isEnabled) {
        inviteButton.setEnabled(isEnabled);
    }

    @Override
    public void setInviteMemberSendHandler(Callback0<Unit> inviteMemberSendHandler) {
        sendButton.setOnClickListener(v -> inviteMemberSendHandler.invoke());
    }

    @Override
    public void setInviteMemberSendState(boolean isEnabled) {
        sendButton.setEnabled(isEnabled);
    }

    @Override
    public void setPaymentSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    @Override
    public void setSelectedItems(List<SelectableItem> selectedItemList) {
        selectedItems = new ArrayList<>(selectedItemList);
        cashlessView.setChecked(selectedItems.contains(new SelectableItem(CASHLESS)));
        bonusView.setChecked(selectedItems.contains(new SelectableItem(BONUS)));
    }

    @Override
    public void setSendInviteButtonText(String entryText) {
        sendButton.setText(entryText);
    }

    @Override
    public void setTopBarTitle(String title) {
        if (topBarView != null) {
            topBarView.setTitle(title);
        }
    }

    @Override
    public void close() {
        ((Activity) getContext()).finish();
    }

    /** True while a change is on its way: the form cannot be sent again meanwhile. */
    @Override
    public void setInviteButtonVisible(boolean isVisible) {
        sendButton.setEnabled(!isVisible);
    }

    @Override
    public void confirmToggle(Callback1<? super Boolean, Unit> callback1, boolean allowCommission) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.family_account_change_confirm)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback1.invoke(true))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback1.invoke(false))
                .show();
    }

    @Override
    public void resetViewState() {
        progressView.setVisibility(GONE);
        requestSentView.setVisibility(GONE);
        removeButton.setVisibility(GONE);
    }

    @Override
    public void showMainScreen() {
        setDisplayMode(DisplayMode.MAIN);
    }

    @Override
    public void setFamilyMemberChangeListener(Callback1<? super FamilyMember, Unit> onMemberChanged, String phoneMask) {
        phoneView.setHint(phoneMask);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onMemberChanged.invoke(new FamilyMember(getFamilyMemberName(), getFamilyMemberPhone(),
                        familyMember != null ? familyMember.getId() : 0));
            }
        };
        nameView.addTextChangedListener(watcher);
        phoneView.addTextChangedListener(watcher);
    }

    @Override
    public void setCashlessListener(Callback1<? super Boolean, Unit> onToggled, boolean isAvailable) {
        bindToggle(cashlessView, new SelectableItem(CASHLESS), onToggled, isAvailable);
    }

    @Override
    public void setBonusListener(Callback1<? super Boolean, Unit> onToggled, boolean isAvailable) {
        bindToggle(bonusView, new SelectableItem(BONUS), onToggled, isAvailable);
    }

    private void bindToggle(CheckBox view, SelectableItem item, Callback1<? super Boolean, Unit> onToggled, boolean isAvailable) {
        view.setVisibility(isAvailable ? VISIBLE : GONE);
        view.setOnClickListener(v -> {
            select(item, view.isChecked());
            onToggled.invoke(view.isChecked());
        });
    }

    private void select(SelectableItem item, boolean selected) {
        selectedItems.remove(item);
        if (selected) {
            selectedItems.add(item);
        }
    }
}
