/*
 * Binds the two text views of an item_movie_category row, a count and a title, under a
 * LinearLayout root. inflate produces the root and passes it to bind, which looks up both ids and
 * builds the object only when both exist. Otherwise it throws a NullPointerException naming the
 * first missing id.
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

import com.velvilin.tv.R;

public final class ItemMovieCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView categoryCountText;

  @NonNull
  public final TextView categoryTitleText;

  private ItemMovieCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView categoryCountText, @NonNull TextView categoryTitleText) {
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
  public static ItemMovieCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the caller is responsible for attaching getRoot() later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the row's own root, not the parent, is returned and handed to bind;
    // attachment happens through addView instead, which requires parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_movie_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieCategoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The count is checked before the title, so if both are missing the error names
      // categoryCountText.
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

      // The root is cast to LinearLayout only after both lookups succeed; any other root type
      // fails here with ClassCastException.
      return new ItemMovieCategoryBinding((LinearLayout) rootView, categoryCountText,
          categoryTitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
