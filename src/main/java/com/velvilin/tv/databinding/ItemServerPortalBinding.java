/*
 * Binds the four text views of an item_server_portal entry (add, badge, meta and title) under a
 * FrameLayout root. An inflate overload inflates the layout and passes its root to bind, or bind
 * is called on an existing view with that layout. bind looks each id up and constructs the object
 * only when all four are present. Otherwise it throws a NullPointerException naming the first id
 * that was not found.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvilin.tv.R;

public final class ItemServerPortalBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView serverPortalAddText;

  @NonNull
  public final TextView serverPortalBadgeText;

  @NonNull
  public final TextView serverPortalMetaText;

  @NonNull
  public final TextView serverPortalTitleText;

  private ItemServerPortalBinding(@NonNull FrameLayout rootView,
      @NonNull TextView serverPortalAddText, @NonNull TextView serverPortalBadgeText,
      @NonNull TextView serverPortalMetaText, @NonNull TextView serverPortalTitleText) {
    this.rootView = rootView;
    this.serverPortalAddText = serverPortalAddText;
    this.serverPortalBadgeText = serverPortalBadgeText;
    this.serverPortalMetaText = serverPortalMetaText;
    this.serverPortalTitleText = serverPortalTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerPortalBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces an unattached row with no layout params from a container; the caller must add it to
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so this returns the entry's own root for bind; attaching is left to
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_server_portal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerPortalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Checks run add, badge, meta, title. For example, if only serverPortalMetaText is missing,
    // the first two pass, id becomes R.id.serverPortalMetaText, and the break skips the title
    // lookup.
    missingId: {
      id = R.id.serverPortalAddText;
      TextView serverPortalAddText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalAddText == null) {
        break missingId;
      }

      id = R.id.serverPortalBadgeText;
      TextView serverPortalBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalBadgeText == null) {
        break missingId;
      }

      id = R.id.serverPortalMetaText;
      TextView serverPortalMetaText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalMetaText == null) {
        break missingId;
      }

      id = R.id.serverPortalTitleText;
      TextView serverPortalTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalTitleText == null) {
        break missingId;
      }

      // Casting after the lookups means a root of the wrong type surfaces as ClassCastException
      // only once all four views exist.
      return new ItemServerPortalBinding((FrameLayout) rootView, serverPortalAddText,
          serverPortalBadgeText, serverPortalMetaText, serverPortalTitleText);
    }
    // The message carries the package:type/entry name of the id that stopped the lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
