/*
 * Binds an inflated editor screen and keeps typed references to its input field, result text,
 * toolbar, progress bar and image buttons. bind looks up fifteen child views by id, including
 * layout containers, and passes them with the root to the constructor, which assigns them to
 * public final fields. Lookups are typed by the constructor parameter they fill, so a view of the
 * wrong class in the layout throws a ClassCastException during bind.
 */
package com.photo.translation.databinding;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.cylerex.translate.base.view.MaxHeightScrollView;
import com.photo.translation.R;

public final class EditorScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final AppCompatImageButton contrastEdit;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final AppCompatImageButton copyActive;

  @NonNull
  public final AppCompatEditText inputEditText;

  @NonNull
  public final AppCompatImageButton copyResult;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Pairing is positional: the fifth argument, from progress_bar, becomes progressBar, and the
   * seventh, from input_edit_text, becomes inputEditText, so the lookup order in bind must follow
   * this parameter list exactly.
   */
  public EditorScreenBinding(@NonNull ConstraintLayout root, @NonNull ConstraintLayout contentLayout,
      @NonNull AppCompatImageButton contrastEdit, @NonNull ConstraintLayout footerLayout,
      @NonNull ContentLoadingProgressBar progressBar, @NonNull AppCompatImageButton copyActive,
      @NonNull AppCompatEditText inputEditText, @NonNull MaxHeightScrollView historyView,
      @NonNull AppCompatImageButton copyResult, @NonNull ScrollView resultLayout,
      @NonNull TextView resultText, @NonNull TextView title, @NonNull TextView subTitle,
      @NonNull TextView historyText, @NonNull MaterialToolbar toolbar, @NonNull View topShadowView) {
    this.root = root;
    this.contrastEdit = contrastEdit;
    this.progressBar = progressBar;
    this.copyActive = copyActive;
    this.inputEditText = inputEditText;
    this.copyResult = copyResult;
    this.resultText = resultText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the view that was passed to bind.
    return root;
  }

  @NonNull
  public static EditorScreenBinding bind(@NonNull View rootView) {
    // The cast is the first argument and runs before any lookup, so a layout whose root element is
    // not a ConstraintLayout throws before any child is searched.
    return new EditorScreenBinding((ConstraintLayout) rootView,
        rootView.findViewById(R.id.content_layout), rootView.findViewById(R.id.contrast_edit),
        rootView.findViewById(R.id.footer_layout), rootView.findViewById(R.id.progress_bar),
        rootView.findViewById(R.id.copy_active), rootView.findViewById(R.id.input_edit_text),
        rootView.findViewById(R.id.history_view), rootView.findViewById(R.id.copy_result),
        rootView.findViewById(R.id.result_layout), rootView.findViewById(R.id.result_text),
        rootView.findViewById(R.id.title), rootView.findViewById(R.id.sub_title),
        rootView.findViewById(R.id.history_text), rootView.findViewById(R.id.toolbar),
        rootView.findViewById(R.id.top_shadow_view));
  }

}
