/*
 * Binds the settings2_panel_manage_categories layout, whose LinearLayout root holds two
 * RecyclerViews, a note TextView, and a row with a SwitchMaterial. inflate creates the view tree
 * and delegates to bind, which looks up the five required children one by one. bind throws at the
 * first child that is absent and names it by resource name, and the root is also exposed as the
 * panel field. No adapters, text or listeners are set here; the returned binding only holds
 * references that the caller configures.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velvilin.tv.R;

public final class Settings2PanelManageCategoriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView settings2ManageCategoriesMovieRecycler;

  @NonNull
  public final TextView settings2ManageCategoriesNoteText;

  /**
   * Same object as rootView, filled by casting the root in bind.
   */
  @NonNull
  public final LinearLayout settings2ManageCategoriesPanel;

  @NonNull
  public final RecyclerView settings2ManageCategoriesTvRecycler;

  /**
   * The row and its switch are separate fields and both are required, so a layout that drops
   * either one makes bind throw.
   */
  @NonNull
  public final LinearLayout settings2ShowRadioRow;

  @NonNull
  public final SwitchMaterial settings2ShowRadioSwitch;

  private Settings2PanelManageCategoriesBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView settings2ManageCategoriesMovieRecycler,
      @NonNull TextView settings2ManageCategoriesNoteText,
      @NonNull LinearLayout settings2ManageCategoriesPanel,
      @NonNull RecyclerView settings2ManageCategoriesTvRecycler,
      @NonNull LinearLayout settings2ShowRadioRow, @NonNull SwitchMaterial settings2ShowRadioSwitch) {
    this.rootView = rootView;
    this.settings2ManageCategoriesMovieRecycler = settings2ManageCategoriesMovieRecycler;
    this.settings2ManageCategoriesNoteText = settings2ManageCategoriesNoteText;
    this.settings2ManageCategoriesPanel = settings2ManageCategoriesPanel;
    this.settings2ManageCategoriesTvRecycler = settings2ManageCategoriesTvRecycler;
    this.settings2ShowRadioRow = settings2ShowRadioRow;
    this.settings2ShowRadioSwitch = settings2ShowRadioSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelManageCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelManageCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation, and passing parent to the inflater still
    // lets it build suitable layout params. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.settings2_panel_manage_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelManageCategoriesBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      // Lookups follow field order and id is updated before each one, so the error names the first
      // missing view and nothing after it is checked.
      id = R.id.settings2ManageCategoriesMovieRecycler;
      RecyclerView settings2ManageCategoriesMovieRecycler = ViewBindings
          .findChildViewById(rootView, id);
      if (settings2ManageCategoriesMovieRecycler == null) {
        break missingId;
      }

      id = R.id.settings2ManageCategoriesNoteText;
      TextView settings2ManageCategoriesNoteText = ViewBindings.findChildViewById(rootView, id);
      if (settings2ManageCategoriesNoteText == null) {
        break missingId;
      }

      // The root is cast without touching id. A root that is not a LinearLayout fails here with
      // ClassCastException, but only once both lookups above have succeeded.
      LinearLayout settings2ManageCategoriesPanel = (LinearLayout) rootView;

      id = R.id.settings2ManageCategoriesTvRecycler;
      RecyclerView settings2ManageCategoriesTvRecycler = ViewBindings
          .findChildViewById(rootView, id);
      if (settings2ManageCategoriesTvRecycler == null) {
        break missingId;
      }

      id = R.id.settings2ShowRadioRow;
      LinearLayout settings2ShowRadioRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ShowRadioRow == null) {
        break missingId;
      }

      id = R.id.settings2ShowRadioSwitch;
      SwitchMaterial settings2ShowRadioSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ShowRadioSwitch == null) {
        break missingId;
      }

      return new Settings2PanelManageCategoriesBinding((LinearLayout) rootView,
          settings2ManageCategoriesMovieRecycler, settings2ManageCategoriesNoteText,
          settings2ManageCategoriesPanel, settings2ManageCategoriesTvRecycler,
          settings2ShowRadioRow, settings2ShowRadioSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
