/*
 * Custom-layout dialog telling the user the order was aborted, with one button. onCreateView
 * inflates the layout, drops the title bar and fills in the title, the message and an upper-cased
 * button label. onResume sizes the window to 90% of the screen width over a transparent
 * background. The button reports onOrderAbortedConfirmed to the listener passed at construction,
 * if there is one, and dismisses.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import base.BaseDialogFragment;
import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

/** Диалог, уведомляющий о том, что заказ прерван */
public class OrderAbortedDialog extends BaseDialogFragment {

    /**
     * Final and set only by a constructor; the no-argument constructor leaves it null, so that
     * instance just dismisses on click.
     */
    private final OrderAbortedListener listener;

    /**
     * The fully qualified class name in upper case: app.dialogs.OrderAbortedDialog becomes
     * APP.DIALOGS.ORDERABORTEDDIALOG.
     */
    public static final String TAG = OrderAbortedDialog.class.getName().toUpperCase();

    public OrderAbortedDialog() {
        this(null);
    }

    public OrderAbortedDialog(OrderAbortedListener listener) {
        this.listener = listener;
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.tm_key_error_dialog_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(R.string.tm_key_error_dialog_msg);
        TextView btn = view.findViewById(R.id.order_aborted_btn);
        // getText returns a CharSequence; turning it into a String drops any styling, and the
        // upper-casing uses the default locale.
        btn.setText(getText(R.string.app_error_dialog_btn).toString().toUpperCase());
        btn.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        if (listener != null) {
            listener.onOrderAbortedConfirmed();
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dialog_order_aborted, container, true);

        // Removes the title bar so that only the layout's own title view shows.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Example: a screen width of 1080 gives 972; the height follows the content.
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        // A transparent window background lets the layout's own background show without the
        // default frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public interface OrderAbortedListener {
        void onOrderAbortedConfirmed();
    }

}
