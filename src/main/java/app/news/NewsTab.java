/*
 * Tells which of the two news tabs a list belongs to. It is passed to showNews.
 */
package app.news;

public enum NewsTab {
    DEFAULT,
    DISCOUNTS
}
