/*
 * Maps the settings2_panel_poster_size layout to typed fields for its LinearLayout root, back row
 * and GridLayout. inflate produces the view tree and hands it to bind, and bind also serves
 * callers that inflated the layout themselves. bind requires the back row and the grid, checks
 * them in that order, and throws a NullPointerException naming the first absent one. The panel
 * field is simply the root.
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

public final class Settings2PanelPosterSizeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2PosterSizeBackRow;

  @NonNull
  public final GridLayout settings2PosterSizeGrid;

  /**
   * Equal to rootView by construction, since bind passes the one cast root into both parameters.
   */
  @NonNull
  public final LinearLayout settings2PosterSizePanel;

  private Settings2PanelPosterSizeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2PosterSizeBackRow, @NonNull GridLayout settings2PosterSizeGrid,
      @NonNull LinearLayout settings2PosterSizePanel) {
    this.rootView = rootView;
    this.settings2PosterSizeBackRow = settings2PosterSizeBackRow;
    this.settings2PosterSizeGrid = settings2PosterSizeGrid;
    this.settings2PosterSizePanel = settings2PosterSizePanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelPosterSizeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelPosterSizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. Attaching is a separate addView,
    // so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.settings2_panel_poster_size, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelPosterSizeBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      // Setting id before each lookup makes a break leave the failed ID behind, and a missing back
      // row stops bind before the grid is searched.
      id = R.id.settings2PosterSizeBackRow;
      LinearLayout settings2PosterSizeBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterSizeBackRow == null) {
        break missingId;
      }

      id = R.id.settings2PosterSizeGrid;
      GridLayout settings2PosterSizeGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterSizeGrid == null) {
        break missingId;
      }

      LinearLayout settings2PosterSizePanel = (LinearLayout) rootView;

      return new Settings2PanelPosterSizeBinding((LinearLayout) rootView,
          settings2PosterSizeBackRow, settings2PosterSizeGrid, settings2PosterSizePanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
