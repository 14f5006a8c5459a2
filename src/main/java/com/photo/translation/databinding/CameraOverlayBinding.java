/*
 * Wraps the views of the camera_overlay layout in final fields so callers can reach them without
 * repeated lookups. inflate builds the view tree detached from any parent, reads the child views
 * out of it by id and hands them to the constructor. getRoot then exposes that detached root,
 * which the caller has to add to a hierarchy itself.
 */
package com.photo.translation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.cylerex.translate.camera.view.CameraView;
import com.photo.translation.R;

public final class CameraOverlayBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final Button leftButton;

  @NonNull
  public final Button rightButton;

  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final ImageView rightIcon;

  public CameraOverlayBinding(@NonNull ConstraintLayout root, @NonNull Button leftButton,
      @NonNull Button rightButton, @NonNull CameraView cameraView, @NonNull ImageView leftIcon,
      @NonNull ImageView rightIcon) {
    this.root = root;
    this.leftButton = leftButton;
    this.rightButton = rightButton;
    this.cameraView = cameraView;
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  @NonNull
  public static CameraOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the root's layout attributes from XML are not
    // applied, so the container it is later added to decides its size.
    View rootView = inflater.inflate(R.layout.camera_overlay, null, false);
    return new CameraOverlayBinding((ConstraintLayout) rootView, rootView.findViewById(R.id.left_button),
        rootView.findViewById(R.id.right_button), rootView.findViewById(R.id.camera_view),
        rootView.findViewById(R.id.left_icon), rootView.findViewById(R.id.right_icon));
  }

}
