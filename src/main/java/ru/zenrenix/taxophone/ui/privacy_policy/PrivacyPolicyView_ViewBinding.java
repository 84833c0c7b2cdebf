/*
 * Fills a PrivacyPolicyView's scroll view, header and content texts and accept button with views
 * found under the given root, all in the constructor. Unbind sets those four fields back to null
 * after clearing the stored target, so calling it twice throws.
 */
package ru.zenrenix.taxophone.ui.privacy_policy;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import binder.ViewFinder;

import ru.zenrenix.taxophone.R;

/**
 * Binds each PrivacyPolicyView field to the view with the matching id under the given root.
 */
public final class PrivacyPolicyView_ViewBinding implements Unbinder {
  private PrivacyPolicyView target;

  public PrivacyPolicyView_ViewBinding(PrivacyPolicyView target, View view) {
    this.target = target;

    // These ids are camel case, unlike the snake-case ids in the other bindings; a renamed id has
    // to be renamed here as well.
    target.scrollView = ViewFinder.findRequiredViewAsType(view, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.policyHeader = ViewFinder.findRequiredViewAsType(view, R.id.policyHeader, "field 'policyHeader'", TextView.class);
    target.policyContent = ViewFinder.findRequiredViewAsType(view, R.id.policyContent, "field 'policyContent'", TextView.class);
    target.acceptButton = ViewFinder.findRequiredViewAsType(view, R.id.acceptButton, "field 'acceptButton'", Button.class);
  }

  @Override
  public void unbind() {
    PrivacyPolicyView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.policyHeader = null;
    target.policyContent = null;
    target.acceptButton = null;
  }

}
