/*
 * Binds the views of one item_series_browser row: a background scrim, a thumbnail image, and a
 * text container holding title and subtitle, all under a FrameLayout root. The inflate overloads
 * create the root from the layout and pass it to bind; bind can also be called directly on a view
 * already inflated from the layout. bind resolves the five ids in order and constructs the object
 * only if all are present, so the public fields are set once with views that were found. Otherwise
 * a NullPointerException names the first missing id.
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

public final class ItemSeriesBrowserBinding implements ViewBinding {
  /**
   * Returned by getRoot so callers, such as a list adapter, get the row's top-level FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View seriesBackgroundScrim;

  @NonNull
  public final TextView seriesSubtitleText;

  @NonNull
  public final LinearLayout seriesTextContainer;

  @NonNull
  public final ImageView seriesThumbnailImage;

  @NonNull
  public final TextView seriesTitleText;

  private ItemSeriesBrowserBinding(@NonNull FrameLayout rootView,
      @NonNull View seriesBackgroundScrim, @NonNull TextView seriesSubtitleText,
      @NonNull LinearLayout seriesTextContainer, @NonNull ImageView seriesThumbnailImage,
      @NonNull TextView seriesTitleText) {
    this.rootView = rootView;
    this.seriesBackgroundScrim = seriesBackgroundScrim;
    this.seriesSubtitleText = seriesSubtitleText;
    this.seriesTextContainer = seriesTextContainer;
    this.seriesThumbnailImage = seriesThumbnailImage;
    this.seriesTitleText = seriesTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeriesBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so no parent-derived layout params are
    // applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false keeps the returned view as the row root
    // while still letting the inflater build its layout params from parent.
    View root = inflater.inflate(R.layout.item_series_browser, parent, false);
    // A true flag with a null parent fails in addView, so the flag is only meaningful with a real
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesBrowserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The order of checks decides which id is reported: with seriesBackgroundScrim present and
    // seriesSubtitleText absent, the block exits with id set to seriesSubtitleText, and the later
    // three ids are never checked.
    missingId: {
      id = R.id.seriesBackgroundScrim;
      View seriesBackgroundScrim = ViewBindings.findChildViewById(rootView, id);
      if (seriesBackgroundScrim == null) {
        break missingId;
      }

      id = R.id.seriesSubtitleText;
      TextView seriesSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (seriesSubtitleText == null) {
        break missingId;
      }

      id = R.id.seriesTextContainer;
      LinearLayout seriesTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (seriesTextContainer == null) {
        break missingId;
      }

      id = R.id.seriesThumbnailImage;
      ImageView seriesThumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (seriesThumbnailImage == null) {
        break missingId;
      }

      id = R.id.seriesTitleText;
      TextView seriesTitleText = ViewBindings.findChildViewById(rootView, id);
      if (seriesTitleText == null) {
        break missingId;
      }

      // The FrameLayout cast is reached only after all five views were found.
      return new ItemSeriesBrowserBinding((FrameLayout) rootView, seriesBackgroundScrim,
          seriesSubtitleText, seriesTextContainer, seriesThumbnailImage, seriesTitleText);
    }
    // The id left by the break is converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
