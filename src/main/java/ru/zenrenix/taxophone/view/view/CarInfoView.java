package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import crew.Crew;

/**
 * The chosen crew's car: its description and number on one line, e.g. "White Skoda Octavia, A123BC".
 */
public class CarInfoView extends AppCompatTextView {

    public enum DisplayType {
        SELECT
    }

    private DisplayType displayType = DisplayType.SELECT;

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * A null crew, or one with neither description nor number, leaves the view empty.
     */
    public void setSelectedCrew(Crew crew) {
        if (crew == null) {
            setText(null);
            return;
        }
        String car = crew.getCarDescription();
        String number = crew.getNumber();
        if (TextUtils.isEmpty(car)) {
            setText(number);
        } else if (TextUtils.isEmpty(number)) {
            setText(car);
        } else {
            setText(car + ", " + number);
        }
    }

    /**
     * Lets go of the crew shown: the view is empty again.
     */
    public void release() {
        setText(null);
    }
}
