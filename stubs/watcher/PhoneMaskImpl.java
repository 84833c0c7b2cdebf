// Stand-in for a slot text-mask library (not served), shrunk name: formats a field's text by its mask as it is typed.
package watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import mask.SlotList;
import mask.SlotListener;

public class PhoneMaskImpl implements PhoneMask, TextWatcher {
    private final SlotList mask;
    private SlotListener listener;
    private String before = "";
    private boolean formatting;

    public PhoneMaskImpl(SlotList mask) {
        this.mask = mask;
    }

    @Override
    public void attachTo(TextView view) {
        view.addTextChangedListener(this);
    }

    @Override
    public void setSlotListener(SlotListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        before = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (formatting || (listener != null && listener.acceptChange(before, text.toString()))) return;
        String formatted = mask.format(text);
        formatting = true;
        if (!formatted.contentEquals(text)) text.replace(0, text.length(), formatted);
        formatting = false;
        if (listener != null) listener.onTextFormatted(this, formatted);
    }
}
