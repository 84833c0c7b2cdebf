/*
 * A NewsItem with a mutable selection flag that is set at construction and changed later through
 * setSelected.
 */
package app.news;

import java.util.Date;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public final class SelectableNewsItem extends NewsItem {
    private boolean selected;

    /**
     * selected sits between image and from in the argument list and is not passed to super, so the
     * superclass never sees it.
     */
    public SelectableNewsItem(Long id, String title, String text, Date date, String link, boolean read, String image, boolean selected, Date from, Integer to) {
        super(id, title, text, date, link, read, image, from, to);
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean select) {
        selected = select;
    }
}
