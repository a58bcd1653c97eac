/*
 * Binds the views of the dialog_protocol layout: a LinearLayout root holding two Buttons, accept
 * and noAccept, and a TextView, protocol. Each inflate overload inflates the layout without
 * attaching it, adds the root to the parent on request, and then passes the root to bind. bind
 * looks up each child by ID and builds the holder, and a missing child ends the lookup with an
 * exception naming that ID.
 */
package com.eldevel.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevel.patient.R;

public final class DialogProtocolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button accept;

  @NonNull
  public final Button noAccept;

  @NonNull
  public final TextView protocol;

  private DialogProtocolBinding(@NonNull LinearLayout rootView, @NonNull Button accept,
      @NonNull Button noAccept, @NonNull TextView protocol) {
    this.rootView = rootView;
    this.accept = accept;
    this.noAccept = noAccept;
    this.protocol = protocol;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a parent.
   */
  @NonNull
  public static DialogProtocolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProtocolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding the view afterwards keeps root equal to the layout's own
    // root view; inflating with attach set to true would return the parent instead, and bind would
    // then search and cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_protocol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProtocolBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the ID being looked up at each step, so when a lookup breaks out of this block the
    // exception below names the first absent child; accept is checked first, then no_accept, then
    // protocol.
    missingId: {
      id = R.id.accept;
      Button accept = ViewBindings.findChildViewById(rootView, id);
      if (accept == null) {
        break missingId;
      }

      id = R.id.no_accept;
      Button noAccept = ViewBindings.findChildViewById(rootView, id);
      if (noAccept == null) {
        break missingId;
      }

      id = R.id.protocol;
      TextView protocol = ViewBindings.findChildViewById(rootView, id);
      if (protocol == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; binding any other view throws
      // ClassCastException.
      return new DialogProtocolBinding((LinearLayout) rootView, accept, noAccept, protocol);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
