/*
 * Binds the layout_main layout: a FrameLayout root and one LinearLayout child with the ID
 * rnLayout, exposed as a public field. Inflation goes through the three-argument inflate, which
 * never attaches during inflation, adds the root to the parent only when asked, and then calls
 * bind. bind searches the root for rnLayout and throws a NullPointerException naming the ID when
 * it is absent.
 */
package com.eldevel.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevel.patient.R;

public final class LayoutMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout rnLayout;

  private LayoutMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout rnLayout) {
    this.rootView = rootView;
    this.rnLayout = rnLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate unattached, then addView, so bind receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.layout_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // There is only one lookup here, so on a break id is always R.id.rnLayout.
    missingId: {
      id = R.id.rnLayout;
      LinearLayout rnLayout = ViewBindings.findChildViewById(rootView, id);
      if (rnLayout == null) {
        break missingId;
      }

      // The root must be a FrameLayout or the cast throws ClassCastException.
      return new LayoutMainBinding((FrameLayout) rootView, rnLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
