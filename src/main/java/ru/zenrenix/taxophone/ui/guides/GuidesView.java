/*
 * Shows one entry of a string-array resource at a time and labels its button as next or done
 * depending on whether later pages exist; page numbers come from the caller.
 */
package ru.zenrenix.taxophone.ui.guides;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * One guide page at a time, with the button to the next one.
 */
public class GuidesView extends LinearLayout {
    private final String[] pages;
    private final TextView text;
    private final Button next;

    public GuidesView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_guides_view, this, true);
        pages = context.getResources().getStringArray(R.array.guides_pages);
        text = findViewById(R.id.guides_text);
        next = findViewById(R.id.guides_next);
    }

    public int getPageCount() {
        return pages.length;
    }

    public void showPage(int page) {
        // page must be between 0 and getPageCount() - 1, otherwise an
        // ArrayIndexOutOfBoundsException is thrown. With three pages, page 1 shows next and page 2
        // shows done.
        text.setText(pages[page]);
        next.setText(page + 1 < pages.length ? R.string.guides_next : R.string.guides_done);
    }

    public void setOnNextClick(OnClickListener listener) {
        next.setOnClickListener(listener);
    }
}
