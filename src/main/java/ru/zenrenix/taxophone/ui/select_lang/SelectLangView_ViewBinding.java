/*
 * Sets SelectLangView's languagesRecyclerView to the RecyclerView with id languages_list under the
 * given root. Unbind drops only the stored reference, leaving that field set, and throws if the
 * reference is already gone.
 */
package ru.zenrenix.taxophone.ui.select_lang;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import binder.ViewFinder;

import ru.zenrenix.taxophone.R;

/**
 * Binds SelectLangView's list field to the view with its id under the given root.
 */
public final class SelectLangView_ViewBinding implements Unbinder {
  private SelectLangView target;

  public SelectLangView_ViewBinding(SelectLangView target, View view) {
    this.target = target;

    target.languagesRecyclerView = ViewFinder.findRequiredViewAsType(view, R.id.languages_list, "field 'languagesRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }

}
