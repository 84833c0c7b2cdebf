package ru.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The favourite screen's address field: the typed text, a clear button and the keyboard's done.
 */
public class FavoriteAddressEditTextView extends FrameLayout {

    public FavoriteAddressEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface AddressChangeListener {
        void onTextChanged();

        void onClearClick();

        void onDoneClick();
    }
}
