/*
 * Carries a company's seven messenger links, fixed at construction, plus a phone and an e-mail
 * that are set afterwards through setters and may stay null. isEmpty looks only at the links, so a
 * caller can tell whether any messenger is offered even when a phone or e-mail is present.
 */
package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import android.text.TextUtils;

/**
 * The company's messenger links from its settings (any may be null), and the phone and e-mail the
 * contacts screen shows beside them.
 */
public class ChatsLinks {
    /**
     * Fixed at construction; each link may be null or empty, and isEmpty counts both as absent.
     */
    private final String whatsAppChat;
    private final String viberChat;
    private final String telegramChat;
    private final String vkChat;
    private final String okChat;
    private final String facebookChat;
    private final String instagramChat;
    /**
     * Phone and mail are not constructor arguments; they stay null until setPhone or setMail is
     * called.
     */
    private String phone;
    private String mail;

    public ChatsLinks(String whatsAppChat, String viberChat, String telegramChat, String vkChat,
                      String okChat, String facebookChat, String instagramChat) {
        this.whatsAppChat = whatsAppChat;
        this.viberChat = viberChat;
        this.telegramChat = telegramChat;
        this.vkChat = vkChat;
        this.okChat = okChat;
        this.facebookChat = facebookChat;
        this.instagramChat = instagramChat;
    }

    public String getWhatsAppChat() {
        return whatsAppChat;
    }

    public String getViberChat() {
        return viberChat;
    }

    public String getTelegramChat() {
        return telegramChat;
    }

    public String getVkChat() {
        return vkChat;
    }

    public String getOkChat() {
        return okChat;
    }

    public String getFacebookChat() {
        return facebookChat;
    }

    public String getInstagramChat() {
        return instagramChat;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * True when the company gives no messenger link; phone and e-mail don't count.
     */
    public boolean isEmpty() {
        // TextUtils.isEmpty treats null and "" alike, so a link given as an empty string still
        // leaves the result true; one non-empty link among the seven makes it false.
        return TextUtils.isEmpty(whatsAppChat) && TextUtils.isEmpty(viberChat)
                && TextUtils.isEmpty(telegramChat) && TextUtils.isEmpty(vkChat)
                && TextUtils.isEmpty(okChat) && TextUtils.isEmpty(facebookChat)
                && TextUtils.isEmpty(instagramChat);
    }
}
