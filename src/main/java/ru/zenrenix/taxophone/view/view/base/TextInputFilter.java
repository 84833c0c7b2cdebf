package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;

import app.order.OrderManager;

/**
 * Holds a chat message to the length the company allows; typing past it is cut there.
 */
public class TextInputFilter extends InputFilter.LengthFilter {

    public TextInputFilter() {
        super(OrderManager.getInstance().getMaxMessageLength());
    }
}
