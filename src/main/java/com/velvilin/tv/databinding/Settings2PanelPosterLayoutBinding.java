/*
 * Provides typed fields for the settings2_panel_poster_layout layout: a LinearLayout root, a back
 * row and a GridLayout. The inflate overloads create the view tree and then call bind, the same
 * entry point used for a tree that already exists. bind looks up the back row and the grid in that
 * order and throws at the first one missing, with its resource name in the message. The panel
 * field is filled by casting the root.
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

public final class Settings2PanelPosterLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2PosterLayoutBackRow;

  @NonNull
  public final GridLayout settings2PosterLayoutGrid;

  /**
   * Shares its object with rootView, so getRoot and this field return the same view.
   */
  @NonNull
  public final LinearLayout settings2PosterLayoutPanel;

  private Settings2PanelPosterLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2PosterLayoutBackRow,
      @NonNull GridLayout settings2PosterLayoutGrid,
      @NonNull LinearLayout settings2PosterLayoutPanel) {
    this.rootView = rootView;
    this.settings2PosterLayoutBackRow = settings2PosterLayoutBackRow;
    this.settings2PosterLayoutGrid = settings2PosterLayoutGrid;
    this.settings2PosterLayoutPanel = settings2PosterLayoutPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelPosterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelPosterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps parent only as the source of layout params, so the
    // optional attach below needs parent to be non-null.
    View root = inflater.inflate(R.layout.settings2_panel_poster_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelPosterLayoutBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      id = R.id.settings2PosterLayoutBackRow;
      LinearLayout settings2PosterLayoutBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterLayoutBackRow == null) {
        break missingId;
      }

      id = R.id.settings2PosterLayoutGrid;
      GridLayout settings2PosterLayoutGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterLayoutGrid == null) {
        break missingId;
      }

      LinearLayout settings2PosterLayoutPanel = (LinearLayout) rootView;

      return new Settings2PanelPosterLayoutBinding((LinearLayout) rootView,
          settings2PosterLayoutBackRow, settings2PosterLayoutGrid, settings2PosterLayoutPanel);
    }
    // getResourceName turns the failing ID into text for the message, for example the ID of
    // settings2PosterLayoutGrid when the back row was found but the grid was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
