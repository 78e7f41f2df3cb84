/*
 * Exposes the views of the settings2_panel_language layout as typed fields: the LinearLayout root,
 * a back row and a GridLayout. inflate creates the view tree and passes it to bind, and bind can
 * also wrap a tree created elsewhere. bind searches for the back row first and the grid second. If
 * either is absent, it throws a NullPointerException naming that view's resource, while the panel
 * field is filled from the root without a search.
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

public final class Settings2PanelLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2LanguageBackRow;

  @NonNull
  public final GridLayout settings2LanguageGrid;

  @NonNull
  public final LinearLayout settings2LanguagePanel;

  private Settings2PanelLanguageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2LanguageBackRow, @NonNull GridLayout settings2LanguageGrid,
      @NonNull LinearLayout settings2LanguagePanel) {
    this.rootView = rootView;
    this.settings2LanguageBackRow = settings2LanguageBackRow;
    this.settings2LanguageGrid = settings2LanguageGrid;
    this.settings2LanguagePanel = settings2LanguagePanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings2_panel_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelLanguageBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still holds the ID that failed; if
      // the back row is missing, the grid is never searched.
      id = R.id.settings2LanguageBackRow;
      LinearLayout settings2LanguageBackRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2LanguageBackRow == null) {
        break missingId;
      }

      id = R.id.settings2LanguageGrid;
      GridLayout settings2LanguageGrid = ViewBindings.findChildViewById(rootView, id);
      if (settings2LanguageGrid == null) {
        break missingId;
      }

      LinearLayout settings2LanguagePanel = (LinearLayout) rootView;

      return new Settings2PanelLanguageBinding((LinearLayout) rootView,
          settings2LanguageBackRow, settings2LanguageGrid, settings2LanguagePanel);
    }
    // getResourceName gives the resource name of the failed ID, ending in id/settings2LanguageGrid
    // when the grid was not found, and that name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
