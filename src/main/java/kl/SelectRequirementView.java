package kl;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * A requirement row whose value is picked from a list or a calendar: its name, the value and an arrow.
 */
public class SelectRequirementView extends FrameLayout {

    public SelectRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_select, this, true);
    }
}
