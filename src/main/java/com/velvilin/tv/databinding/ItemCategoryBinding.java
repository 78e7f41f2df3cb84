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

import com.velvilin.tv.R;

/**
 * Holds the title and count views of one live category row (the item_category layout), found
 * once in bind.
 */
public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView categoryCountText;

  @NonNull
  public final TextView categoryTitleText;

  private ItemCategoryBinding(@NonNull LinearLayout rootView, @NonNull TextView categoryCountText,
      @NonNull TextView categoryTitleText) {
    this.rootView = rootView;
    this.categoryCountText = categoryCountText;
    this.categoryTitleText = categoryTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends its layout params; the row is added to it only when asked.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // The id of the first view that is not found, for the message below.
    int id;
    missingId: {
      id = R.id.categoryCountText;
      TextView categoryCountText = ViewBindings.findChildViewById(rootView, id);
      if (categoryCountText == null) {
        break missingId;
      }

      id = R.id.categoryTitleText;
      TextView categoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitleText == null) {
        break missingId;
      }

      return new ItemCategoryBinding((LinearLayout) rootView, categoryCountText, categoryTitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
