/*
 * Binds one poster card of the home movie-history row. inflate builds item_home_movie_history
 * detached, then bind resolves nine child views by id in alphabetical order and passes them with
 * the FrameLayout root to the private constructor. A null lookup ends the block early, and the
 * method throws a NullPointerException naming that id. A root that is not a FrameLayout fails at
 * the cast instead.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvilin.tv.R;

/**
 * Holds the views of the item_home_movie_history layout, one card of the home screen's "continue
 * video" row. Each view is looked up once in bind and kept in a final field.
 */
public final class ItemHomeMovieHistoryBinding implements ViewBinding {
  /**
   * Typed FrameLayout because bind casts the root to it, and getRoot returns it with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView homeMovieFavoriteBadge;

  @NonNull
  public final LinearLayout homeMovieInfoPanel;

  @NonNull
  public final TextView homeMovieMetaText;

  @NonNull
  public final TextView homeMoviePosterFallbackText;

  /**
   * Declared as a plain View, so no narrower cast is made for the overlay and any view class under
   * this id binds.
   */
  @NonNull
  public final View homeMoviePosterHighlightOverlay;

  @NonNull
  public final ImageView homeMoviePosterImage;

  /**
   * A FrameLayout, so a view of another class under this id makes the assignment in bind throw a
   * ClassCastException.
   */
  @NonNull
  public final FrameLayout homeMovieProgressContainer;

  @NonNull
  public final View homeMovieProgressFill;

  @NonNull
  public final TextView homeMovieTitleText;

  /**
   * Private, so bind is the only way in, and bind checks every view before calling this.
   */
  private ItemHomeMovieHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView homeMovieFavoriteBadge, @NonNull LinearLayout homeMovieInfoPanel,
      @NonNull TextView homeMovieMetaText, @NonNull TextView homeMoviePosterFallbackText,
      @NonNull View homeMoviePosterHighlightOverlay, @NonNull ImageView homeMoviePosterImage,
      @NonNull FrameLayout homeMovieProgressContainer, @NonNull View homeMovieProgressFill,
      @NonNull TextView homeMovieTitleText) {
    this.rootView = rootView;
    this.homeMovieFavoriteBadge = homeMovieFavoriteBadge;
    this.homeMovieInfoPanel = homeMovieInfoPanel;
    this.homeMovieMetaText = homeMovieMetaText;
    this.homeMoviePosterFallbackText = homeMoviePosterFallbackText;
    this.homeMoviePosterHighlightOverlay = homeMoviePosterHighlightOverlay;
    this.homeMoviePosterImage = homeMoviePosterImage;
    this.homeMovieProgressContainer = homeMovieProgressContainer;
    this.homeMovieProgressFill = homeMovieProgressFill;
    this.homeMovieTitleText = homeMovieTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent and no attach, so the card root's layout_* attributes
   * have no parent to resolve against.
   */
  @NonNull
  public static ItemHomeMovieHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeMovieHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind receives the layout's own root; the parent only supplies layout
    // params.
    View root = inflater.inflate(R.layout.item_home_movie_history, parent, false);
    // Needs a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if an id is missing the exception leaves the card already
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static ItemHomeMovieHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The first of nine lookups. If both the badge and the title are missing, the message names
      // the badge because it is checked first.
      id = R.id.homeMovieFavoriteBadge;
      ImageView homeMovieFavoriteBadge = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieFavoriteBadge == null) {
        break missingId;
      }

      id = R.id.homeMovieInfoPanel;
      LinearLayout homeMovieInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieInfoPanel == null) {
        break missingId;
      }

      id = R.id.homeMovieMetaText;
      TextView homeMovieMetaText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieMetaText == null) {
        break missingId;
      }

      id = R.id.homeMoviePosterFallbackText;
      TextView homeMoviePosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterFallbackText == null) {
        break missingId;
      }

      // The overlay lookup asks only for a View, so only a missing view can fail it, never a wrong
      // type.
      id = R.id.homeMoviePosterHighlightOverlay;
      View homeMoviePosterHighlightOverlay = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterHighlightOverlay == null) {
        break missingId;
      }

      id = R.id.homeMoviePosterImage;
      ImageView homeMoviePosterImage = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterImage == null) {
        break missingId;
      }

      id = R.id.homeMovieProgressContainer;
      FrameLayout homeMovieProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieProgressContainer == null) {
        break missingId;
      }

      id = R.id.homeMovieProgressFill;
      View homeMovieProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieProgressFill == null) {
        break missingId;
      }

      id = R.id.homeMovieTitleText;
      TextView homeMovieTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieTitleText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which matches the alphabetical lookup
      // order above.
      return new ItemHomeMovieHistoryBinding((FrameLayout) rootView, homeMovieFavoriteBadge,
          homeMovieInfoPanel, homeMovieMetaText, homeMoviePosterFallbackText,
          homeMoviePosterHighlightOverlay, homeMoviePosterImage, homeMovieProgressContainer,
          homeMovieProgressFill, homeMovieTitleText);
    }
    // Reached only through a break, so id holds the first missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
