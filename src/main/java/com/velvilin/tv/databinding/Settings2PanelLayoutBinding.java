/*
 * Wraps the settings2_panel_layout view tree, whose root is a FrameLayout and is the only view
 * exposed. inflate builds the layout and passes it to bind. bind performs no child lookups, so it
 * fails only for a null root or for a root that is not a FrameLayout.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velvilin.tv.R;

public final class Settings2PanelLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout settings2LayoutPanel;

  private Settings2PanelLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout settings2LayoutPanel) {
    this.rootView = rootView;
    this.settings2LayoutPanel = settings2LayoutPanel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings2_panel_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelLayoutBinding bind(@NonNull View rootView) {
    // A null root ends here with a NullPointerException whose message is rootView, before the
    // casts below are reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // settings2LayoutPanel and rootView end up as the same FrameLayout object.
    FrameLayout settings2LayoutPanel = (FrameLayout) rootView;

    return new Settings2PanelLayoutBinding((FrameLayout) rootView, settings2LayoutPanel);
  }
}
