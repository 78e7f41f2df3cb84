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
 * Typed view references for activity_settings2: the header and the page title. The menu rail and
 * the panels come in through includes without ids, so they have no fields here; the activity finds
 * their views by id.
 */
public final class ActivitySettings2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView settings2HeaderTitleText;

  @NonNull
  public final TextView settings2PageTitleText;

  private ActivitySettings2Binding(@NonNull LinearLayout rootView,
      @NonNull TextView settings2HeaderTitleText, @NonNull TextView settings2PageTitleText) {
    this.rootView = rootView;
    this.settings2HeaderTitleText = settings2HeaderTitleText;
    this.settings2PageTitleText = settings2PageTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettings2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettings2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only resolves layout params here; the view is added below when asked.
    View root = inflater.inflate(R.layout.activity_settings2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettings2Binding bind(@NonNull View rootView) {
    // id keeps the last id tried, so the exception after this block names the missing view.
    int id;
    missingId: {
      id = R.id.settings2HeaderTitleText;
      TextView settings2HeaderTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settings2HeaderTitleText == null) {
        break missingId;
      }

      id = R.id.settings2PageTitleText;
      TextView settings2PageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settings2PageTitleText == null) {
        break missingId;
      }

      return new ActivitySettings2Binding((LinearLayout) rootView, settings2HeaderTitleText,
          settings2PageTitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
