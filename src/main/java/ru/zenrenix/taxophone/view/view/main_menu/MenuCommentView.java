/*
 * Holds the order comment field. On each onContentReady it fills the field from OrderManager or
 * from the order being edited, stops the window from adjusting for the keyboard, and toggles the
 * keyboard when the view is shown. Soft input goes back to pan mode when the view leaves the
 * window. The Done key and submitComment both report to the Listener, and the caller reads the
 * text back through getOrderComment. setWorkMode and setUpdatedOrder pick the comment source and
 * take effect on the next onContentReady.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.order.OrderManager;

import app.order2.PreliminaryOrder;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class MenuCommentView extends BaseOverScrollView {

    /**
     * UNCREATED_ORDER reads the comment from OrderManager, and CREATED_ORDER reads it from
     * updatedOrder.
     */
    private OrderState workMode = OrderState.UNCREATED_ORDER;
    private PreliminaryOrder updatedOrder;
    private TextView titleView;
    private EditText commentEdit;
    /**
     * When null, Done is still consumed but nothing is reported.
     */
    private Listener listener;

    public MenuCommentView(Context context) {
        super(context);
        initViews();
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void updateCommentVisibility() {
        // The field is visible if either OrderManager or the preferences enable comments.
        // INVISIBLE keeps its space. This is evaluated only once, during initViews.
        final int visibility = (OrderManager.getInstance().isCommentEnabled() ||
                AppPreferences.getInstance().isOrderCommentEnabled()) ? VISIBLE : INVISIBLE;

        commentEdit.setVisibility(visibility);
        commentEdit.setHint(R.string.finish_order_comment_hint);
    }

    private void setAdjustNothingMode() {
        Context context = getContext();

        // Soft input mode is changed only when the host is MainActivity. Any other context is left
        // untouched.
        if (context instanceof MainActivity) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void resetSoftInputMode() {
        Context context = getContext();

        if (context instanceof MainActivity) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.setSoftInputMode(SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void bindEditorAction() {
        commentEdit.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(textView, actionId, event));
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);

        titleView = findViewById(R.id.view_title);
        commentEdit = findViewById(R.id.menu_comment);
        // A Done action together with a plain text input type makes the keyboard offer the Done
        // key that onEditorAction handles.
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        updateCommentVisibility();
        bindEditorAction();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Done is consumed whether or not a listener is set. Other actions return false so default
        // handling continues.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onSubmit();
            }

            return true;
        }

        return false;
    }

    private void restoreComment() {
        // The cursor is placed after the restored text so typing continues at its end.
        if (workMode == OrderState.UNCREATED_ORDER) {
            commentEdit.setText(OrderManager.getInstance().getOrderComment());
            commentEdit.setSelection(OrderManager.getInstance().getOrderComment().length());
        } else if (workMode == OrderState.CREATED_ORDER) {
            // A created order with a missing order or a null comment gets an empty field.
            if (updatedOrder != null) {
                String comment = updatedOrder.getComment();

                if (comment != null) {
                    commentEdit.setText(comment);
                    commentEdit.setSelection(comment.length());
                    return;
                }
            }

            commentEdit.setText(null);
        }
    }

    public void refreshHint() {
        // Sets the title above the field, not the hint, with every ellipsis character removed.
        String text = getResources().getString(R.string.finish_order_comment_hint);

        if (text.contains("\u2026")) {
            text = text.replaceAll("\u2026", "");
        }

        titleView.setText(text);
    }

    public String getOrderComment() {
        // Trims the text, so "  late  " becomes "late" and a field holding only spaces returns an
        // empty string.
        return commentEdit.getText().toString().trim();
    }

    public PreliminaryOrder getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pan mode is restored before the superclass detaches the view.
        resetSoftInputMode();
        super.onDetachedFromWindow();
    }

    @Override
    public void onContentReady() {
        restoreComment();
        // Adjust-nothing is set on each call, since detaching from the window switches the mode
        // back to pan.
        setAdjustNothingMode();
        // The keyboard is toggled and focus requested only while the view is actually on screen.
        if (isShown()) {
            toggleSoftKeyboard();
            commentEdit.requestFocus();
        }

        refreshHint();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(OrderState workMode) {
        this.workMode = workMode;
    }

    public void clearComment() {
        commentEdit.setText(null);
    }

    public boolean submitComment() {
        // Reports only when a listener exists and the view has been laid out. The return value
        // tells the caller whether the submit was handled.
        if (listener != null && isLaidOutCompat()) {
            listener.onSubmit();
            return true;
        }

        return false;
    }

    public enum OrderState {
        UNCREATED_ORDER, CREATED_ORDER
    }

    public interface Listener {
        void onSubmit();
    }
}
