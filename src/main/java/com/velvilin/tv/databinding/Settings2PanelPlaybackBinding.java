/*
 * Holds typed references to the views of the settings2_panel_playback layout, whose root is a
 * ScrollView. The layout carries four rows, each paired with a SwitchMaterial, and bind requires
 * all eight of these views. bind looks them up in field order and throws a NullPointerException
 * that names the first one missing. inflate builds the view tree and then calls bind, and callers
 * with an existing tree can call bind directly; the root is exposed both through getRoot and
 * through the panel field.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velvilin.tv.R;

public final class Settings2PanelPlaybackBinding implements ViewBinding {
  /**
   * The ScrollView returned by getRoot; settings2PlaybackPanel points to the same object.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each Row field sits beside the SwitchMaterial with the same prefix. bind fills them from
   * separate lookups, so neither is derived from the other.
   */
  @NonNull
  public final LinearLayout settings2PlaybackAutoHideControlsRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackAutoHideControlsSwitch;

  @NonNull
  public final LinearLayout settings2PlaybackAutoNextRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackAutoNextSwitch;

  @NonNull
  public final LinearLayout settings2PlaybackClockRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackClockSwitch;

  @NonNull
  public final ScrollView settings2PlaybackPanel;

  @NonNull
  public final LinearLayout settings2PlaybackResumePromptRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackResumePromptSwitch;

  private Settings2PanelPlaybackBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout settings2PlaybackAutoHideControlsRow,
      @NonNull SwitchMaterial settings2PlaybackAutoHideControlsSwitch,
      @NonNull LinearLayout settings2PlaybackAutoNextRow,
      @NonNull SwitchMaterial settings2PlaybackAutoNextSwitch,
      @NonNull LinearLayout settings2PlaybackClockRow,
      @NonNull SwitchMaterial settings2PlaybackClockSwitch,
      @NonNull ScrollView settings2PlaybackPanel,
      @NonNull LinearLayout settings2PlaybackResumePromptRow,
      @NonNull SwitchMaterial settings2PlaybackResumePromptSwitch) {
    this.rootView = rootView;
    this.settings2PlaybackAutoHideControlsRow = settings2PlaybackAutoHideControlsRow;
    this.settings2PlaybackAutoHideControlsSwitch = settings2PlaybackAutoHideControlsSwitch;
    this.settings2PlaybackAutoNextRow = settings2PlaybackAutoNextRow;
    this.settings2PlaybackAutoNextSwitch = settings2PlaybackAutoNextSwitch;
    this.settings2PlaybackClockRow = settings2PlaybackClockRow;
    this.settings2PlaybackClockSwitch = settings2PlaybackClockSwitch;
    this.settings2PlaybackPanel = settings2PlaybackPanel;
    this.settings2PlaybackResumePromptRow = settings2PlaybackResumePromptRow;
    this.settings2PlaybackResumePromptSwitch = settings2PlaybackResumePromptSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. Adding to parent happens below when
    // attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.settings2_panel_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelPlaybackBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the ID of the view that was not found.
    int id;
    missingId: {
      // id changes before every lookup so a break leaves it on the failing view. A failure stops
      // the search, so views later in the order are not checked.
      id = R.id.settings2PlaybackAutoHideControlsRow;
      LinearLayout settings2PlaybackAutoHideControlsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoHideControlsRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackAutoHideControlsSwitch;
      SwitchMaterial settings2PlaybackAutoHideControlsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoHideControlsSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackAutoNextRow;
      LinearLayout settings2PlaybackAutoNextRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoNextRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackAutoNextSwitch;
      SwitchMaterial settings2PlaybackAutoNextSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoNextSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackClockRow;
      LinearLayout settings2PlaybackClockRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackClockRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackClockSwitch;
      SwitchMaterial settings2PlaybackClockSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackClockSwitch == null) {
        break missingId;
      }

      // The panel is the root cast to ScrollView, placed between the clock and resume-prompt
      // lookups, and it leaves id alone. A root of another type raises ClassCastException only
      // after the six lookups above succeed.
      ScrollView settings2PlaybackPanel = (ScrollView) rootView;

      id = R.id.settings2PlaybackResumePromptRow;
      LinearLayout settings2PlaybackResumePromptRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackResumePromptRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackResumePromptSwitch;
      SwitchMaterial settings2PlaybackResumePromptSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackResumePromptSwitch == null) {
        break missingId;
      }

      // rootView is cast again for the first argument; both casts give the same ScrollView.
      return new Settings2PanelPlaybackBinding((ScrollView) rootView,
          settings2PlaybackAutoHideControlsRow, settings2PlaybackAutoHideControlsSwitch,
          settings2PlaybackAutoNextRow, settings2PlaybackAutoNextSwitch, settings2PlaybackClockRow,
          settings2PlaybackClockSwitch, settings2PlaybackPanel,
          settings2PlaybackResumePromptRow, settings2PlaybackResumePromptSwitch);
    }
    // If the resume-prompt switch was the one missing, id still holds
    // R.id.settings2PlaybackResumePromptSwitch and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
