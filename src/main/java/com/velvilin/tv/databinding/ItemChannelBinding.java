/*
 * Wraps one inflated item_channel row so callers reach its title TextView through a field. inflate
 * builds the row, and bind checks the single id and throws if it is absent.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvilin.tv.R;

/**
 * Holds the title view of one live channel row (the item_channel layout); the row itself is the
 * focusable root.
 */
public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelTitleText;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView channelTitleText) {
    this.rootView = rootView;
    this.channelTitleText = channelTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the row itself, not the parent.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // With only one child there is no labeled block; the lookup and its null check stand alone.
    int id = R.id.channelTitleText;
    TextView channelTitleText = ViewBindings.findChildViewById(rootView, id);
    if (channelTitleText == null) {
      // Names the missing id through getResourceName, for example ending in id/channelTitleText.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a LinearLayout; otherwise this cast throws a ClassCastException even though
    // the title was found.
    return new ItemChannelBinding((LinearLayout) rootView, channelTitleText);
  }
}
