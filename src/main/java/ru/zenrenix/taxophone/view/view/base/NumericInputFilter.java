package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only digits into a field such as an entrance or apartment number; anything else typed or
 * pasted is dropped.
 */
public class NumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9' || acceptedChars.indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        return kept.length() == end - start ? null : kept;
    }

    private String acceptedChars = "";

    /**
     * Characters let in besides digits, e.g. a number's minus sign and grouping separator.
     */
    public void setAcceptedChars(String acceptedChars) {
        this.acceptedChars = acceptedChars;
    }
}
