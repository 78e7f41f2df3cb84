/*
 * Binds the server-portal editor dialog's views so callers use typed fields instead of repeated id
 * lookups. inflate builds the layout detached and hands its root to bind. bind looks up each of
 * the eighteen ids in a fixed order, then either builds the binding or throws, naming the first id
 * it could not find. The instance holds nothing beyond final references into that one inflated
 * tree.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvilin.tv.R;

/**
 * Holds the eighteen views of the dialog_server_portal_editor layout: the name, URL and MAC rows,
 * the QR pairing panel and the button row. Every field is non-null once bind returns.
 */
public final class DialogServerPortalEditorBinding implements ViewBinding {
  /**
   * Typed ScrollView because bind casts the layout root to it, so the layout's top view must be a
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView serverPortalDialogBodyText;

  @NonNull
  public final LinearLayout serverPortalDialogButtonRow;

  @NonNull
  public final Button serverPortalDialogCancelButton;

  @NonNull
  public final Button serverPortalDialogConnectButton;

  /**
   * Declared as a CheckBox, so callers use its checked state directly without a cast.
   */
  @NonNull
  public final CheckBox serverPortalDialogDefaultCheck;

  @NonNull
  public final Button serverPortalDialogDeleteButton;

  @NonNull
  public final LinearLayout serverPortalDialogMacGroup;

  /**
   * Typed as a TextView, unlike the name and URL EditTexts, so the MAC row gets no editable field
   * type here.
   */
  @NonNull
  public final TextView serverPortalDialogMacValueText;

  @NonNull
  public final EditText serverPortalDialogNameEdit;

  /**
   * The name row's container is kept apart from its EditText, so the whole row is reachable as one
   * view.
   */
  @NonNull
  public final LinearLayout serverPortalDialogNameGroup;

  @NonNull
  public final ImageView serverPortalDialogQrImage;

  /**
   * The QR panel container has its own field, separate from the image, progress bar and text views
   * named for it.
   */
  @NonNull
  public final LinearLayout serverPortalDialogQrPanel;

  @NonNull
  public final ProgressBar serverPortalDialogQrProgress;

  @NonNull
  public final TextView serverPortalDialogQrStatusText;

  @NonNull
  public final TextView serverPortalDialogQrTitleText;

  @NonNull
  public final Button serverPortalDialogSaveButton;

  @NonNull
  public final EditText serverPortalDialogUrlEdit;

  @NonNull
  public final LinearLayout serverPortalDialogUrlGroup;

  /**
   * Private, so bind is the only way in. Each argument arrives already checked non-null, and the
   * constructor only stores it.
   */
  private DialogServerPortalEditorBinding(@NonNull ScrollView rootView,
      @NonNull TextView serverPortalDialogBodyText,
      @NonNull LinearLayout serverPortalDialogButtonRow,
      @NonNull Button serverPortalDialogCancelButton,
      @NonNull Button serverPortalDialogConnectButton,
      @NonNull CheckBox serverPortalDialogDefaultCheck,
      @NonNull Button serverPortalDialogDeleteButton,
      @NonNull LinearLayout serverPortalDialogMacGroup,
      @NonNull TextView serverPortalDialogMacValueText,
      @NonNull EditText serverPortalDialogNameEdit,
      @NonNull LinearLayout serverPortalDialogNameGroup,
      @NonNull ImageView serverPortalDialogQrImage,
      @NonNull LinearLayout serverPortalDialogQrPanel,
      @NonNull ProgressBar serverPortalDialogQrProgress,
      @NonNull TextView serverPortalDialogQrStatusText,
      @NonNull TextView serverPortalDialogQrTitleText,
      @NonNull Button serverPortalDialogSaveButton,
      @NonNull EditText serverPortalDialogUrlEdit,
      @NonNull LinearLayout serverPortalDialogUrlGroup) {
    // Stores the very view bind received, only cast, so getRoot returns that same object and not a
    // copy.
    this.rootView = rootView;
    this.serverPortalDialogBodyText = serverPortalDialogBodyText;
    this.serverPortalDialogButtonRow = serverPortalDialogButtonRow;
    this.serverPortalDialogCancelButton = serverPortalDialogCancelButton;
    this.serverPortalDialogConnectButton = serverPortalDialogConnectButton;
    this.serverPortalDialogDefaultCheck = serverPortalDialogDefaultCheck;
    this.serverPortalDialogDeleteButton = serverPortalDialogDeleteButton;
    this.serverPortalDialogMacGroup = serverPortalDialogMacGroup;
    this.serverPortalDialogMacValueText = serverPortalDialogMacValueText;
    this.serverPortalDialogNameEdit = serverPortalDialogNameEdit;
    this.serverPortalDialogNameGroup = serverPortalDialogNameGroup;
    this.serverPortalDialogQrImage = serverPortalDialogQrImage;
    this.serverPortalDialogQrPanel = serverPortalDialogQrPanel;
    this.serverPortalDialogQrProgress = serverPortalDialogQrProgress;
    this.serverPortalDialogQrStatusText = serverPortalDialogQrStatusText;
    this.serverPortalDialogQrTitleText = serverPortalDialogQrTitleText;
    this.serverPortalDialogSaveButton = serverPortalDialogSaveButton;
    this.serverPortalDialogUrlEdit = serverPortalDialogUrlEdit;
    this.serverPortalDialogUrlGroup = serverPortalDialogUrlGroup;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, so callers get the concrete type without
   * casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root's own layout_* attributes have no parent to
   * resolve against.
   */
  @NonNull
  public static DialogServerPortalEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static DialogServerPortalEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachRoot is always false, so inflate returns the layout's own root. Inflating attached
    // would return the parent instead, and the ScrollView cast in bind would then be applied to
    // the wrong view.
    View root = inflater.inflate(R.layout.dialog_server_portal_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if an id is missing the exception leaves the view already
    // added to the parent.
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere, provided its root is a ScrollView holding all
   * eighteen ids. A missing id fails with a NullPointerException, and a wrong root type fails with
   * a ClassCastException at the constructor call.
   */
  @NonNull
  public static DialogServerPortalEditorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code below. The end of
    // the block is never reached because it ends in a return.
    missingId: {
      // Lookups run in alphabetical id order. If both the body text and the URL group are missing,
      // the error names the body text, because it is checked first.
      id = R.id.serverPortalDialogBodyText;
      // findChildViewById is generic, so a view of another class under this id fails with a
      // ClassCastException at this assignment rather than at the null check.
      TextView serverPortalDialogBodyText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogBodyText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogButtonRow;
      LinearLayout serverPortalDialogButtonRow = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogButtonRow == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogCancelButton;
      Button serverPortalDialogCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogCancelButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogConnectButton;
      Button serverPortalDialogConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogConnectButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogDefaultCheck;
      CheckBox serverPortalDialogDefaultCheck = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogDefaultCheck == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogDeleteButton;
      Button serverPortalDialogDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogDeleteButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacGroup;
      LinearLayout serverPortalDialogMacGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacValueText;
      TextView serverPortalDialogMacValueText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacValueText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogNameEdit;
      EditText serverPortalDialogNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogNameEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogNameGroup;
      LinearLayout serverPortalDialogNameGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogNameGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrImage;
      ImageView serverPortalDialogQrImage = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrImage == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrPanel;
      LinearLayout serverPortalDialogQrPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrPanel == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrProgress;
      ProgressBar serverPortalDialogQrProgress = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrProgress == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrStatusText;
      TextView serverPortalDialogQrStatusText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrStatusText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrTitleText;
      TextView serverPortalDialogQrTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrTitleText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogSaveButton;
      Button serverPortalDialogSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogSaveButton == null) {
        break missingId;
      }

      // The URL edit and group are the last two checks, so a layout missing only these still runs
      // all sixteen earlier lookups before failing.
      id = R.id.serverPortalDialogUrlEdit;
      EditText serverPortalDialogUrlEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogUrlEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogUrlGroup;
      LinearLayout serverPortalDialogUrlGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogUrlGroup == null) {
        break missingId;
      }

      // The root cast is the only type check on the root itself; every child was already checked
      // non-null above.
      return new DialogServerPortalEditorBinding((ScrollView) rootView,
          serverPortalDialogBodyText,
          serverPortalDialogButtonRow,
          serverPortalDialogCancelButton,
          serverPortalDialogConnectButton,
          serverPortalDialogDefaultCheck,
          serverPortalDialogDeleteButton,
          serverPortalDialogMacGroup,
          serverPortalDialogMacValueText,
          serverPortalDialogNameEdit,
          serverPortalDialogNameGroup,
          serverPortalDialogQrImage,
          serverPortalDialogQrPanel,
          serverPortalDialogQrProgress,
          serverPortalDialogQrStatusText,
          serverPortalDialogQrTitleText,
          serverPortalDialogSaveButton,
          serverPortalDialogUrlEdit,
          serverPortalDialogUrlGroup);
    }
    // getResourceName turns the int id into its package:type/entry name, for example ending in
    // id/serverPortalDialogUrlEdit, so the message is readable. It throws
    // Resources.NotFoundException for an id the resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException marks the absent required view, in line with the @NonNull contract on
    // every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
