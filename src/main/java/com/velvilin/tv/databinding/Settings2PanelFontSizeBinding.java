/*
 * Gives typed access to the views of the settings2_panel_font_size layout: a LinearLayout root, a
 * back row and a GridLayout. The two inflate methods build the view tree from the layout and hand
 * it to bind, and bind can also be called on a tree that already exists. bind requires the back
 * row and the grid to be present under the root and throws at the first one it cannot find. The
 * panel field needs no lookup because it is the root itself.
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

public final class Settings2PanelFontSizeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2FontSizeBackRow;

  @NonNull
  public final GridLayout settings2FontSizeGrid;

  /**
   * Holds the same LinearLayout as rootView; bind fills both from one cast of the root.
   */
  @NonNull
  public final LinearLayout settings2FontSizePanel;

  private Settings2PanelFontSizeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2FontSizeBackRow, @NonNull GridLayout settings2FontSizeGrid,
      @NonNull LinearLayout settings2FontSizePanel) {
    this.rootView = rootView;
    this.settings2FontSizeBackRow = settings2FontSizeBackRow;
    this.settings2FontSizeGrid = settings2FontSizeGrid;
    this.settings2FontSizePanel = settings2FontSizePanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelFontSizeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelFontSizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can create matching layout params. Attaching is
    // done separately below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.settings2_panel_font_size, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelFontSizeBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      id = R.id.settings2FontSizeBackRow;
      LinearLayout settings2FontSizeBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontSizeBackRow == null) {
        break missingId;
      }

      id = R.id.settings2FontSizeGrid;
      GridLayout settings2FontSizeGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontSizeGrid == null) {
        break missingId;
      }

      LinearLayout settings2FontSizePanel = (LinearLayout) rootView;

      return new Settings2PanelFontSizeBinding((LinearLayout) rootView,
          settings2FontSizeBackRow, settings2FontSizeGrid, settings2FontSizePanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
