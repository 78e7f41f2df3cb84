/*
 * Binds one card of the home live-history row. inflate builds the item_home_live_history layout,
 * and bind looks up the meta and then the title TextView before wrapping both with the
 * LinearLayout root.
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

/**
 * Holds the title and meta views of one card of the home "continue TV" row (the
 * item_home_live_history layout).
 */
public final class ItemHomeLiveHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeLiveHistoryMetaText;

  @NonNull
  public final TextView homeLiveHistoryTitleText;

  private ItemHomeLiveHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView homeLiveHistoryMetaText, @NonNull TextView homeLiveHistoryTitleText) {
    this.rootView = rootView;
    this.homeLiveHistoryMetaText = homeLiveHistoryMetaText;
    this.homeLiveHistoryTitleText = homeLiveHistoryTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeLiveHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeLiveHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachRoot is false, so the returned view is the card root. A given parent only resolves
    // layout params, and attaching happens afterwards through addView.
    View root = inflater.inflate(R.layout.item_home_live_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeLiveHistoryBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still holding that view's id, so the code after the
    // block can report it.
    missingId: {
      // Meta is checked before title, so a card missing both reports the meta id.
      id = R.id.homeLiveHistoryMetaText;
      TextView homeLiveHistoryMetaText = ViewBindings.findChildViewById(rootView, id);
      if (homeLiveHistoryMetaText == null) {
        break missingId;
      }

      id = R.id.homeLiveHistoryTitleText;
      TextView homeLiveHistoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeLiveHistoryTitleText == null) {
        break missingId;
      }

      // Reached only when both views exist; the cast requires the layout root to be a
      // LinearLayout.
      return new ItemHomeLiveHistoryBinding((LinearLayout) rootView, homeLiveHistoryMetaText,
          homeLiveHistoryTitleText);
    }
    // Turns the int id into its readable package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
