package kl;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * A text requirement row: its name and a field for the text.
 */
public class TextRequirementView extends FrameLayout {

    public TextRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_requirement_text, this, true);
    }
}
