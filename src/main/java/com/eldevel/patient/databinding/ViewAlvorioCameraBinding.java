/*
 * Binds the view_alvorio_camera layout, whose root is itself an EldevelAlvorioCameraView. The
 * layout's only bound view is the root, so bind needs no child lookup: it checks for null, casts,
 * and stores the same object as both rootView and opencvCameraView. inflate follows the
 * unattached-then-addView order.
 */
package com.eldevel.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.eldevel.patient.R;
import com.eldevel.patient.alvorio.EldevelAlvorioCameraView;

public final class ViewAlvorioCameraBinding implements ViewBinding {
  @NonNull
  private final EldevelAlvorioCameraView rootView;

  /**
   * Same instance as rootView, so getRoot() and this field are interchangeable.
   */
  @NonNull
  public final EldevelAlvorioCameraView opencvCameraView;

  private ViewAlvorioCameraBinding(@NonNull EldevelAlvorioCameraView rootView,
      @NonNull EldevelAlvorioCameraView opencvCameraView) {
    this.rootView = rootView;
    this.opencvCameraView = opencvCameraView;
  }

  @Override
  @NonNull
  public EldevelAlvorioCameraView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAlvorioCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAlvorioCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_alvorio_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAlvorioCameraBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with ClassCastException if the root is any other view type.
    EldevelAlvorioCameraView opencvCameraView = (EldevelAlvorioCameraView) rootView;

    return new ViewAlvorioCameraBinding((EldevelAlvorioCameraView) rootView,
        opencvCameraView);
  }
}
