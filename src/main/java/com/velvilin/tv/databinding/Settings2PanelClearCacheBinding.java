/*
 * Wraps one inflated cache-clearing settings panel whose root is a ScrollView, and exposes an
 * action button, two status texts and six row-and-switch pairs as final fields. The inflate
 * overloads create the view tree from the layout resource and pass its root to bind. bind looks up
 * every required child in a fixed order, collects them in locals, and only then calls the private
 * constructor, so a binding object exists only when every view was found. If any lookup fails, no
 * object is built and an exception names the first missing ID.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velvilin.tv.R;

public final class Settings2PanelClearCacheBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button settings2ClearCacheActionButton;

  /**
   * Same object as rootView; it is set by casting the root inside bind.
   */
  @NonNull
  public final ScrollView settings2ClearCachePanel;

  @NonNull
  public final TextView settings2ClearCacheSizeText;

  @NonNull
  public final TextView settings2ClearCacheStatusText;

  /**
   * Each option appears as a row layout plus its own switch; the binding holds both, and pairs
   * them only by their field names.
   */
  @NonNull
  public final LinearLayout settings2ClearHistoryRow;

  @NonNull
  public final SwitchMaterial settings2ClearHistorySwitch;

  @NonNull
  public final LinearLayout settings2ClearLiveFavoritesRow;

  @NonNull
  public final SwitchMaterial settings2ClearLiveFavoritesSwitch;

  @NonNull
  public final LinearLayout settings2ClearLocalFavoritesRow;

  @NonNull
  public final SwitchMaterial settings2ClearLocalFavoritesSwitch;

  @NonNull
  public final LinearLayout settings2ClearPlaybackProgressRow;

  @NonNull
  public final SwitchMaterial settings2ClearPlaybackProgressSwitch;

  @NonNull
  public final LinearLayout settings2ClearTemporaryCacheRow;

  @NonNull
  public final SwitchMaterial settings2ClearTemporaryCacheSwitch;

  @NonNull
  public final LinearLayout settings2ResetAppearanceRow;

  @NonNull
  public final SwitchMaterial settings2ResetAppearanceSwitch;

  /**
   * Private, so the only way to get an instance is through bind, either directly or via inflate;
   * that keeps every field non-null.
   */
  private Settings2PanelClearCacheBinding(@NonNull ScrollView rootView,
      @NonNull Button settings2ClearCacheActionButton,
      @NonNull ScrollView settings2ClearCachePanel,
      @NonNull TextView settings2ClearCacheSizeText,
      @NonNull TextView settings2ClearCacheStatusText,
      @NonNull LinearLayout settings2ClearHistoryRow,
      @NonNull SwitchMaterial settings2ClearHistorySwitch,
      @NonNull LinearLayout settings2ClearLiveFavoritesRow,
      @NonNull SwitchMaterial settings2ClearLiveFavoritesSwitch,
      @NonNull LinearLayout settings2ClearLocalFavoritesRow,
      @NonNull SwitchMaterial settings2ClearLocalFavoritesSwitch,
      @NonNull LinearLayout settings2ClearPlaybackProgressRow,
      @NonNull SwitchMaterial settings2ClearPlaybackProgressSwitch,
      @NonNull LinearLayout settings2ClearTemporaryCacheRow,
      @NonNull SwitchMaterial settings2ClearTemporaryCacheSwitch,
      @NonNull LinearLayout settings2ResetAppearanceRow,
      @NonNull SwitchMaterial settings2ResetAppearanceSwitch) {
    this.rootView = rootView;
    this.settings2ClearCacheActionButton = settings2ClearCacheActionButton;
    this.settings2ClearCachePanel = settings2ClearCachePanel;
    this.settings2ClearCacheSizeText = settings2ClearCacheSizeText;
    this.settings2ClearCacheStatusText = settings2ClearCacheStatusText;
    this.settings2ClearHistoryRow = settings2ClearHistoryRow;
    this.settings2ClearHistorySwitch = settings2ClearHistorySwitch;
    this.settings2ClearLiveFavoritesRow = settings2ClearLiveFavoritesRow;
    this.settings2ClearLiveFavoritesSwitch = settings2ClearLiveFavoritesSwitch;
    this.settings2ClearLocalFavoritesRow = settings2ClearLocalFavoritesRow;
    this.settings2ClearLocalFavoritesSwitch = settings2ClearLocalFavoritesSwitch;
    this.settings2ClearPlaybackProgressRow = settings2ClearPlaybackProgressRow;
    this.settings2ClearPlaybackProgressSwitch = settings2ClearPlaybackProgressSwitch;
    this.settings2ClearTemporaryCacheRow = settings2ClearTemporaryCacheRow;
    this.settings2ClearTemporaryCacheSwitch = settings2ClearTemporaryCacheSwitch;
    this.settings2ResetAppearanceRow = settings2ResetAppearanceRow;
    this.settings2ResetAppearanceSwitch = settings2ResetAppearanceSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelClearCacheBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, so the root has no parent layout params
    // until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelClearCacheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always done unattached; the parent only shapes the root's layout params, and
    // attaching is done by the addView below when attachToParent is true.
    View root = inflater.inflate(R.layout.settings2_panel_clear_cache, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelClearCacheBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks out with id left at the missing view's ID, so the
    // code after the block reports exactly that view.
    missingId: {
      id = R.id.settings2ClearCacheActionButton;
      Button settings2ClearCacheActionButton = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearCacheActionButton == null) {
        break missingId;
      }

      // The panel is the root itself, because findChildViewById searches only the root's
      // descendants. This cast runs after the action-button check, so a LinearLayout root holding
      // every child fails here with ClassCastException, while a LinearLayout root without the
      // button fails earlier with the missing-ID exception.
      ScrollView settings2ClearCachePanel = (ScrollView) rootView;

      id = R.id.settings2ClearCacheSizeText;
      TextView settings2ClearCacheSizeText = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearCacheSizeText == null) {
        break missingId;
      }

      id = R.id.settings2ClearCacheStatusText;
      TextView settings2ClearCacheStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearCacheStatusText == null) {
        break missingId;
      }

      // Lookups run in a fixed order and the first null wins: if both the history switch and the
      // reset-appearance switch are missing, the message names the history switch, because its
      // check comes first.
      id = R.id.settings2ClearHistoryRow;
      LinearLayout settings2ClearHistoryRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearHistoryRow == null) {
        break missingId;
      }

      id = R.id.settings2ClearHistorySwitch;
      SwitchMaterial settings2ClearHistorySwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearHistorySwitch == null) {
        break missingId;
      }

      id = R.id.settings2ClearLiveFavoritesRow;
      LinearLayout settings2ClearLiveFavoritesRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearLiveFavoritesRow == null) {
        break missingId;
      }

      id = R.id.settings2ClearLiveFavoritesSwitch;
      SwitchMaterial settings2ClearLiveFavoritesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearLiveFavoritesSwitch == null) {
        break missingId;
      }

      id = R.id.settings2ClearLocalFavoritesRow;
      LinearLayout settings2ClearLocalFavoritesRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearLocalFavoritesRow == null) {
        break missingId;
      }

      id = R.id.settings2ClearLocalFavoritesSwitch;
      SwitchMaterial settings2ClearLocalFavoritesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearLocalFavoritesSwitch == null) {
        break missingId;
      }

      id = R.id.settings2ClearPlaybackProgressRow;
      LinearLayout settings2ClearPlaybackProgressRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearPlaybackProgressRow == null) {
        break missingId;
      }

      id = R.id.settings2ClearPlaybackProgressSwitch;
      SwitchMaterial settings2ClearPlaybackProgressSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearPlaybackProgressSwitch == null) {
        break missingId;
      }

      id = R.id.settings2ClearTemporaryCacheRow;
      LinearLayout settings2ClearTemporaryCacheRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearTemporaryCacheRow == null) {
        break missingId;
      }

      id = R.id.settings2ClearTemporaryCacheSwitch;
      SwitchMaterial settings2ClearTemporaryCacheSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ClearTemporaryCacheSwitch == null) {
        break missingId;
      }

      id = R.id.settings2ResetAppearanceRow;
      LinearLayout settings2ResetAppearanceRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ResetAppearanceRow == null) {
        break missingId;
      }

      id = R.id.settings2ResetAppearanceSwitch;
      SwitchMaterial settings2ResetAppearanceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2ResetAppearanceSwitch == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field; the earlier cast already proved the
      // type, so this one cannot fail.
      return new Settings2PanelClearCacheBinding((ScrollView) rootView,
          settings2ClearCacheActionButton, settings2ClearCachePanel, settings2ClearCacheSizeText,
          settings2ClearCacheStatusText, settings2ClearHistoryRow, settings2ClearHistorySwitch,
          settings2ClearLiveFavoritesRow, settings2ClearLiveFavoritesSwitch,
          settings2ClearLocalFavoritesRow, settings2ClearLocalFavoritesSwitch,
          settings2ClearPlaybackProgressRow, settings2ClearPlaybackProgressSwitch,
          settings2ClearTemporaryCacheRow, settings2ClearTemporaryCacheSwitch,
          settings2ResetAppearanceRow, settings2ResetAppearanceSwitch);
    }
    // Reached only by a break; getResourceName turns the numeric ID into its full resource name so
    // the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
