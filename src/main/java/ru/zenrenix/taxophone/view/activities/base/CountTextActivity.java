/*
 * Shows a counter in a TextView: a count of zero with the family invite available becomes a plus
 * sign at the invite size, and any other count shows as its number at the small text size.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.util.TypedValue;
import android.widget.TextView;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseMainMenuView;

public class CountTextActivity extends BaseMainMenuView {

  protected void setCountText(int count, TextView countText) {
    String text = String.valueOf(count);

    if (count == 0 && AppPreferences.getInstance().isFamilyInviteAvailable()) {
      countText.setText("＋");
      // COMPLEX_UNIT_PX is used because getDimension already returns the dimension converted to
      // pixels, so no second scaling is applied.
      countText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.family_invite_comment_size));
    } else {
      countText.setText(text);
      countText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.small_text_size));
    }
  }
}
