package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.DateParser;

import fl.StickyHeaderDecoration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * Item decorations shared by the app's lists; and the order chat's message list, whose rows are
 * the client's messages on the right and the driver's on the left, each day's opened by a header
 * row with its date, which also sticks at the top.
 */
public class RecyclerDecorations extends RecyclerView.Adapter<RecyclerDecorations.MessageHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter {

    /**
     * A location sent to the chat: ###{"coords":[lat,lon]}###.
     */
    private static final Pattern COORDS = Pattern.compile("###\\{\"coords\":\\[([^,\\]]+),([^\\]]+)]}###");
    private static final int TYPE_HEADER = 1;

    /**
     * The messages, and the rows: the messages with a day's header before each day's first one.
     * Null until the first messages come.
     */
    private List<ChatMessage> messages;
    private List<ChatMessage> rows;
    private final Set<ChatMessage> headers = Collections.newSetFromMap(new IdentityHashMap<>());
    private MessageActionListener listener;
    private ChatView.WorkMode mode;

    public void setMessageListener(MessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * A running order's chat reports the messages shown as read; a past order's does not.
     */
    public void setMode(ChatView.WorkMode mode) {
        this.mode = mode;
    }

    /**
     * The chat's messages from now on, in the order given; the caller notifies the change.
     */
    public void addMessages(List<ChatMessage> messages) {
        this.messages = new ArrayList<>(messages);
        rows = new ArrayList<>();
        headers.clear();
        String day = null;
        for (ChatMessage message : this.messages) {
            String messageDay = day(message);
            if (rows.isEmpty() || messageDay != null && !messageDay.equals(day)) {
                ChatMessage header = new ChatMessage(null);
                header.setDate(message.getDate());
                headers.add(header);
                rows.add(header);
                day = messageDay;
            }
            rows.add(message);
        }
    }

    /**
     * The rows as shown, headers included, or the messages themselves; null before any messages
     * came.
     */
    public List<ChatMessage> getMessages(boolean rows) {
        return rows && this.rows != null ? new ArrayList<>(this.rows) : messages;
    }

    public ChatMessage getLastMessage() {
        return messages != null && !messages.isEmpty() ? messages.get(messages.size() - 1) : null;
    }

    public ChatMessage getOldestMessage() {
        return messages != null && !messages.isEmpty() ? messages.get(0) : null;
    }

    /**
     * What the message says: a sent location as "lat, lon", anything else as written.
     */
    public String getMessageText(ChatMessage message) {
        String text = message.getText();
        Matcher matcher = text != null ? COORDS.matcher(text) : null;
        return matcher != null && matcher.matches() ? matcher.group(1) + ", " + matcher.group(2) : text;
    }

    private static boolean isLocation(ChatMessage message) {
        return message.getText() != null && COORDS.matcher(message.getText()).matches();
    }

    /**
     * The yyyyMMdd part of the message's server time; null without one.
     */
    private static String day(ChatMessage message) {
        String date = message.getDate();
        return date != null && date.length() >= 8 ? date.substring(0, 8) : null;
    }

    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? TYPE_HEADER : 0;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_HEADER
                ? R.layout.list_item_chat_header : R.layout.list_item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        if (isHeaderPosition(position)) {
            bindHeader(holder.itemView, position);
            return;
        }
        ChatMessage message = rows.get(position);
        boolean mine = message.getSenderType() == ChatMessage.SenderType.CLIENT;
        ((LinearLayout) holder.itemView).setGravity(mine ? Gravity.END : Gravity.START);
        holder.text.setText(getMessageText(message));
        Date date = message.getDate() != null ? DateParser.parse(message.getDate()) : null;
        holder.time.setText(date != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date) : null);
        holder.itemView.setOnClickListener(isLocation(message) && listener != null
                ? v -> listener.onMessageLocation(message.getId()) : null);
        if (listener != null && mode == ChatView.WorkMode.STATE) {
            listener.onMessageRead(message.getId());
        }
    }

    @Override
    public boolean isHeaderPosition(int pos) {
        return rows != null && pos >= 0 && pos < rows.size() && headers.contains(rows.get(pos));
    }

    @Override
    public int getHeaderLayoutRes(int pos) {
        return R.layout.list_item_chat_header;
    }

    /**
     * The header's day, as "14 December".
     */
    @Override
    public void bindHeader(View headerView, int pos) {
        ChatMessage header = rows != null && pos >= 0 && pos < rows.size() ? rows.get(pos) : null;
        Date date = header != null && header.getDate() != null ? DateParser.parse(header.getDate()) : null;
        ((TextView) headerView).setText(date != null
                ? new SimpleDateFormat("d MMMM", Locale.getDefault()).format(date) : null);
    }

    /**
     * The nearest header at or above the row.
     */
    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        int position = itemPosition;
        while (position > 0 && !isHeaderPosition(position)) {
            position--;
        }
        return position;
    }

    public static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        MessageHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.chat_message_text);
            time = itemView.findViewById(R.id.chat_message_time);
        }
    }

    /**
     * What the chat's rows tell the chat screen.
     */
    public interface MessageActionListener {
        void onSheetStateIndex(int state);

        void onMessageRead(long id);

        void onMessageLocation(long messageId);
    }

    /**
     * The same space around every item: {@code vertical} above and below, {@code horizontal} on
     * either side.
     */
    public static class OffsetDecoration extends RecyclerView.ItemDecoration {

        private final int vertical;
        private final int horizontal;

        public OffsetDecoration(int vertical, int horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(horizontal, vertical, horizontal, vertical);
        }
    }

    /**
     * A gap of {@code between} under every item but the last, and {@code side} on the left and
     * right of each item.
     */
    public static class Spacing extends RecyclerView.ItemDecoration {

        private final int between;
        private final int side;

        public Spacing(int between, int side) {
            this.between = between;
            this.side = side;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            outRect.set(side, 0, side, position != RecyclerView.NO_POSITION && position < count - 1 ? between : 0);
        }
    }
}
