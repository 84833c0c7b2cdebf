/*
 * Draws a pinned section header over the top of a RecyclerView. On each draw pass it takes the
 * adapter position of the first visible child, asks the adapter for that item's header position,
 * then inflates, binds, measures and lays out a new header view at the top. If the child crossing
 * the header's bottom edge is itself a header, the pinned header is drawn shifted up so that child
 * appears to push it off. measureHeader stores headerHeight, which findStickyChild then reads, so
 * measuring must come first.
 */
package fl;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderAdapter adapter;
    /**
     * Height of the header measured most recently, written during each draw pass before
     * findStickyChild runs.
     */
    private int headerHeight;

    public interface StickyHeaderAdapter {
        boolean isHeaderPosition(int pos);
        int getHeaderLayoutRes(int pos);
        void bindHeader(View headerView, int pos);
        int getHeaderPositionForItem(int itemPosition);
    }

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        View topChild = parent.getChildAt(0);
        if (topChild == null) return;

        int topChildPosition = parent.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) return;

        int headerPos = adapter.getHeaderPositionForItem(topChildPosition);

        // The header is inflated and bound again on every frame; no view is cached between passes.
        View currentHeader = createHeaderView(headerPos, parent);
        measureHeader(parent, currentHeader);

        View childInContact = findStickyChild(parent, currentHeader.getBottom(), headerPos);

        if (childInContact != null &&
                adapter.isHeaderPosition(parent.getChildAdapterPosition(childInContact))) {
            drawPushedHeader(c, currentHeader, childInContact);
        } else {
            drawNormalHeader(c, currentHeader);
        }
    }

    private View createHeaderView(int pos, RecyclerView parent) {
        int layoutRes = adapter.getHeaderLayoutRes(pos);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        adapter.bindHeader(header, pos);
        return header;
    }

    private void measureHeader(RecyclerView parent, View header) {
        // The width is exactly the RecyclerView's width and the height is unspecified, so the
        // header takes its content height. getChildMeasureSpec then subtracts the parent's
        // padding.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);

        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        // Laying out at the origin makes the header's bottom equal to its measured height. The
        // same expression stores that height in headerHeight.
        header.layout(0, 0, header.getMeasuredWidth(), headerHeight = header.getMeasuredHeight());
    }

    /**
     * Returns the first child, in layout order, whose top is at or above the header's bottom and
     * whose adjusted bottom lies below it, or null if no child crosses that line.
     */
    private View findStickyChild(RecyclerView parent, int headerBottom, int headerPos) {
        View result = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            int translateY = 0;

            // Для чужого заголовка учитываем разницу между высотой закрепленного заголовка и его высотой
            if (headerPos != i && adapter.isHeaderPosition(parent.getChildAdapterPosition(child))) {
                // Example: a 48 px pinned header and a 40 px header child give translateY 8, so
                // that child's bottom is counted 8 px lower.
                translateY = headerHeight - child.getHeight();
            }

            // Поправка применяется только к элементам, не ушедшим за верхнюю границу
            int effectiveBottom = child.getTop() > 0 ? child.getBottom() + translateY : child.getBottom();

            // Элемент пересекает нижнюю границу закрепленного заголовка
            if (effectiveBottom > headerBottom && child.getTop() <= headerBottom) {
                result = child;
                break;
            }
        }
        return result;
    }

    private void drawPushedHeader(Canvas c, View header, View nextHeader) {
        // Example: the next header's top at 30 px and a 48 px pinned header give an offset of -18,
        // so the pinned header is drawn 18 px above the top edge.
        int nextHeaderOffset = nextHeader.getTop() - header.getHeight();
        // Saving and restoring the canvas keeps the translation from affecting later drawing.
        int restoreCount = c.save();
        c.translate(0, nextHeaderOffset);
        header.draw(c);
        c.restoreToCount(restoreCount);
    }

    private void drawNormalHeader(Canvas c, View header) {
        int restoreCount = c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restoreToCount(restoreCount);
    }
}
