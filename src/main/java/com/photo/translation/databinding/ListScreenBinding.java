/*
 * Gives typed access to a list screen's recycler view, empty-state text and toolbar. bind takes an
 * already inflated root, which must be a ConstraintLayout, looks up its children by id and passes
 * them in order to the constructor, which fixes them in final fields.
 */
package com.photo.translation.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.photo.translation.R;

public final class ListScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialToolbar toolbar;

  public ListScreenBinding(@NonNull ConstraintLayout root,
      @NonNull RecyclerView recyclerView, @NonNull TextView emptyText, @NonNull TextView subTitle,
      @NonNull MaterialToolbar toolbar) {
    this.root = root;
    this.recyclerView = recyclerView;
    this.emptyText = emptyText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  @NonNull
  public static ListScreenBinding bind(@NonNull View rootView) {
    // The sub_title lookup must stay between empty_text and toolbar to line up with the
    // constructor's parameter order.
    return new ListScreenBinding((ConstraintLayout) rootView,
        rootView.findViewById(R.id.recycler_view), rootView.findViewById(R.id.empty_text),
        rootView.findViewById(R.id.sub_title), rootView.findViewById(R.id.toolbar));
  }

}
