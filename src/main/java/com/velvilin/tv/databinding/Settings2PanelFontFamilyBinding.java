/*
 * Wraps one inflated font-family settings panel and keeps typed references to its back row and
 * grid. The inflate overloads build the view tree from the layout resource and pass its root to
 * bind, which resolves both required children and stops at the first one absent. The panel field
 * and the root are the same LinearLayout.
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

public final class Settings2PanelFontFamilyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2FontFamilyBackRow;

  @NonNull
  public final GridLayout settings2FontFamilyGrid;

  /**
   * Same object as rootView; bind sets it from the cast root rather than a lookup.
   */
  @NonNull
  public final LinearLayout settings2FontFamilyPanel;

  private Settings2PanelFontFamilyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2FontFamilyBackRow, @NonNull GridLayout settings2FontFamilyGrid,
      @NonNull LinearLayout settings2FontFamilyPanel) {
    this.rootView = rootView;
    this.settings2FontFamilyBackRow = settings2FontFamilyBackRow;
    this.settings2FontFamilyGrid = settings2FontFamilyGrid;
    this.settings2FontFamilyPanel = settings2FontFamilyPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelFontFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching: the root gets no parent layout params until the caller adds
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelFontFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; the parent, when present, only sets layout params, and the addView
    // below attaches the root only on request.
    View root = inflater.inflate(R.layout.settings2_panel_font_family, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelFontFamilyBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the missing view's ID
    // for the message below.
    missingId: {
      id = R.id.settings2FontFamilyBackRow;
      LinearLayout settings2FontFamilyBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontFamilyBackRow == null) {
        break missingId;
      }

      id = R.id.settings2FontFamilyGrid;
      GridLayout settings2FontFamilyGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontFamilyGrid == null) {
        break missingId;
      }

      // Cast from the root since findChildViewById searches only the root's descendants; a root of
      // another type throws ClassCastException here.
      LinearLayout settings2FontFamilyPanel = (LinearLayout) rootView;

      return new Settings2PanelFontFamilyBinding((LinearLayout) rootView,
          settings2FontFamilyBackRow, settings2FontFamilyGrid, settings2FontFamilyPanel);
    }
    // getResourceName maps the numeric ID to its full resource name so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
