/*
 * View contract for the family screen. The presenter drives it through display modes, list
 * updates, dialogs and progress flags, and reads back form state such as the member's name and
 * phone and the selected items. User actions reach the presenter through Callback0 and Callback1
 * handlers, which return kotlin Unit.
 */
package app.family;

import callbacks.Callback0;
import callbacks.Callback1;

import java.util.ArrayList;
import java.util.List;

import mvp.BackCallback;

import kotlin.Unit;

import familydata.FamilyMember;
import familydata.SelectableItem;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FamilyView2 {

    /**
     * The dialog reports a chosen SelectableItem through onItemSelected and confirmation through
     * onConfirm. The remaining arguments supply its text, flags and the list of bank cards.
     */
    void showPaymentDialog(Callback1<? super SelectableItem, Unit> onItemSelected, Callback0<Unit> onConfirm, boolean showCommission, String title, String totalPrice, String commission, boolean showCardOnFile, boolean cardDefault, List<? extends BankCard> cardList, boolean showConfirmButton, String cancelText, String confirmText);

    void sendInvite(String str, boolean allowCommission, Callback0<Unit> onSuccess);

    void updateList();

    void showConfirmDialog(Callback1<? super FamilyMember, Unit> onConfirm, String str);

    boolean isEditable();

    void setSelectionEnabled(boolean isSelectionMode);

    void setActionsVisible(boolean isVisible);

    /**
     * Both callbacks receive an Integer, one when an entry is selected and one when the picker is
     * cancelled.
     */
    void showEmployeePicker(List<? extends ClientInfo.Employee> list, Callback1<? super Integer, Unit> onMenuEntrySelected, Callback1<? super Integer, Unit> onMenuCancelled);

    void setupTopBar(TopBarView topBarView, BackCallback callBack);

    void hideEmptyState();

    void setRefreshing(boolean isRefreshing);

    void resetInviteForm();

    DisplayMode getDisplayMode();

    FamilyMember getFamilyMember();

    String getFamilyMemberName();

    String getFamilyMemberPhone();

    ArrayList<SelectableItem> getSelectedItems();

    void showMessage(String message);

    void showContent();

    void showRequestSent();

    boolean hasPendingRequest();

    /**
     * The callback receives a Boolean, and allowCommission is passed along with it; confirmToggle
     * below takes the same arguments.
     */
    void confirmAction(Callback1<? super Boolean, Unit> callback1, boolean allowCommission);

    void setCommonLoadProgress(boolean isLoading);

    void setDisplayMode(DisplayMode displayMode);

    void setFamilyMember(FamilyMember familyMember);

    void setInviteMemberButtonState(boolean isEnabled);

    void setInviteMemberSendHandler(Callback0<Unit> inviteMemberSendHandler);

    void setInviteMemberSendState(boolean isEnabled);

    void setPaymentSubtitle(String subtitle);

    void setSelectedItems(List<SelectableItem> selectedItemList);

    void setSendInviteButtonText(String entryText);

    void setTopBarTitle(String title);

    void close();

    void setInviteButtonVisible(boolean isVisible);

    void confirmToggle(Callback1<? super Boolean, Unit> callback1, boolean allowCommission);

    /**
     * The four states set through setDisplayMode and read back through getDisplayMode.
     */
    public static enum DisplayMode {
            MAIN,
            INVITE,
            EDIT,
            REQUEST;
    }

    void resetViewState();

    void showMainScreen();

    /**
     * The callback receives the form's member each time its name or phone changes; phoneMask is
     * the phone's expected form.
     */
    void setFamilyMemberChangeListener(Callback1<? super FamilyMember, Unit> onMemberChanged, String phoneMask);

    /**
     * Each toggle listener takes a Boolean callback plus an availability flag, and the bonus
     * listener below has the same form.
     */
    void setCashlessListener(Callback1<? super Boolean, Unit> onToggled, boolean isAvailable);

    void setBonusListener(Callback1<? super Boolean, Unit> onToggled, boolean isAvailable);
}
