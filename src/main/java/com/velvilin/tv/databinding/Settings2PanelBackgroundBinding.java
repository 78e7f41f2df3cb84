/*
 * Wraps one inflated background-settings panel and keeps typed references to its back row and
 * grid, so callers need no repeated view lookups. Either inflate overload builds the view tree
 * from the layout resource and passes its root to bind, which resolves each required child and
 * stops at the first one absent. The root and the panel field are the same LinearLayout.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvilin.tv.R;

public final class Settings2PanelBackgroundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2BackgroundBackRow;

  @NonNull
  public final GridLayout settings2BackgroundGrid;

  /**
   * Same object as rootView: bind fills it by casting the root, not by a child lookup.
   */
  @NonNull
  public final LinearLayout settings2BackgroundPanel;

  private Settings2PanelBackgroundBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2BackgroundBackRow, @NonNull GridLayout settings2BackgroundGrid,
      @NonNull LinearLayout settings2BackgroundPanel) {
    this.rootView = rootView;
    this.settings2BackgroundBackRow = settings2BackgroundBackRow;
    this.settings2BackgroundGrid = settings2BackgroundGrid;
    this.settings2BackgroundPanel = settings2BackgroundPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a parent until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelBackgroundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, still supplies layout params for the root, but attaching is left to
    // the addView below so it happens only when asked.
    View root = inflater.inflate(R.layout.settings2_panel_background, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelBackgroundBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the missing view's
    // ID, so the message after the block names that view.
    missingId: {
      id = R.id.settings2BackgroundBackRow;
      LinearLayout settings2BackgroundBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundBackRow == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundGrid;
      GridLayout settings2BackgroundGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundGrid == null) {
        break missingId;
      }

      // Taken from the root because findChildViewById searches only below the root; a root that is
      // not a LinearLayout throws ClassCastException here.
      LinearLayout settings2BackgroundPanel = (LinearLayout) rootView;

      return new Settings2PanelBackgroundBinding((LinearLayout) rootView,
          settings2BackgroundBackRow, settings2BackgroundGrid, settings2BackgroundPanel);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
