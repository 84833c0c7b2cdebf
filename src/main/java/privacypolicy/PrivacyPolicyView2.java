/*
 * Screen operations for the privacy policy: top bar setup, showing styled text, and a dialog that
 * takes the text and a no-argument Kotlin callback.
 */
package privacypolicy;

import android.text.Spanned;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import mvp.BackCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface PrivacyPolicyView2 {

  void initTopBar(TopBarView topBar, BackCallback backOrButtonCallback, String title, boolean backButtonVisible);

  void showText(Spanned spannedText);

  void showDialog(final Spanned spannedPrivacyPolicyText,
      final Function0<Unit> privacyPolicyAcceptedCallback);
}
