/*
 * Sets a SelectLangActivity's container and top bar fields from the views with those ids under the
 * given root.
 */
package ru.zenrenix.taxophone.ui.select_lang;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import binder.ViewFinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds each SelectLangActivity field to the view with the matching id under the given root.
 */
public final class SelectLangActivity_ViewBinding implements Unbinder {
  private SelectLangActivity target;

  public SelectLangActivity_ViewBinding(SelectLangActivity target, View view) {
    this.target = target;

    target.container = ViewFinder.findRequiredViewAsType(view, R.id.container, "field 'container'", ViewGroup.class);
    target.topBarView = ViewFinder.findRequiredViewAsType(view, R.id.top_bar_view, "field 'topBarView'", TopBarView.class);
  }

  @Override
  public void unbind() {
    // Only the reference to the activity is dropped; its container and topBarView fields keep
    // their views, and a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }

}
