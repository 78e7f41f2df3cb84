/*
 * Binds an item_settings_category_toggle row, a SwitchMaterial plus a title text under a
 * LinearLayout root. inflate creates the root from the layout and passes it to bind, which finds
 * both views and constructs the object only when both exist. Otherwise a NullPointerException
 * names the missing id.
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

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velvilin.tv.R;

public final class ItemSettingsCategoryToggleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The row's toggle, typed as SwitchMaterial; bind assigns whatever view carries this id to that
   * type without a check.
   */
  @NonNull
  public final SwitchMaterial categoryEnabledCheck;

  @NonNull
  public final TextView categoryTitleText;

  private ItemSettingsCategoryToggleBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial categoryEnabledCheck, @NonNull TextView categoryTitleText) {
    this.rootView = rootView;
    this.categoryEnabledCheck = categoryEnabledCheck;
    this.categoryTitleText = categoryTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsCategoryToggleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the caller must attach getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsCategoryToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so the returned view is the row root that bind expects;
    // attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.item_settings_category_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsCategoryToggleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The switch is looked up first, so if both views are absent the error names
      // categoryEnabledCheck.
      id = R.id.categoryEnabledCheck;
      SwitchMaterial categoryEnabledCheck = ViewBindings.findChildViewById(rootView, id);
      if (categoryEnabledCheck == null) {
        break missingId;
      }

      id = R.id.categoryTitleText;
      TextView categoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitleText == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after both lookups succeed; a root of another type fails
      // here with ClassCastException.
      return new ItemSettingsCategoryToggleBinding((LinearLayout) rootView, categoryEnabledCheck,
          categoryTitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
