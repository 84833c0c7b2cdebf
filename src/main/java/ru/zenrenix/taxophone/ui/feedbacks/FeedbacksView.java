/*
 * Builds a vertical list of tappable text rows from a ChatsLinks object, one row per non-empty
 * link, in a fixed order from phone and mail through the messenger chats. Each call to
 * showChatsLinks clears the old rows first, so the view holds only the latest links. A tap hands
 * that row's MessengerType to the callback that came with those links. Messages from the caller
 * appear as short toasts.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chatlinks.FeedbacksViewContract;
import app.chatlinks.MessengerType;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

/**
 * One row for each way the company can be reached; a tapped row reports its channel.
 */
public class FeedbacksView extends LinearLayout implements FeedbacksViewContract {

    public FeedbacksView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void showChatsLinks(Function1<? super MessengerType, Unit> onClick, ChatsLinks links) {
        // Old rows are dropped first, so repeated calls never stack duplicates; with null links
        // the view stays empty.
        removeAllViews();
        if (links == null) {
            return;
        }
        addRow(links.getPhone(), MessengerType.PHONE, onClick);
        addRow(links.getMail(), MessengerType.MAIL, onClick);
        addRow(links.getWhatsAppChat(), MessengerType.WHATSAPP, onClick);
        addRow(links.getViberChat(), MessengerType.VIBER, onClick);
        addRow(links.getTelegramChat(), MessengerType.TELEGRAM, onClick);
        addRow(links.getOkChat(), MessengerType.OK, onClick);
        addRow(links.getVkChat(), MessengerType.VK, onClick);
        addRow(links.getInstagramChat(), MessengerType.INSTAGRAM, onClick);
        addRow(links.getFacebookChat(), MessengerType.FACEBOOK, onClick);
    }

    private void addRow(String link, MessengerType type, Function1<? super MessengerType, Unit> onClick) {
        // Null or empty links get no row, so a company with only a phone number shows a single
        // row.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        TextView row = new TextView(getContext());
        // Converts 16dp to pixels: at a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(link);
        // The lambda captures the channel type, not the link text, so the callback alone decides
        // what to open.
        row.setOnClickListener(v -> onClick.invoke(type));
        addView(row);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
