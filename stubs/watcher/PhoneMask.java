// Stand-in for a slot text-mask library (not served), shrunk name: a mask kept on a text field.
package watcher;

import android.widget.TextView;

import mask.SlotListener;

public interface PhoneMask {
    void attachTo(TextView view);

    void setSlotListener(SlotListener listener);
}
