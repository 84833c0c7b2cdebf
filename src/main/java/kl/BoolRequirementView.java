package kl;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * A yes/no requirement row: its name and a checkbox.
 */
public class BoolRequirementView extends FrameLayout {

    public BoolRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_bool, this, true);
    }
}
