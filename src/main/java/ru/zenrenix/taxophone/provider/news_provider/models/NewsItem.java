package ru.zenrenix.taxophone.provider.news_provider.models;

import java.util.Date;

/**
 * A news item or discount of the taxi company, as the server lists it for the client.
 */
public class NewsItem {
    private final Long id;
    private final String title;
    private final String text;
    private final Date date;
    private final String link;
    private final boolean read;
    private final String image;

    /**
     * from and to, the period the company shows the item in, are the server's business and are
     * not kept.
     */
    public NewsItem(Long id, String title, String text, Date date, String link, boolean read, String image, Date from, Integer to) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
        this.link = link;
        this.read = read;
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public String getLink() {
        return link;
    }

    public boolean isRead() {
        return read;
    }

    public String getImageUrl() {
        return image;
    }
}
