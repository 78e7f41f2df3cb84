/*
 * Gives typed access to every view in the player screen's layout (activity_player), whose root is
 * a FrameLayout. The two inflate methods build the view tree and hand its root to bind, which
 * looks up each required id in a fixed order and passes the results to the private constructor.
 * bind also works on a tree inflated elsewhere. If any lookup fails, bind stops at that id and
 * throws a NullPointerException that names it, so a returned binding never holds a null view.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvilin.tv.R;
import com.velvilin.tv.ui.LiveEpgGuideView;
import com.velvilin.tv.ui.PlayerEpisodeStripView;

/** @noinspection ALL*/
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind fills it by casting the view it was given,
   * so the layout's top element must be a FrameLayout or bind fails with a ClassCastException
   * before the constructor runs.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is assigned from a lookup that bind has already checked for null.
   * Callers can use them without null checks as long as the binding came from bind or inflate.
   */
  @NonNull
  public final LinearLayout liveControlsCenterPanel;

  @NonNull
  public final TextView liveControlsChannelText;

  @NonNull
  public final TextView liveControlsMenuText;

  @NonNull
  public final TextView liveControlsNextText;

  @NonNull
  public final FrameLayout liveControlsOverlay;

  @NonNull
  public final TextView liveControlsPreviousText;

  @NonNull
  public final TextView liveControlsScheduleText;

  @NonNull
  public final TextView liveControlsTitleText;

  /**
   * The declared class must match the element in the layout. The generic lookup in bind casts to
   * this type on assignment, so a different class under this id raises ClassCastException rather
   * than the missing-id error.
   */
  @NonNull
  public final LiveEpgGuideView liveEpgOverlay;

  /**
   * A second PlayerView, separate from playerView further down. Both are found by id, so each
   * needs its own id in the layout.
   */
  @NonNull
  public final PlayerView liveEpgPreview;

  @NonNull
  public final TextView movieClockText;

  @NonNull
  public final LinearLayout movieControlStrip;

  @NonNull
  public final LinearLayout movieControlsOverlay;

  @NonNull
  public final AppCompatImageButton movieForwardButton;

  @NonNull
  public final AppCompatImageButton movieNextEpisodeButton;

  @NonNull
  public final AppCompatImageButton moviePlayPauseButton;

  @NonNull
  public final TextView moviePlaybackTitleText;

  @NonNull
  public final TextView moviePositionText;

  @NonNull
  public final AppCompatImageButton moviePrevEpisodeButton;

  @NonNull
  public final Button movieResumeButton;

  @NonNull
  public final FrameLayout movieResumeDialog;

  @NonNull
  public final TextView movieResumeTimeText;

  @NonNull
  public final AppCompatImageButton movieRewindButton;

  @NonNull
  public final Button movieStartOverButton;

  @NonNull
  public final AppCompatImageButton movieSubtitleButton;

  @NonNull
  public final FrameLayout movieSubtitleDialog;

  @NonNull
  public final TextView movieSubtitleDialogHintText;

  @NonNull
  public final LinearLayout movieSubtitleOptionsContainer;

  /**
   * Typed as the media3 DefaultTimeBar class itself, not a general interface, so the layout must
   * use that class or a subclass under this id.
   */
  @NonNull
  public final DefaultTimeBar movieTimeBar;

  @NonNull
  public final PlayerEpisodeStripView playerEpisodeStrip;

  @NonNull
  public final TextView playerMetaText;

  @NonNull
  public final LinearLayout playerOverlay;

  @NonNull
  public final TextView playerTitleText;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final FrameLayout seriesEpisodeSwitchOverlay;

  @NonNull
  public final ProgressBar seriesEpisodeSwitchProgress;

  @NonNull
  public final TextView seriesEpisodeSwitchText;

  @NonNull
  public final FrameLayout videoSurfaceContainer;

  /**
   * Last in declaration order and the last lookup in bind. A layout missing only this id still
   * runs every earlier lookup before failing.
   */
  @NonNull
  public final FrameLayout vlcVideoContainer;

  /**
   * Private, so bind is the only way to get an instance. The parameter order must match the
   * argument list at the end of bind exactly. Many parameters share a type (fourteen are
   * TextViews), so a swap would compile yet wire the wrong view to a field.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout liveControlsCenterPanel, @NonNull TextView liveControlsChannelText,
      @NonNull TextView liveControlsMenuText, @NonNull TextView liveControlsNextText,
      @NonNull FrameLayout liveControlsOverlay, @NonNull TextView liveControlsPreviousText,
      @NonNull TextView liveControlsScheduleText, @NonNull TextView liveControlsTitleText,
      @NonNull LiveEpgGuideView liveEpgOverlay, @NonNull PlayerView liveEpgPreview,
      @NonNull TextView movieClockText, @NonNull LinearLayout movieControlStrip,
      @NonNull LinearLayout movieControlsOverlay, @NonNull AppCompatImageButton movieForwardButton,
      @NonNull AppCompatImageButton movieNextEpisodeButton,
      @NonNull AppCompatImageButton moviePlayPauseButton,
      @NonNull TextView moviePlaybackTitleText, @NonNull TextView moviePositionText,
      @NonNull AppCompatImageButton moviePrevEpisodeButton, @NonNull Button movieResumeButton,
      @NonNull FrameLayout movieResumeDialog, @NonNull TextView movieResumeTimeText,
      @NonNull AppCompatImageButton movieRewindButton, @NonNull Button movieStartOverButton,
      @NonNull AppCompatImageButton movieSubtitleButton, @NonNull FrameLayout movieSubtitleDialog,
      @NonNull TextView movieSubtitleDialogHintText,
      @NonNull LinearLayout movieSubtitleOptionsContainer, @NonNull DefaultTimeBar movieTimeBar,
      @NonNull PlayerEpisodeStripView playerEpisodeStrip, @NonNull TextView playerMetaText,
      @NonNull LinearLayout playerOverlay, @NonNull TextView playerTitleText,
      @NonNull PlayerView playerView, @NonNull FrameLayout seriesEpisodeSwitchOverlay,
      @NonNull ProgressBar seriesEpisodeSwitchProgress, @NonNull TextView seriesEpisodeSwitchText,
      @NonNull FrameLayout videoSurfaceContainer, @NonNull FrameLayout vlcVideoContainer) {
    // Plain assignments with no checks; nulls are ruled out earlier in bind, not here. Adding a
    // view means a new field, a parameter, an assignment here, a lookup in bind and an argument in
    // the final call there.
    this.rootView = rootView;
    this.liveControlsCenterPanel = liveControlsCenterPanel;
    this.liveControlsChannelText = liveControlsChannelText;
    this.liveControlsMenuText = liveControlsMenuText;
    this.liveControlsNextText = liveControlsNextText;
    this.liveControlsOverlay = liveControlsOverlay;
    this.liveControlsPreviousText = liveControlsPreviousText;
    this.liveControlsScheduleText = liveControlsScheduleText;
    this.liveControlsTitleText = liveControlsTitleText;
    this.liveEpgOverlay = liveEpgOverlay;
    this.liveEpgPreview = liveEpgPreview;
    this.movieClockText = movieClockText;
    this.movieControlStrip = movieControlStrip;
    this.movieControlsOverlay = movieControlsOverlay;
    this.movieForwardButton = movieForwardButton;
    this.movieNextEpisodeButton = movieNextEpisodeButton;
    this.moviePlayPauseButton = moviePlayPauseButton;
    this.moviePlaybackTitleText = moviePlaybackTitleText;
    this.moviePositionText = moviePositionText;
    this.moviePrevEpisodeButton = moviePrevEpisodeButton;
    this.movieResumeButton = movieResumeButton;
    this.movieResumeDialog = movieResumeDialog;
    this.movieResumeTimeText = movieResumeTimeText;
    this.movieRewindButton = movieRewindButton;
    this.movieStartOverButton = movieStartOverButton;
    this.movieSubtitleButton = movieSubtitleButton;
    this.movieSubtitleDialog = movieSubtitleDialog;
    this.movieSubtitleDialogHintText = movieSubtitleDialogHintText;
    this.movieSubtitleOptionsContainer = movieSubtitleOptionsContainer;
    this.movieTimeBar = movieTimeBar;
    this.playerEpisodeStrip = playerEpisodeStrip;
    this.playerMetaText = playerMetaText;
    this.playerOverlay = playerOverlay;
    this.playerTitleText = playerTitleText;
    this.playerView = playerView;
    this.seriesEpisodeSwitchOverlay = seriesEpisodeSwitchOverlay;
    this.seriesEpisodeSwitchProgress = seriesEpisodeSwitchProgress;
    this.seriesEpisodeSwitchText = seriesEpisodeSwitchText;
    this.videoSurfaceContainer = videoSurfaceContainer;
    this.vlcVideoContainer = vlcVideoContainer;
  }

  /**
   * Narrows the ViewBinding return type from View to FrameLayout and returns the exact object that
   * was passed to bind.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The result is not attached to anything, so the caller must place getRoot() somewhere itself,
   * for example with setContentView.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, the one combination that can never reach
    // addView.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. A null parent with attachToParent true
   * fails with a NullPointerException at addView.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot, even when attaching. With true, LayoutInflater returns
    // the parent instead of the inflated root, and bind would then search and cast the wrong view.
    // A non-null parent is still passed so the root gets layout params generated by that parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root pointing at the layout's own FrameLayout
      // rather than at parent.
      parent.addView(root);
    }
    // Same validation path as a direct bind call, so an inflated layout lacking an id fails here
    // too.
    return bind(root);
  }

  /**
   * Takes a view that already holds this layout, such as one inflated by the framework, and does
   * no inflation itself.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it still holds the id that failed and the error
    // names that view.
    int id;
    // A labeled block used as a jump target. Every failed lookup breaks out to the throw after the
    // block, while the success path returns from inside it, so code after the block runs only on
    // failure.
    missingId: {
      // Lookups run in field declaration order, which is alphabetical by id, and the first missing
      // one ends the block. If both movieTimeBar and playerView were absent, only movieTimeBar
      // would be reported.
      id = R.id.liveControlsCenterPanel;
      LinearLayout liveControlsCenterPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsCenterPanel == null) {
        break missingId;
      }

      id = R.id.liveControlsChannelText;
      TextView liveControlsChannelText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsChannelText == null) {
        break missingId;
      }

      id = R.id.liveControlsMenuText;
      TextView liveControlsMenuText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsMenuText == null) {
        break missingId;
      }

      id = R.id.liveControlsNextText;
      TextView liveControlsNextText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsNextText == null) {
        break missingId;
      }

      id = R.id.liveControlsOverlay;
      FrameLayout liveControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsOverlay == null) {
        break missingId;
      }

      id = R.id.liveControlsPreviousText;
      TextView liveControlsPreviousText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsPreviousText == null) {
        break missingId;
      }

      id = R.id.liveControlsScheduleText;
      TextView liveControlsScheduleText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsScheduleText == null) {
        break missingId;
      }

      id = R.id.liveControlsTitleText;
      TextView liveControlsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsTitleText == null) {
        break missingId;
      }

      // A lookup by id finds a view whatever its visibility, so a hidden or gone overlay still
      // passes. Only its absence from the tree triggers the failure path.
      id = R.id.liveEpgOverlay;
      LiveEpgGuideView liveEpgOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgOverlay == null) {
        break missingId;
      }

      id = R.id.liveEpgPreview;
      PlayerView liveEpgPreview = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgPreview == null) {
        break missingId;
      }

      id = R.id.movieClockText;
      TextView movieClockText = ViewBindings.findChildViewById(rootView, id);
      if (movieClockText == null) {
        break missingId;
      }

      id = R.id.movieControlStrip;
      LinearLayout movieControlStrip = ViewBindings.findChildViewById(rootView, id);
      if (movieControlStrip == null) {
        break missingId;
      }

      id = R.id.movieControlsOverlay;
      LinearLayout movieControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (movieControlsOverlay == null) {
        break missingId;
      }

      id = R.id.movieForwardButton;
      AppCompatImageButton movieForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (movieForwardButton == null) {
        break missingId;
      }

      id = R.id.movieNextEpisodeButton;
      AppCompatImageButton movieNextEpisodeButton = ViewBindings.findChildViewById(rootView, id);
      if (movieNextEpisodeButton == null) {
        break missingId;
      }

      id = R.id.moviePlayPauseButton;
      AppCompatImageButton moviePlayPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (moviePlayPauseButton == null) {
        break missingId;
      }

      id = R.id.moviePlaybackTitleText;
      TextView moviePlaybackTitleText = ViewBindings.findChildViewById(rootView, id);
      if (moviePlaybackTitleText == null) {
        break missingId;
      }

      id = R.id.moviePositionText;
      TextView moviePositionText = ViewBindings.findChildViewById(rootView, id);
      if (moviePositionText == null) {
        break missingId;
      }

      id = R.id.moviePrevEpisodeButton;
      AppCompatImageButton moviePrevEpisodeButton = ViewBindings.findChildViewById(rootView, id);
      if (moviePrevEpisodeButton == null) {
        break missingId;
      }

      id = R.id.movieResumeButton;
      Button movieResumeButton = ViewBindings.findChildViewById(rootView, id);
      if (movieResumeButton == null) {
        break missingId;
      }

      id = R.id.movieResumeDialog;
      FrameLayout movieResumeDialog = ViewBindings.findChildViewById(rootView, id);
      if (movieResumeDialog == null) {
        break missingId;
      }

      id = R.id.movieResumeTimeText;
      TextView movieResumeTimeText = ViewBindings.findChildViewById(rootView, id);
      if (movieResumeTimeText == null) {
        break missingId;
      }

      id = R.id.movieRewindButton;
      AppCompatImageButton movieRewindButton = ViewBindings.findChildViewById(rootView, id);
      if (movieRewindButton == null) {
        break missingId;
      }

      id = R.id.movieStartOverButton;
      Button movieStartOverButton = ViewBindings.findChildViewById(rootView, id);
      if (movieStartOverButton == null) {
        break missingId;
      }

      id = R.id.movieSubtitleButton;
      AppCompatImageButton movieSubtitleButton = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleButton == null) {
        break missingId;
      }

      id = R.id.movieSubtitleDialog;
      FrameLayout movieSubtitleDialog = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleDialog == null) {
        break missingId;
      }

      id = R.id.movieSubtitleDialogHintText;
      TextView movieSubtitleDialogHintText = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleDialogHintText == null) {
        break missingId;
      }

      id = R.id.movieSubtitleOptionsContainer;
      LinearLayout movieSubtitleOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleOptionsContainer == null) {
        break missingId;
      }

      id = R.id.movieTimeBar;
      DefaultTimeBar movieTimeBar = ViewBindings.findChildViewById(rootView, id);
      if (movieTimeBar == null) {
        break missingId;
      }

      // The custom view class is created during inflation, not here; this step only finds the
      // instance and casts it to its declared type.
      id = R.id.playerEpisodeStrip;
      PlayerEpisodeStripView playerEpisodeStrip = ViewBindings.findChildViewById(rootView, id);
      if (playerEpisodeStrip == null) {
        break missingId;
      }

      id = R.id.playerMetaText;
      TextView playerMetaText = ViewBindings.findChildViewById(rootView, id);
      if (playerMetaText == null) {
        break missingId;
      }

      id = R.id.playerOverlay;
      LinearLayout playerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playerOverlay == null) {
        break missingId;
      }

      id = R.id.playerTitleText;
      TextView playerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (playerTitleText == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.seriesEpisodeSwitchOverlay;
      FrameLayout seriesEpisodeSwitchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodeSwitchOverlay == null) {
        break missingId;
      }

      id = R.id.seriesEpisodeSwitchProgress;
      ProgressBar seriesEpisodeSwitchProgress = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodeSwitchProgress == null) {
        break missingId;
      }

      id = R.id.seriesEpisodeSwitchText;
      TextView seriesEpisodeSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodeSwitchText == null) {
        break missingId;
      }

      id = R.id.videoSurfaceContainer;
      FrameLayout videoSurfaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoSurfaceContainer == null) {
        break missingId;
      }

      // After this check every local is non-null, which is what lets the constructor take them
      // without checks of its own.
      id = R.id.vlcVideoContainer;
      FrameLayout vlcVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoContainer == null) {
        break missingId;
      }

      // The cast assumes the root is a FrameLayout, which holds for this layout. Passing some
      // other view to bind throws ClassCastException here, after all lookups succeeded. Arguments
      // follow the constructor's parameter order one to one.
      return new ActivityPlayerBinding((FrameLayout) rootView, liveControlsCenterPanel,
          liveControlsChannelText, liveControlsMenuText, liveControlsNextText, liveControlsOverlay,
          liveControlsPreviousText, liveControlsScheduleText, liveControlsTitleText,
          liveEpgOverlay, liveEpgPreview, movieClockText, movieControlStrip, movieControlsOverlay,
          movieForwardButton, movieNextEpisodeButton, moviePlayPauseButton, moviePlaybackTitleText,
          moviePositionText, moviePrevEpisodeButton, movieResumeButton, movieResumeDialog,
          movieResumeTimeText, movieRewindButton, movieStartOverButton, movieSubtitleButton,
          movieSubtitleDialog, movieSubtitleDialogHintText, movieSubtitleOptionsContainer,
          movieTimeBar, playerEpisodeStrip, playerMetaText, playerOverlay, playerTitleText,
          playerView, seriesEpisodeSwitchOverlay, seriesEpisodeSwitchProgress,
          seriesEpisodeSwitchText, videoSurfaceContainer, vlcVideoContainer);
    }
    // getResourceName returns the full package:type/entry form, so for a missing playerView the
    // text would read like com.velvilin.tv:id/playerView, pointing straight at the entry to
    // restore in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers of bind and inflate get either a fully wired
    // binding or an exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
