/*
 * Binds an already inflated camera screen so its controls can be used through typed fields. bind
 * casts the given root to ConstraintLayout, looks up each child by id and passes the results to
 * the constructor in one fixed order. The constructor copies them into public final fields that do
 * not change afterwards. Each lookup is typed by the parameter it fills, so a layout view of a
 * different class fails with a ClassCastException inside bind.
 */
package com.photo.translation.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cylerex.translate.base.view.AntiShakeCheckBox;
import com.cylerex.translate.base.view.CaptureButton;
import com.cylerex.translate.camera.view.CameraView;
import com.photo.translation.R;

public final class CameraScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final CaptureButton captureButton;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final TextView failToastText;

  @NonNull
  public final AppCompatImageView overlay;

  @NonNull
  public final AppCompatImageButton ivExchange;

  @NonNull
  public final AppCompatImageView galleryImage;

  @NonNull
  public final AppCompatImageView ivPreview;

  @NonNull
  public final ConstraintLayout failToast;

  @NonNull
  public final AppCompatImageView closeImage;

  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final LottieAnimationView lottieView;

  @NonNull
  public final AntiShakeCheckBox torchSelector;

  @NonNull
  public final TextView tvSourceLanguage;

  @NonNull
  public final TextView tvTargetLanguage;

  /**
   * Arguments are matched purely by position, so reordering either this parameter list or the
   * lookups in bind puts a view into the wrong field without any error as long as the types still
   * fit.
   */
  public CameraScreenBinding(@NonNull ConstraintLayout root,
      @NonNull ConstraintLayout overlayLayout, @NonNull CaptureButton captureButton,
      @NonNull LinearLayout bottomPanel, @NonNull TextView failToastText,
      @NonNull AppCompatImageView overlay, @NonNull AppCompatImageButton ivExchange,
      @NonNull AppCompatImageView galleryImage, @NonNull AppCompatImageView ivPreview,
      @NonNull ConstraintLayout failToast, @NonNull AppCompatImageView closeImage,
      @NonNull CameraView cameraView, @NonNull LottieAnimationView lottieView,
      @NonNull AntiShakeCheckBox torchSelector, @NonNull TextView tvSourceLanguage,
      @NonNull TextView tvTargetLanguage) {
    this.root = root;
    this.captureButton = captureButton;
    this.bottomPanel = bottomPanel;
    this.failToastText = failToastText;
    this.overlay = overlay;
    this.ivExchange = ivExchange;
    this.galleryImage = galleryImage;
    this.ivPreview = ivPreview;
    this.failToast = failToast;
    this.closeImage = closeImage;
    this.cameraView = cameraView;
    this.lottieView = lottieView;
    this.torchSelector = torchSelector;
    this.tvSourceLanguage = tvSourceLanguage;
    this.tvTargetLanguage = tvTargetLanguage;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the same view that was passed to bind, not a new one.
    return root;
  }

  @NonNull
  public static CameraScreenBinding bind(@NonNull View rootView) {
    // Ids and field names differ: title_text fills failToastText, controls_layout fills failToast,
    // switch_camera_button fills ivExchange, progress fills lottieView, flash_image fills
    // torchSelector, and hint_text and status_text fill tvSourceLanguage and tvTargetLanguage.
    return new CameraScreenBinding((ConstraintLayout) rootView,
        rootView.findViewById(R.id.overlay_layout), rootView.findViewById(R.id.capture_button),
        rootView.findViewById(R.id.bottom_panel), rootView.findViewById(R.id.title_text),
        rootView.findViewById(R.id.overlay_image), rootView.findViewById(R.id.switch_camera_button),
        rootView.findViewById(R.id.gallery_image), rootView.findViewById(R.id.preview_image),
        rootView.findViewById(R.id.controls_layout), rootView.findViewById(R.id.close_image),
        rootView.findViewById(R.id.camera_view), rootView.findViewById(R.id.progress),
        rootView.findViewById(R.id.flash_image), rootView.findViewById(R.id.hint_text),
        rootView.findViewById(R.id.status_text));
  }

}
