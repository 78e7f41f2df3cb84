/*
 * Wraps the settings2_panel_poster_corner layout in typed fields: the LinearLayout root, a back
 * row and a GridLayout. Either inflate method builds the view tree and passes it to bind, which
 * may also be called on its own. bind searches for the back row and then the grid, stops at the
 * first absent one and throws a NullPointerException naming it. The panel field is the root
 * itself, so it needs no search and cannot be missing.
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

public final class Settings2PanelPosterCornerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2PosterCornerBackRow;

  @NonNull
  public final GridLayout settings2PosterCornerGrid;

  /**
   * Always the same object as rootView, since bind casts the root for both.
   */
  @NonNull
  public final LinearLayout settings2PosterCornerPanel;

  private Settings2PanelPosterCornerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2PosterCornerBackRow,
      @NonNull GridLayout settings2PosterCornerGrid,
      @NonNull LinearLayout settings2PosterCornerPanel) {
    this.rootView = rootView;
    this.settings2PosterCornerBackRow = settings2PosterCornerBackRow;
    this.settings2PosterCornerGrid = settings2PosterCornerGrid;
    this.settings2PosterCornerPanel = settings2PosterCornerPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelPosterCornerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelPosterCornerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by the addView below, not by the inflater, so asking to attach
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.settings2_panel_poster_corner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelPosterCornerBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      id = R.id.settings2PosterCornerBackRow;
      LinearLayout settings2PosterCornerBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterCornerBackRow == null) {
        break missingId;
      }

      id = R.id.settings2PosterCornerGrid;
      GridLayout settings2PosterCornerGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterCornerGrid == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails at this cast with ClassCastException, which
      // happens only after both lookups succeed.
      LinearLayout settings2PosterCornerPanel = (LinearLayout) rootView;

      return new Settings2PanelPosterCornerBinding((LinearLayout) rootView,
          settings2PosterCornerBackRow, settings2PosterCornerGrid, settings2PosterCornerPanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
