package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * A message of an order's chat between the client and the driver. Messages are numbered by the
 * order server in the order they came; one being written has no number yet.
 */
public class ChatMessage {

    public enum SenderType {
        @SerializedName("client") CLIENT,
        @SerializedName("driver") DRIVER
    }

    public enum Status {
        SENDING, SENT, ERROR
    }

    @SerializedName("id")
    private long id;
    @SerializedName("text")
    private String text;
    @SerializedName("from")
    private SenderType senderType;
    @SerializedName("to")
    private SenderType recipientType;
    @SerializedName("time")
    private String date;
    /** Grows when the message is edited. */
    @SerializedName("version")
    private int version;
    private transient Status status = Status.SENT;

    public ChatMessage(String text) {
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setRecipientType(SenderType recipientType) {
        this.recipientType = recipientType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getVersion() {
        return version;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
