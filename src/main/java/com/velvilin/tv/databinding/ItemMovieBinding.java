/*
 * Holds typed references to the views of one inflated item_movie row: a FrameLayout root with
 * poster, favorite badge, two info panels and a progress bar inside it. Callers get an instance
 * either from an inflate overload, which inflates the layout and hands its root to bind, or by
 * calling bind directly on a view that already has this layout. bind resolves all thirteen child
 * ids before it calls the constructor, so each public field is assigned once with a view that was
 * found. A missing id ends in a NullPointerException that names it.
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

public final class ItemMovieBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it already typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout movieCardContent;

  @NonNull
  public final ImageView movieFavoriteBadge;

  @NonNull
  public final LinearLayout movieInfoPanel;

  @NonNull
  public final LinearLayout movieModernInfoPanel;

  @NonNull
  public final TextView movieModernMetaText;

  @NonNull
  public final TextView movieModernTitleText;

  @NonNull
  public final FrameLayout moviePosterContainer;

  @NonNull
  public final TextView moviePosterFallbackText;

  @NonNull
  public final View moviePosterHighlightOverlay;

  @NonNull
  public final ImageView moviePosterImage;

  @NonNull
  public final FrameLayout movieProgressContainer;

  @NonNull
  public final View movieProgressFill;

  @NonNull
  public final TextView movieTitleText;

  /**
   * Private, so bind is the only path to an instance, and bind reaches this call only after every
   * lookup has returned a non-null view.
   */
  private ItemMovieBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout movieCardContent,
      @NonNull ImageView movieFavoriteBadge, @NonNull LinearLayout movieInfoPanel,
      @NonNull LinearLayout movieModernInfoPanel, @NonNull TextView movieModernMetaText,
      @NonNull TextView movieModernTitleText, @NonNull FrameLayout moviePosterContainer,
      @NonNull TextView moviePosterFallbackText, @NonNull View moviePosterHighlightOverlay,
      @NonNull ImageView moviePosterImage, @NonNull FrameLayout movieProgressContainer,
      @NonNull View movieProgressFill, @NonNull TextView movieTitleText) {
    this.rootView = rootView;
    this.movieCardContent = movieCardContent;
    this.movieFavoriteBadge = movieFavoriteBadge;
    this.movieInfoPanel = movieInfoPanel;
    this.movieModernInfoPanel = movieModernInfoPanel;
    this.movieModernMetaText = movieModernMetaText;
    this.movieModernTitleText = movieModernTitleText;
    this.moviePosterContainer = moviePosterContainer;
    this.moviePosterFallbackText = moviePosterFallbackText;
    this.moviePosterHighlightOverlay = moviePosterHighlightOverlay;
    this.moviePosterImage = moviePosterImage;
    this.movieProgressContainer = movieProgressContainer;
    this.movieProgressFill = movieProgressFill;
    this.movieTitleText = movieTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container; the caller must
   * add getRoot() to a parent itself.
   */
  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is still passed to the inflater so it can build layout params for the root.
   * attachToRoot stays false so the inflater returns the row's own root rather than the parent,
   * and bind searches the right tree.
   */
  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_movie, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order. The first null stops the rest, so if several views are absent only
   * the earliest in this order is reported.
   */
  @NonNull
  public static ItemMovieBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.movieCardContent;
      LinearLayout movieCardContent = ViewBindings.findChildViewById(rootView, id);
      if (movieCardContent == null) {
        break missingId;
      }

      id = R.id.movieFavoriteBadge;
      ImageView movieFavoriteBadge = ViewBindings.findChildViewById(rootView, id);
      if (movieFavoriteBadge == null) {
        break missingId;
      }

      id = R.id.movieInfoPanel;
      LinearLayout movieInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieInfoPanel == null) {
        break missingId;
      }

      id = R.id.movieModernInfoPanel;
      LinearLayout movieModernInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieModernInfoPanel == null) {
        break missingId;
      }

      id = R.id.movieModernMetaText;
      TextView movieModernMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernMetaText == null) {
        break missingId;
      }

      id = R.id.movieModernTitleText;
      TextView movieModernTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernTitleText == null) {
        break missingId;
      }

      id = R.id.moviePosterContainer;
      FrameLayout moviePosterContainer = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterContainer == null) {
        break missingId;
      }

      id = R.id.moviePosterFallbackText;
      TextView moviePosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterFallbackText == null) {
        break missingId;
      }

      id = R.id.moviePosterHighlightOverlay;
      View moviePosterHighlightOverlay = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterHighlightOverlay == null) {
        break missingId;
      }

      id = R.id.moviePosterImage;
      ImageView moviePosterImage = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterImage == null) {
        break missingId;
      }

      id = R.id.movieProgressContainer;
      FrameLayout movieProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieProgressContainer == null) {
        break missingId;
      }

      id = R.id.movieProgressFill;
      View movieProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (movieProgressFill == null) {
        break missingId;
      }

      id = R.id.movieTitleText;
      TextView movieTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieTitleText == null) {
        break missingId;
      }

      // The cast runs only after all thirteen lookups succeed. A root that is not a FrameLayout
      // therefore fails with ClassCastException only when every child id was found.
      return new ItemMovieBinding((FrameLayout) rootView, movieCardContent, movieFavoriteBadge,
          movieInfoPanel, movieModernInfoPanel, movieModernMetaText, movieModernTitleText,
          moviePosterContainer, moviePosterFallbackText, moviePosterHighlightOverlay,
          moviePosterImage, movieProgressContainer, movieProgressFill, movieTitleText);
    }
    // getResourceName turns the numeric id into its package:type/entry form. For example, if
    // movieCardContent and movieFavoriteBadge are found but movieInfoPanel is not, id still holds
    // R.id.movieInfoPanel here and the message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
