/*
 * The privacy policy presenter shows content, opens a screen and sets up the top bar. It reports
 * whether the policy is required, stores its status, and holds a Callback for onAccepted.
 */
package privacypolicy;

import mvp.BackCallback;
import mvp.MvpView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface PrivacyPolicyPresenter extends MvpView<PrivacyPolicyView2> {
  void showContent();

  void openScreen(AppCompatActivity host, Class<?> descriptor);

  void setupTopBar(TopBarView topBar, BackCallback backCallback);

  void setCallback(Callback callback);

  boolean isPolicyRequired();

  void setPolicyStatus(PrivacyPolicyStatus policyStatus);

  interface Callback {
    void onAccepted();
  }
}
