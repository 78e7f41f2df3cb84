/*
 * Wraps one inflated device-information settings panel whose root is a ScrollView, holding
 * references to its value texts and to a nested update section with title, status, message texts
 * and a download button. The inflate overloads create the view tree and pass its root to bind.
 * bind finds each required child in a fixed order and calls the private constructor only after all
 * are present, so each field of a built binding is non-null. A missing child stops the process
 * with an exception that names the first ID not found.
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

import com.velvilin.tv.R;

public final class Settings2PanelDeviceInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView settings2DeviceInfoAndroidIdValueText;

  @NonNull
  public final TextView settings2DeviceInfoAppValueText;

  @NonNull
  public final TextView settings2DeviceInfoModelValueText;

  @NonNull
  public final TextView settings2DeviceInfoNetworkValueText;

  /**
   * Same object as rootView; bind sets it by casting the root rather than by a lookup.
   */
  @NonNull
  public final ScrollView settings2DeviceInfoPanel;

  @NonNull
  public final TextView settings2DeviceInfoPortalValueText;

  @NonNull
  public final Button settings2DeviceInfoUpdateDownloadButton;

  @NonNull
  public final TextView settings2DeviceInfoUpdateMessageText;

  /**
   * A nested LinearLayout, distinct from the ScrollView panel above, holding the update title,
   * status, message and download button.
   */
  @NonNull
  public final LinearLayout settings2DeviceInfoUpdatePanel;

  @NonNull
  public final TextView settings2DeviceInfoUpdateStatusText;

  @NonNull
  public final TextView settings2DeviceInfoUpdateTitleText;

  @NonNull
  public final TextView settings2DeviceInfoVersionValueText;

  @NonNull
  public final TextView settings2DeviceInfoVirtualMacValueText;

  @NonNull
  public final TextView settings2DeviceInfoWebsiteValueText;

  /**
   * Private, so instances come only from bind, which guarantees every argument was found.
   */
  private Settings2PanelDeviceInfoBinding(@NonNull ScrollView rootView,
      @NonNull TextView settings2DeviceInfoAndroidIdValueText,
      @NonNull TextView settings2DeviceInfoAppValueText,
      @NonNull TextView settings2DeviceInfoModelValueText,
      @NonNull TextView settings2DeviceInfoNetworkValueText,
      @NonNull ScrollView settings2DeviceInfoPanel,
      @NonNull TextView settings2DeviceInfoPortalValueText,
      @NonNull Button settings2DeviceInfoUpdateDownloadButton,
      @NonNull TextView settings2DeviceInfoUpdateMessageText,
      @NonNull LinearLayout settings2DeviceInfoUpdatePanel,
      @NonNull TextView settings2DeviceInfoUpdateStatusText,
      @NonNull TextView settings2DeviceInfoUpdateTitleText,
      @NonNull TextView settings2DeviceInfoVersionValueText,
      @NonNull TextView settings2DeviceInfoVirtualMacValueText,
      @NonNull TextView settings2DeviceInfoWebsiteValueText) {
    this.rootView = rootView;
    this.settings2DeviceInfoAndroidIdValueText = settings2DeviceInfoAndroidIdValueText;
    this.settings2DeviceInfoAppValueText = settings2DeviceInfoAppValueText;
    this.settings2DeviceInfoModelValueText = settings2DeviceInfoModelValueText;
    this.settings2DeviceInfoNetworkValueText = settings2DeviceInfoNetworkValueText;
    this.settings2DeviceInfoPanel = settings2DeviceInfoPanel;
    this.settings2DeviceInfoPortalValueText = settings2DeviceInfoPortalValueText;
    this.settings2DeviceInfoUpdateDownloadButton = settings2DeviceInfoUpdateDownloadButton;
    this.settings2DeviceInfoUpdateMessageText = settings2DeviceInfoUpdateMessageText;
    this.settings2DeviceInfoUpdatePanel = settings2DeviceInfoUpdatePanel;
    this.settings2DeviceInfoUpdateStatusText = settings2DeviceInfoUpdateStatusText;
    this.settings2DeviceInfoUpdateTitleText = settings2DeviceInfoUpdateTitleText;
    this.settings2DeviceInfoVersionValueText = settings2DeviceInfoVersionValueText;
    this.settings2DeviceInfoVirtualMacValueText = settings2DeviceInfoVirtualMacValueText;
    this.settings2DeviceInfoWebsiteValueText = settings2DeviceInfoWebsiteValueText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the returned root has no parent layout params until it is placed in a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that attaching is decided only by attachToParent; the parent, when
    // given, only sets the root's layout params.
    View root = inflater.inflate(R.layout.settings2_panel_device_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelDeviceInfoBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a failed lookup breaks out with id set to the missing ID, which the code
    // after the block turns into the exception message.
    missingId: {
      id = R.id.settings2DeviceInfoAndroidIdValueText;
      TextView settings2DeviceInfoAndroidIdValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoAndroidIdValueText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoAppValueText;
      TextView settings2DeviceInfoAppValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoAppValueText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoModelValueText;
      TextView settings2DeviceInfoModelValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoModelValueText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoNetworkValueText;
      TextView settings2DeviceInfoNetworkValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoNetworkValueText == null) {
        break missingId;
      }

      // The root itself, since findChildViewById searches only below the root. This cast runs
      // after the four lookups above, so a non-ScrollView root that has those four children throws
      // ClassCastException here, while one missing, say, the network value text reports that ID
      // instead.
      ScrollView settings2DeviceInfoPanel = (ScrollView) rootView;

      id = R.id.settings2DeviceInfoPortalValueText;
      TextView settings2DeviceInfoPortalValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoPortalValueText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoUpdateDownloadButton;
      Button settings2DeviceInfoUpdateDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoUpdateDownloadButton == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoUpdateMessageText;
      TextView settings2DeviceInfoUpdateMessageText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoUpdateMessageText == null) {
        break missingId;
      }

      // Looked up like the texts; its children are found from the root as well, not from this
      // section.
      id = R.id.settings2DeviceInfoUpdatePanel;
      LinearLayout settings2DeviceInfoUpdatePanel = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoUpdatePanel == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoUpdateStatusText;
      TextView settings2DeviceInfoUpdateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoUpdateStatusText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoUpdateTitleText;
      TextView settings2DeviceInfoUpdateTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoUpdateTitleText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoVersionValueText;
      TextView settings2DeviceInfoVersionValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoVersionValueText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoVirtualMacValueText;
      TextView settings2DeviceInfoVirtualMacValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoVirtualMacValueText == null) {
        break missingId;
      }

      id = R.id.settings2DeviceInfoWebsiteValueText;
      TextView settings2DeviceInfoWebsiteValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DeviceInfoWebsiteValueText == null) {
        break missingId;
      }

      // Casting the root again cannot fail here, because the cast above already succeeded on the
      // same object.
      return new Settings2PanelDeviceInfoBinding((ScrollView) rootView,
          settings2DeviceInfoAndroidIdValueText, settings2DeviceInfoAppValueText,
          settings2DeviceInfoModelValueText, settings2DeviceInfoNetworkValueText,
          settings2DeviceInfoPanel, settings2DeviceInfoPortalValueText,
          settings2DeviceInfoUpdateDownloadButton, settings2DeviceInfoUpdateMessageText,
          settings2DeviceInfoUpdatePanel, settings2DeviceInfoUpdateStatusText,
          settings2DeviceInfoUpdateTitleText, settings2DeviceInfoVersionValueText,
          settings2DeviceInfoVirtualMacValueText, settings2DeviceInfoWebsiteValueText);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
