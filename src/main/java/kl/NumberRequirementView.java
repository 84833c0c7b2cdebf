package kl;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * A number requirement row: its name and the value between minus and plus buttons.
 */
public class NumberRequirementView extends FrameLayout {

    public NumberRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_number, this, true);
    }
}
