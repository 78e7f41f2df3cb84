/*
 * Wraps the main screen's inflated layout in one object that holds a typed, non-null reference to
 * every view it needs, so callers use fields instead of repeated ID lookups. inflate() builds the
 * view tree from R.layout.activity_main and passes the root to bind(); bind() finds each required
 * child by ID, casts it to the declared widget type and only then calls the private constructor,
 * which copies every reference into a public final field. If any ID is absent, bind() builds no
 * object and throws a NullPointerException naming the first missing ID in lookup order. getRoot()
 * returns the root FrameLayout, which the caller must show or attach itself when inflate() was
 * asked not to attach it.
 */
package com.velvilin.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velvilin.tv.R;
import com.velvilin.tv.RightAlignedCropImageView;

/**
 * Holds the view references for one inflation of the main layout. Every field is final and set
 * once in the private constructor, so a binding always points at the views of the tree it was
 * built from; a newly inflated tree needs a new binding from inflate() or bind(). The constructor
 * can only be reached through bind(), which checks every ID first, so no instance exists with a
 * null field.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top of the bound tree. bind() casts the view it is given to FrameLayout when it builds the
   * binding, so the layout's outermost element must be a FrameLayout or that cast throws
   * ClassCastException. It is private and exposed only through getRoot().
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Bound as a plain Button. A click listener set here acts only on this view; no other field in
   * the class shares its ID.
   */
  @NonNull
  public final Button cancelPortalButton;

  @NonNull
  public final TextView categoriesCountText;

  /**
   * A text view distinct from categoriesRecycler. The class only holds both references; switching
   * between the empty message and the list is left to the caller.
   */
  @NonNull
  public final TextView categoriesEmptyText;

  @NonNull
  public final TextView categoriesHeader;

  /**
   * Holds the RecyclerView with no adapter or layout manager assigned here. The caller must give
   * it both before it shows any rows, since bind() only finds and casts the view.
   */
  @NonNull
  public final RecyclerView categoriesRecycler;

  @NonNull
  public final TextView channelsEmptyText;

  @NonNull
  public final TextView channelsHeader;

  /**
   * Like categoriesRecycler, this list is only located and cast by bind(); its adapter and layout
   * manager come from elsewhere.
   */
  @NonNull
  public final RecyclerView channelsRecycler;

  /**
   * Bound as Button, so the layout must declare a Button or a subclass under this ID, otherwise
   * the cast in bind() fails with ClassCastException.
   */
  @NonNull
  public final Button connectButton;

  @NonNull
  public final LinearLayout contentColumn;

  /**
   * Bound as FrameLayout. Because every field is found from the same root, this frame and the
   * stage views inside it belong to the same tree as the navigation fields.
   */
  @NonNull
  public final FrameLayout contentStageFrame;

  @NonNull
  public final Button deletePortalButton;

  /**
   * One of several content containers (home, live, movies, radio, server, settings). Each is a
   * separate field with its own ID, so showing one does not hide the others; visibility must be
   * handled one by one.
   */
  @NonNull
  public final FrameLayout homeContentView;

  @NonNull
  public final LinearLayout homeDemoPortalNoticePanel;

  /**
   * Typed as TextView even though the ID ends in Button. A click listener still attaches through
   * View, but Button-only methods are not available on this field.
   */
  @NonNull
  public final TextView homeDisplayButton;

  /**
   * A TextView separate from serverHeaderMacText, serverDeviceMacText and settingsCurrentMacText;
   * each has its own ID and each must be written on its own when the value changes.
   */
  @NonNull
  public final TextView homeMacBadge;

  @NonNull
  public final TextView homeMovieHistoryEmptyText;

  /**
   * This history list and homeTvHistoryRecycler are two RecyclerViews with separate IDs, so each
   * needs its own adapter; data set on one does not appear in the other.
   */
  @NonNull
  public final RecyclerView homeMovieHistoryRecycler;

  @NonNull
  public final TextView homeStageBodyText;

  @NonNull
  public final FrameLayout homeStagePanel;

  /**
   * Bound as ProgressBar. Its style is set in the layout; the class only checks the type.
   */
  @NonNull
  public final ProgressBar homeStageProgress;

  @NonNull
  public final TextView homeStageTitleText;

  @NonNull
  public final TextView homeTvHistoryEmptyText;

  @NonNull
  public final RecyclerView homeTvHistoryRecycler;

  /**
   * Bound as ImageView and required like every other field, so the splash image must stay in the
   * layout even when it is hidden, or bind() fails.
   */
  @NonNull
  public final ImageView launchSplashImage;

  /**
   * Typed as LinearLayout, not Button. The favourite control is a container, so focus and click
   * handling have to be set on this layout; the icon and text inside it are bound in the next two
   * fields.
   */
  @NonNull
  public final LinearLayout liveBrowseFavouriteButton;

  /**
   * The icon inside the live-browse favourite container, bound as ImageView. Changing the drawable
   * here does not touch liveFavouriteIcon, which is a separate view.
   */
  @NonNull
  public final ImageView liveBrowseFavouriteIcon;

  @NonNull
  public final TextView liveBrowseFavouriteText;

  /**
   * A LinearLayout used as a control, like the favourite container above; its icon and label are
   * the two fields that follow.
   */
  @NonNull
  public final LinearLayout liveBrowseInlineSearchButton;

  @NonNull
  public final ImageView liveBrowseInlineSearchIcon;

  @NonNull
  public final TextView liveBrowseInlineSearchText;

  /**
   * A ProgressBar separate from livePreviewLoading; both preview sets carry their own loading
   * indicator.
   */
  @NonNull
  public final ProgressBar liveBrowsePreviewLoading;

  @NonNull
  public final TextView liveBrowsePreviewMetaText;

  /**
   * A LinearLayout layered for preview status; it is distinct from livePreviewOverlay, so each
   * preview area's overlay is shown or hidden separately.
   */
  @NonNull
  public final LinearLayout liveBrowsePreviewOverlay;

  @NonNull
  public final LinearLayout liveBrowsePreviewPanel;

  /**
   * A media3 PlayerView. The binding gives only the view; a player must be attached to it
   * elsewhere before it shows video. This view and livePreviewPlayerView are two distinct
   * PlayerViews with separate IDs.
   */
  @NonNull
  public final PlayerView liveBrowsePreviewPlayerView;

  @NonNull
  public final TextView liveBrowsePreviewStatusText;

  @NonNull
  public final TextView liveBrowsePreviewTitleText;

  /**
   * A LinearLayout control whose icon and label are the liveBrowseSortIcon and liveBrowseSortText
   * fields.
   */
  @NonNull
  public final LinearLayout liveBrowseSortButton;

  @NonNull
  public final ImageView liveBrowseSortIcon;

  @NonNull
  public final TextView liveBrowseSortText;

  /**
   * The container for the live category list. Its children are bound as their own fields, so this
   * reference is needed only for layout-level changes such as visibility.
   */
  @NonNull
  public final LinearLayout liveCategoriesPanel;

  @NonNull
  public final TextView liveChannelCountText;

  @NonNull
  public final LinearLayout liveChannelsContentView;

  @NonNull
  public final LinearLayout liveContentView;

  @NonNull
  public final TextView liveEmbeddedChannelCountText;

  @NonNull
  public final TextView liveEmbeddedChannelsEmptyText;

  @NonNull
  public final TextView liveEmbeddedChannelsHeader;

  /**
   * The embedded channels panel has its own header, count, empty text and RecyclerView, all
   * separate from the channels fields near the top of the class.
   */
  @NonNull
  public final LinearLayout liveEmbeddedChannelsPanel;

  /**
   * A second channel RecyclerView, distinct from channelsRecycler; each needs its own adapter.
   */
  @NonNull
  public final RecyclerView liveEmbeddedChannelsRecycler;

  @NonNull
  public final TextView liveEmbeddedHistoryHintText;

  /**
   * Same structure as liveBrowseFavouriteButton: a LinearLayout control with an icon field and a
   * text field after it, but with its own IDs.
   */
  @NonNull
  public final LinearLayout liveFavouriteButton;

  @NonNull
  public final ImageView liveFavouriteIcon;

  @NonNull
  public final TextView liveFavouriteText;

  @NonNull
  public final TextView liveHistoryHintText;

  @NonNull
  public final ProgressBar livePreviewLoading;

  @NonNull
  public final TextView livePreviewMetaText;

  @NonNull
  public final LinearLayout livePreviewOverlay;

  /**
   * The second PlayerView in the layout, separate from liveBrowsePreviewPlayerView; attaching a
   * player to one does not show video in the other.
   */
  @NonNull
  public final PlayerView livePreviewPlayerView;

  @NonNull
  public final TextView livePreviewStatusText;

  @NonNull
  public final TextView livePreviewTitleText;

  /**
   * Typed as LinearLayout like the other search controls; there is no Button-typed search field in
   * this class.
   */
  @NonNull
  public final LinearLayout liveSearchButton;

  /**
   * A ProgressBar bound separately from homeStageProgress and the preview loading bars.
   */
  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * An EditText distinct from settingsMacAddressEdit. Text typed into one does not appear in the
   * other, so code that reads a MAC address must read from the field the user actually edited.
   */
  @NonNull
  public final EditText macAddressEdit;

  @NonNull
  public final ImageView movieBrowseBackdropImage;

  /**
   * Typed only as View. bind() needs nothing more from it than that it exists, so any view class
   * can sit under this ID.
   */
  @NonNull
  public final View movieBrowseBackdropScrim;

  @NonNull
  public final LinearLayout movieBrowseView;

  @NonNull
  public final TextView movieCategoriesEmptyText;

  @NonNull
  public final LinearLayout movieCategoriesPanel;

  @NonNull
  public final RecyclerView movieCategoriesRecycler;

  /**
   * A LinearLayout overlay for the movie category area, separate from stageBusyOverlay, which is a
   * FrameLayout.
   */
  @NonNull
  public final LinearLayout movieCategoryLoadingOverlay;

  @NonNull
  public final TextView movieCountText;

  @NonNull
  public final LinearLayout movieDetailActionRow;

  /**
   * Cast to the app's RightAlignedCropImageView class, so the layout must declare that class, or a
   * subclass of it, under this ID; a plain ImageView there would make bind() throw
   * ClassCastException.
   */
  @NonNull
  public final RightAlignedCropImageView movieDetailBackdropImage;

  /**
   * Typed as View, like movieBrowseBackdropScrim, but it is a separate view with its own ID.
   */
  @NonNull
  public final View movieDetailBackdropScrim;

  @NonNull
  public final TextView movieDetailCastText;

  @NonNull
  public final ImageView movieDetailCompactPosterImage;

  @NonNull
  public final FrameLayout movieDetailContentView;

  @NonNull
  public final TextView movieDetailDescriptionText;

  @NonNull
  public final TextView movieDetailDirectorText;

  /**
   * Bound as AppCompatButton, a narrower type than the plain Button used for
   * movieDetailPlayButton. The layout must supply an AppCompatButton or subclass here.
   */
  @NonNull
  public final AppCompatButton movieDetailFavoriteButton;

  @NonNull
  public final TextView movieDetailMetaText;

  @NonNull
  public final TextView movieDetailOverviewLabelText;

  /**
   * Bound as plain Button, so any Button subclass in the layout passes the cast.
   */
  @NonNull
  public final Button movieDetailPlayButton;

  @NonNull
  public final TextView movieDetailRatingBadgeText;

  /**
   * A ScrollView holding the detail content; the detail text and list fields below are bound as
   * separate fields, not through this view.
   */
  @NonNull
  public final ScrollView movieDetailScrollView;

  /**
   * movieDetailSeriesRecycler and movieDetailSeriesSeasonRecycler are two lists with separate IDs,
   * each needing its own adapter.
   */
  @NonNull
  public final RecyclerView movieDetailSeriesRecycler;

  @NonNull
  public final RecyclerView movieDetailSeriesSeasonRecycler;

  @NonNull
  public final LinearLayout movieDetailSeriesSection;

  @NonNull
  public final TextView movieDetailSeriesSubtitleText;

  @NonNull
  public final TextView movieDetailSeriesTitleText;

  @NonNull
  public final LinearLayout movieDetailTextColumn;

  @NonNull
  public final TextView movieDetailTitleText;

  @NonNull
  public final TextView movieDetailTypeText;

  @NonNull
  public final TextView movieDetailWatchFeedbackText;

  /**
   * Fields with the prefix movieDetails are a separate set from those with movieDetail; for
   * example movieDetailsTitleText and movieDetailTitleText are two different TextViews.
   */
  @NonNull
  public final TextView movieDetailsDescriptionText;

  @NonNull
  public final TextView movieDetailsMetaText;

  @NonNull
  public final LinearLayout movieDetailsPanel;

  @NonNull
  public final TextView movieDetailsTitleText;

  @NonNull
  public final LinearLayout movieGridPanel;

  @NonNull
  public final LinearLayout movieHeaderRow;

  @NonNull
  public final TextView movieHistoryHintText;

  @NonNull
  public final TextView movieListEmptyText;

  @NonNull
  public final TextView movieListHeader;

  @NonNull
  public final TextView movieModernHeroDescriptionText;

  @NonNull
  public final TextView movieModernHeroMetaText;

  @NonNull
  public final LinearLayout movieModernHeroPanel;

  @NonNull
  public final TextView movieModernHeroPosterFallbackText;

  @NonNull
  public final ImageView movieModernHeroPosterImage;

  @NonNull
  public final TextView movieModernHeroTitleText;

  @NonNull
  public final TextView moviePosterFallbackText;

  @NonNull
  public final ImageView moviePosterImage;

  /**
   * Typed as the Leanback VerticalGridView even though the name ends in Recycler. VerticalGridView
   * extends RecyclerView, so RecyclerView methods apply, but the layout must declare a
   * VerticalGridView or subclass here or bind() throws ClassCastException.
   */
  @NonNull
  public final VerticalGridView movieRecycler;

  /**
   * A LinearLayout control, like the other search and sort controls; movieSortButton's label is
   * the movieSortButtonText field.
   */
  @NonNull
  public final LinearLayout movieSearchButton;

  @NonNull
  public final LinearLayout movieSortButton;

  @NonNull
  public final TextView movieSortButtonText;

  @NonNull
  public final FrameLayout moviesContentView;

  /**
   * The nav fields are all LinearLayouts. navRadioButton in particular is a LinearLayout, not an
   * android.widget.RadioButton, so it has no checked state.
   */
  @NonNull
  public final LinearLayout navLiveButton;

  @NonNull
  public final LinearLayout navMoviesButton;

  /**
   * Despite its name this is a LinearLayout, not a RadioButton.
   */
  @NonNull
  public final LinearLayout navRadioButton;

  @NonNull
  public final LinearLayout navRailView;

  @NonNull
  public final LinearLayout navRefreshButton;

  @NonNull
  public final LinearLayout navServerButton;

  /**
   * navSettings2Button and navSettingsButton are two separate views with their own IDs; both must
   * be present in the layout.
   */
  @NonNull
  public final LinearLayout navSettings2Button;

  @NonNull
  public final LinearLayout navSettingsButton;

  /**
   * An EditText; its text is only read and written by callers, never by this class.
   */
  @NonNull
  public final EditText portalUrlEdit;

  @NonNull
  public final LinearLayout radioContentView;

  @NonNull
  public final TextView radioCountText;

  /**
   * A LinearLayout control with its icon and label in the radioFavouriteIcon and
   * radioFavouriteText fields.
   */
  @NonNull
  public final LinearLayout radioFavouriteButton;

  @NonNull
  public final ImageView radioFavouriteIcon;

  @NonNull
  public final TextView radioFavouriteText;

  @NonNull
  public final TextView radioGroupsEmptyText;

  /**
   * radioGroupsRecycler and radioStationsRecycler are separate lists, each with its own empty-text
   * field.
   */
  @NonNull
  public final RecyclerView radioGroupsRecycler;

  @NonNull
  public final TextView radioHeaderText;

  @NonNull
  public final LinearLayout radioInlineSearchButton;

  @NonNull
  public final ImageView radioInlineSearchIcon;

  @NonNull
  public final TextView radioInlineSearchText;

  @NonNull
  public final TextView radioPlaybackBadgeText;

  @NonNull
  public final TextView radioPreviewMetaText;

  @NonNull
  public final TextView radioPreviewTitleText;

  /**
   * radioSearchButton and radioInlineSearchButton are two separate LinearLayout controls with
   * their own IDs.
   */
  @NonNull
  public final LinearLayout radioSearchButton;

  @NonNull
  public final LinearLayout radioSortButton;

  @NonNull
  public final ImageView radioSortIcon;

  @NonNull
  public final TextView radioSortText;

  @NonNull
  public final TextView radioStationsEmptyText;

  @NonNull
  public final RecyclerView radioStationsRecycler;

  /**
   * The visualizer uses seven bars, radioVisualizerBar1 to radioVisualizerBar7, each typed only as
   * View. Code that animates them has to handle each field by name, since the class offers no
   * array or list of them.
   */
  @NonNull
  public final View radioVisualizerBar1;

  @NonNull
  public final View radioVisualizerBar2;

  @NonNull
  public final View radioVisualizerBar3;

  @NonNull
  public final View radioVisualizerBar4;

  @NonNull
  public final View radioVisualizerBar5;

  @NonNull
  public final View radioVisualizerBar6;

  @NonNull
  public final View radioVisualizerBar7;

  @NonNull
  public final TextView radioVisualizerStatusText;

  /**
   * Bound as ScrollView, like the other server panels; it must be a ScrollView or subclass in the
   * layout.
   */
  @NonNull
  public final ScrollView serverAboutPanel;

  /**
   * A LinearLayout banner with its text in serverActivationExpiredText, separate from the settings
   * activation views.
   */
  @NonNull
  public final LinearLayout serverActivationExpiredBanner;

  @NonNull
  public final TextView serverActivationExpiredText;

  @NonNull
  public final TextView serverActivationQrHintText;

  /**
   * serverActivationQrImage and settingsActivationQrImage are separate ImageViews; an image set on
   * one does not show on the other.
   */
  @NonNull
  public final ImageView serverActivationQrImage;

  @NonNull
  public final TextView serverActivePortalMetaText;

  @NonNull
  public final TextView serverActivePortalNameText;

  @NonNull
  public final LinearLayout serverContentView;

  @NonNull
  public final TextView serverDeviceAppText;

  /**
   * serverDeviceInfoPanel and settingsDeviceInfoPanel are two different ScrollViews with their own
   * IDs.
   */
  @NonNull
  public final ScrollView serverDeviceInfoPanel;

  @NonNull
  public final TextView serverDeviceMacText;

  @NonNull
  public final TextView serverDeviceModelText;

  @NonNull
  public final TextView serverDevicePortalText;

  @NonNull
  public final TextView serverHeaderMacText;

  /**
   * One of three clock-like text views, with settingsHeaderTimeText and systemTimeText; each is
   * separate and must be updated on its own.
   */
  @NonNull
  public final TextView serverHeaderTimeText;

  /**
   * The server menu entries are plain Buttons, unlike the LinearLayout nav controls.
   */
  @NonNull
  public final Button serverMenuAboutButton;

  @NonNull
  public final Button serverMenuDeviceInfoButton;

  @NonNull
  public final Button serverMenuPlaybackButton;

  @NonNull
  public final Button serverMenuServerButton;

  @NonNull
  public final TextView serverPageSubtitleText;

  @NonNull
  public final TextView serverPageTitleText;

  @NonNull
  public final ScrollView serverPlaybackPanel;

  @NonNull
  public final TextView serverPortalEditorBodyText;

  @NonNull
  public final LinearLayout serverPortalEditorPanel;

  @NonNull
  public final TextView serverPortalEditorTitleText;

  /**
   * The portal list RecyclerView; like the others, it gets no adapter here.
   */
  @NonNull
  public final RecyclerView serverPortalRecycler;

  @NonNull
  public final ScrollView serverSetupPanel;

  /**
   * Bound as Button; the code field it pairs with is settingsActivationCodeEdit.
   */
  @NonNull
  public final Button settingsActivationActivateButton;

  /**
   * An EditText bound separately from every MAC address field.
   */
  @NonNull
  public final EditText settingsActivationCodeEdit;

  @NonNull
  public final TextView settingsActivationDeviceIdValueText;

  @NonNull
  public final TextView settingsActivationExpiryValueText;

  @NonNull
  public final TextView settingsActivationMessageText;

  @NonNull
  public final TextView settingsActivationQrHintText;

  @NonNull
  public final ImageView settingsActivationQrImage;

  @NonNull
  public final TextView settingsActivationStatusValueText;

  @NonNull
  public final LinearLayout settingsActivationStepsPanel;

  @NonNull
  public final TextView settingsApiInfoText;

  @NonNull
  public final ScrollView settingsApiPanel;

  @NonNull
  public final LinearLayout settingsApplicationInfoPanel;

  @NonNull
  public final TextView settingsApplicationInfoText;

  @NonNull
  public final ScrollView settingsComingSoonPanel;

  @NonNull
  public final TextView settingsComingSoonText;

  @NonNull
  public final LinearLayout settingsContentView;

  @NonNull
  public final TextView settingsCurrentMacText;

  @NonNull
  public final ScrollView settingsDeviceInfoPanel;

  @NonNull
  public final TextView settingsDeviceInfoText;

  @NonNull
  public final TextView settingsHeaderTimeText;

  /**
   * A second MAC address EditText, distinct from macAddressEdit.
   */
  @NonNull
  public final EditText settingsMacAddressEdit;

  /**
   * The movie and TV category-management lists are two RecyclerViews with separate IDs and need
   * separate adapters.
   */
  @NonNull
  public final RecyclerView settingsManageCategoriesMovieRecycler;

  @NonNull
  public final LinearLayout settingsManageCategoriesPanel;

  @NonNull
  public final RecyclerView settingsManageCategoriesTvRecycler;

  /**
   * The settings menu entries are plain Buttons, each with its own ID and each required.
   */
  @NonNull
  public final Button settingsMenuApiButton;

  @NonNull
  public final Button settingsMenuApplicationInfoButton;

  @NonNull
  public final Button settingsMenuComingSoonButton;

  @NonNull
  public final Button settingsMenuDeviceInfoButton;

  @NonNull
  public final Button settingsMenuManageCategoriesButton;

  @NonNull
  public final Button settingsMenuSupportButton;

  @NonNull
  public final Button settingsMenuThemeButton;

  @NonNull
  public final Button settingsMenuUpdateMacButton;

  /**
   * A FrameLayout for the settings page area, separate from contentStageFrame.
   */
  @NonNull
  public final FrameLayout settingsPageContentFrame;

  @NonNull
  public final TextView settingsPageInlineNoteText;

  @NonNull
  public final TextView settingsPageSubtitleText;

  @NonNull
  public final TextView settingsPageTitleText;

  @NonNull
  public final LinearLayout settingsShowRadioRow;

  /**
   * Bound as the Material Components SwitchMaterial. The layout must use that class or a subclass
   * here; a framework Switch would fail the cast in bind().
   */
  @NonNull
  public final SwitchMaterial settingsShowRadioSwitch;

  @NonNull
  public final TextView settingsSupportBodyText;

  @NonNull
  public final TextView settingsSupportIntroText;

  @NonNull
  public final TextView settingsSupportOptionalText;

  @NonNull
  public final LinearLayout settingsSupportPanel;

  @NonNull
  public final ImageView settingsSupportQrImage;

  /**
   * The apply button for the theme choice; it is separate from the radio group, so choosing a
   * radio does not apply anything by itself.
   */
  @NonNull
  public final Button settingsThemeApplyButton;

  /**
   * settingsThemeCinematicRadio, settingsThemeNativeDarkRadio and settingsThemeSimpleBottomRadio
   * are RadioButtons; settingsThemeRadioGroup is bound on its own as well.
   */
  @NonNull
  public final RadioButton settingsThemeCinematicRadio;

  @NonNull
  public final RadioButton settingsThemeNativeDarkRadio;

  @NonNull
  public final ScrollView settingsThemePanel;

  /**
   * A RadioGroup. The binding gives both the group and each RadioButton, so callers can read the
   * checked ID from the group or the state of one button.
   */
  @NonNull
  public final RadioGroup settingsThemeRadioGroup;

  @NonNull
  public final RadioButton settingsThemeSimpleBottomRadio;

  @NonNull
  public final Button settingsUpdateMacActionButton;

  @NonNull
  public final ScrollView settingsUpdateMacPanel;

  /**
   * The QR image for the MAC update panel, separate from the activation and support QR images.
   */
  @NonNull
  public final ImageView settingsUpdateMacQrImage;

  @NonNull
  public final LinearLayout settingsUpdateMacQrPanel;

  /**
   * A ProgressBar with its own ID, shown beside the MAC update QR views.
   */
  @NonNull
  public final ProgressBar settingsUpdateMacQrProgress;

  @NonNull
  public final TextView settingsUpdateMacQrStatusText;

  @NonNull
  public final TextView settingsUpdateMacQrTitleText;

  @NonNull
  public final TextView stageBusyMessageText;

  /**
   * A FrameLayout overlay with its message in stageBusyMessageText; it is separate from
   * movieCategoryLoadingOverlay.
   */
  @NonNull
  public final FrameLayout stageBusyOverlay;

  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView systemTimeText;

  /**
   * wifiStatusIcon and wifiStatusText are two separate views; updating one does not change the
   * other.
   */
  @NonNull
  public final ImageView wifiStatusIcon;

  @NonNull
  public final TextView wifiStatusText;

  /**
   * Private, so the only way to build an instance is bind(), which passes in every view after
   * checking that none is null. The parameters follow the same order as the fields and the lookups
   * in bind(); adding a view means adding it in all three places.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button cancelPortalButton,
      @NonNull TextView categoriesCountText, @NonNull TextView categoriesEmptyText,
      @NonNull TextView categoriesHeader, @NonNull RecyclerView categoriesRecycler,
      @NonNull TextView channelsEmptyText, @NonNull TextView channelsHeader,
      @NonNull RecyclerView channelsRecycler, @NonNull Button connectButton,
      @NonNull LinearLayout contentColumn, @NonNull FrameLayout contentStageFrame,
      @NonNull Button deletePortalButton, @NonNull FrameLayout homeContentView,
      @NonNull LinearLayout homeDemoPortalNoticePanel, @NonNull TextView homeDisplayButton,
      @NonNull TextView homeMacBadge, @NonNull TextView homeMovieHistoryEmptyText,
      @NonNull RecyclerView homeMovieHistoryRecycler, @NonNull TextView homeStageBodyText,
      @NonNull FrameLayout homeStagePanel, @NonNull ProgressBar homeStageProgress,
      @NonNull TextView homeStageTitleText, @NonNull TextView homeTvHistoryEmptyText,
      @NonNull RecyclerView homeTvHistoryRecycler, @NonNull ImageView launchSplashImage,
      @NonNull LinearLayout liveBrowseFavouriteButton, @NonNull ImageView liveBrowseFavouriteIcon,
      @NonNull TextView liveBrowseFavouriteText,
      @NonNull LinearLayout liveBrowseInlineSearchButton,
      @NonNull ImageView liveBrowseInlineSearchIcon, @NonNull TextView liveBrowseInlineSearchText,
      @NonNull ProgressBar liveBrowsePreviewLoading, @NonNull TextView liveBrowsePreviewMetaText,
      @NonNull LinearLayout liveBrowsePreviewOverlay, @NonNull LinearLayout liveBrowsePreviewPanel,
      @NonNull PlayerView liveBrowsePreviewPlayerView,
      @NonNull TextView liveBrowsePreviewStatusText,
      @NonNull TextView liveBrowsePreviewTitleText, @NonNull LinearLayout liveBrowseSortButton,
      @NonNull ImageView liveBrowseSortIcon, @NonNull TextView liveBrowseSortText,
      @NonNull LinearLayout liveCategoriesPanel, @NonNull TextView liveChannelCountText,
      @NonNull LinearLayout liveChannelsContentView, @NonNull LinearLayout liveContentView,
      @NonNull TextView liveEmbeddedChannelCountText,
      @NonNull TextView liveEmbeddedChannelsEmptyText,
      @NonNull TextView liveEmbeddedChannelsHeader,
      @NonNull LinearLayout liveEmbeddedChannelsPanel,
      @NonNull RecyclerView liveEmbeddedChannelsRecycler,
      @NonNull TextView liveEmbeddedHistoryHintText, @NonNull LinearLayout liveFavouriteButton,
      @NonNull ImageView liveFavouriteIcon, @NonNull TextView liveFavouriteText,
      @NonNull TextView liveHistoryHintText, @NonNull ProgressBar livePreviewLoading,
      @NonNull TextView livePreviewMetaText, @NonNull LinearLayout livePreviewOverlay,
      @NonNull PlayerView livePreviewPlayerView, @NonNull TextView livePreviewStatusText,
      @NonNull TextView livePreviewTitleText, @NonNull LinearLayout liveSearchButton,
      @NonNull ProgressBar loadingProgress, @NonNull EditText macAddressEdit,
      @NonNull ImageView movieBrowseBackdropImage, @NonNull View movieBrowseBackdropScrim,
      @NonNull LinearLayout movieBrowseView, @NonNull TextView movieCategoriesEmptyText,
      @NonNull LinearLayout movieCategoriesPanel, @NonNull RecyclerView movieCategoriesRecycler,
      @NonNull LinearLayout movieCategoryLoadingOverlay, @NonNull TextView movieCountText,
      @NonNull LinearLayout movieDetailActionRow,
      @NonNull RightAlignedCropImageView movieDetailBackdropImage,
      @NonNull View movieDetailBackdropScrim, @NonNull TextView movieDetailCastText,
      @NonNull ImageView movieDetailCompactPosterImage,
      @NonNull FrameLayout movieDetailContentView,
      @NonNull TextView movieDetailDescriptionText, @NonNull TextView movieDetailDirectorText,
      @NonNull AppCompatButton movieDetailFavoriteButton,
      @NonNull TextView movieDetailMetaText, @NonNull TextView movieDetailOverviewLabelText,
      @NonNull Button movieDetailPlayButton, @NonNull TextView movieDetailRatingBadgeText,
      @NonNull ScrollView movieDetailScrollView,
      @NonNull RecyclerView movieDetailSeriesRecycler,
      @NonNull RecyclerView movieDetailSeriesSeasonRecycler,
      @NonNull LinearLayout movieDetailSeriesSection,
      @NonNull TextView movieDetailSeriesSubtitleText,
      @NonNull TextView movieDetailSeriesTitleText,
      @NonNull LinearLayout movieDetailTextColumn, @NonNull TextView movieDetailTitleText,
      @NonNull TextView movieDetailTypeText, @NonNull TextView movieDetailWatchFeedbackText,
      @NonNull TextView movieDetailsDescriptionText, @NonNull TextView movieDetailsMetaText,
      @NonNull LinearLayout movieDetailsPanel, @NonNull TextView movieDetailsTitleText,
      @NonNull LinearLayout movieGridPanel, @NonNull LinearLayout movieHeaderRow,
      @NonNull TextView movieHistoryHintText, @NonNull TextView movieListEmptyText,
      @NonNull TextView movieListHeader, @NonNull TextView movieModernHeroDescriptionText,
      @NonNull TextView movieModernHeroMetaText, @NonNull LinearLayout movieModernHeroPanel,
      @NonNull TextView movieModernHeroPosterFallbackText,
      @NonNull ImageView movieModernHeroPosterImage, @NonNull TextView movieModernHeroTitleText,
      @NonNull TextView moviePosterFallbackText, @NonNull ImageView moviePosterImage,
      @NonNull VerticalGridView movieRecycler, @NonNull LinearLayout movieSearchButton,
      @NonNull LinearLayout movieSortButton, @NonNull TextView movieSortButtonText,
      @NonNull FrameLayout moviesContentView, @NonNull LinearLayout navLiveButton,
      @NonNull LinearLayout navMoviesButton, @NonNull LinearLayout navRadioButton,
      @NonNull LinearLayout navRailView, @NonNull LinearLayout navRefreshButton,
      @NonNull LinearLayout navServerButton, @NonNull LinearLayout navSettings2Button,
      @NonNull LinearLayout navSettingsButton, @NonNull EditText portalUrlEdit,
      @NonNull LinearLayout radioContentView, @NonNull TextView radioCountText,
      @NonNull LinearLayout radioFavouriteButton, @NonNull ImageView radioFavouriteIcon,
      @NonNull TextView radioFavouriteText, @NonNull TextView radioGroupsEmptyText,
      @NonNull RecyclerView radioGroupsRecycler, @NonNull TextView radioHeaderText,
      @NonNull LinearLayout radioInlineSearchButton, @NonNull ImageView radioInlineSearchIcon,
      @NonNull TextView radioInlineSearchText, @NonNull TextView radioPlaybackBadgeText,
      @NonNull TextView radioPreviewMetaText, @NonNull TextView radioPreviewTitleText,
      @NonNull LinearLayout radioSearchButton, @NonNull LinearLayout radioSortButton,
      @NonNull ImageView radioSortIcon, @NonNull TextView radioSortText,
      @NonNull TextView radioStationsEmptyText, @NonNull RecyclerView radioStationsRecycler,
      @NonNull View radioVisualizerBar1, @NonNull View radioVisualizerBar2,
      @NonNull View radioVisualizerBar3, @NonNull View radioVisualizerBar4,
      @NonNull View radioVisualizerBar5, @NonNull View radioVisualizerBar6,
      @NonNull View radioVisualizerBar7, @NonNull TextView radioVisualizerStatusText,
      @NonNull ScrollView serverAboutPanel, @NonNull LinearLayout serverActivationExpiredBanner,
      @NonNull TextView serverActivationExpiredText,
      @NonNull TextView serverActivationQrHintText,
      @NonNull ImageView serverActivationQrImage,
      @NonNull TextView serverActivePortalMetaText,
      @NonNull TextView serverActivePortalNameText, @NonNull LinearLayout serverContentView,
      @NonNull TextView serverDeviceAppText, @NonNull ScrollView serverDeviceInfoPanel,
      @NonNull TextView serverDeviceMacText, @NonNull TextView serverDeviceModelText,
      @NonNull TextView serverDevicePortalText, @NonNull TextView serverHeaderMacText,
      @NonNull TextView serverHeaderTimeText, @NonNull Button serverMenuAboutButton,
      @NonNull Button serverMenuDeviceInfoButton, @NonNull Button serverMenuPlaybackButton,
      @NonNull Button serverMenuServerButton, @NonNull TextView serverPageSubtitleText,
      @NonNull TextView serverPageTitleText, @NonNull ScrollView serverPlaybackPanel,
      @NonNull TextView serverPortalEditorBodyText,
      @NonNull LinearLayout serverPortalEditorPanel,
      @NonNull TextView serverPortalEditorTitleText, @NonNull RecyclerView serverPortalRecycler,
      @NonNull ScrollView serverSetupPanel, @NonNull Button settingsActivationActivateButton,
      @NonNull EditText settingsActivationCodeEdit,
      @NonNull TextView settingsActivationDeviceIdValueText,
      @NonNull TextView settingsActivationExpiryValueText,
      @NonNull TextView settingsActivationMessageText,
      @NonNull TextView settingsActivationQrHintText,
      @NonNull ImageView settingsActivationQrImage,
      @NonNull TextView settingsActivationStatusValueText,
      @NonNull LinearLayout settingsActivationStepsPanel,
      @NonNull TextView settingsApiInfoText, @NonNull ScrollView settingsApiPanel,
      @NonNull LinearLayout settingsApplicationInfoPanel,
      @NonNull TextView settingsApplicationInfoText,
      @NonNull ScrollView settingsComingSoonPanel, @NonNull TextView settingsComingSoonText,
      @NonNull LinearLayout settingsContentView, @NonNull TextView settingsCurrentMacText,
      @NonNull ScrollView settingsDeviceInfoPanel, @NonNull TextView settingsDeviceInfoText,
      @NonNull TextView settingsHeaderTimeText, @NonNull EditText settingsMacAddressEdit,
      @NonNull RecyclerView settingsManageCategoriesMovieRecycler,
      @NonNull LinearLayout settingsManageCategoriesPanel,
      @NonNull RecyclerView settingsManageCategoriesTvRecycler,
      @NonNull Button settingsMenuApiButton, @NonNull Button settingsMenuApplicationInfoButton,
      @NonNull Button settingsMenuComingSoonButton,
      @NonNull Button settingsMenuDeviceInfoButton,
      @NonNull Button settingsMenuManageCategoriesButton,
      @NonNull Button settingsMenuSupportButton, @NonNull Button settingsMenuThemeButton,
      @NonNull Button settingsMenuUpdateMacButton,
      @NonNull FrameLayout settingsPageContentFrame,
      @NonNull TextView settingsPageInlineNoteText, @NonNull TextView settingsPageSubtitleText,
      @NonNull TextView settingsPageTitleText, @NonNull LinearLayout settingsShowRadioRow,
      @NonNull SwitchMaterial settingsShowRadioSwitch,
      @NonNull TextView settingsSupportBodyText, @NonNull TextView settingsSupportIntroText,
      @NonNull TextView settingsSupportOptionalText,
      @NonNull LinearLayout settingsSupportPanel, @NonNull ImageView settingsSupportQrImage,
      @NonNull Button settingsThemeApplyButton,
      @NonNull RadioButton settingsThemeCinematicRadio,
      @NonNull RadioButton settingsThemeNativeDarkRadio, @NonNull ScrollView settingsThemePanel,
      @NonNull RadioGroup settingsThemeRadioGroup,
      @NonNull RadioButton settingsThemeSimpleBottomRadio,
      @NonNull Button settingsUpdateMacActionButton, @NonNull ScrollView settingsUpdateMacPanel,
      @NonNull ImageView settingsUpdateMacQrImage, @NonNull LinearLayout settingsUpdateMacQrPanel,
      @NonNull ProgressBar settingsUpdateMacQrProgress,
      @NonNull TextView settingsUpdateMacQrStatusText,
      @NonNull TextView settingsUpdateMacQrTitleText, @NonNull TextView stageBusyMessageText,
      @NonNull FrameLayout stageBusyOverlay, @NonNull LinearLayout statusRow,
      @NonNull TextView statusText, @NonNull TextView systemTimeText,
      @NonNull ImageView wifiStatusIcon, @NonNull TextView wifiStatusText) {
    // Each assignment stores a reference only; the views stay owned by the inflated tree, and the
    // binding does not copy or detach them.
    this.rootView = rootView;
    this.cancelPortalButton = cancelPortalButton;
    this.categoriesCountText = categoriesCountText;
    this.categoriesEmptyText = categoriesEmptyText;
    this.categoriesHeader = categoriesHeader;
    this.categoriesRecycler = categoriesRecycler;
    this.channelsEmptyText = channelsEmptyText;
    this.channelsHeader = channelsHeader;
    this.channelsRecycler = channelsRecycler;
    this.connectButton = connectButton;
    this.contentColumn = contentColumn;
    this.contentStageFrame = contentStageFrame;
    this.deletePortalButton = deletePortalButton;
    this.homeContentView = homeContentView;
    this.homeDemoPortalNoticePanel = homeDemoPortalNoticePanel;
    this.homeDisplayButton = homeDisplayButton;
    this.homeMacBadge = homeMacBadge;
    this.homeMovieHistoryEmptyText = homeMovieHistoryEmptyText;
    this.homeMovieHistoryRecycler = homeMovieHistoryRecycler;
    this.homeStageBodyText = homeStageBodyText;
    this.homeStagePanel = homeStagePanel;
    this.homeStageProgress = homeStageProgress;
    this.homeStageTitleText = homeStageTitleText;
    this.homeTvHistoryEmptyText = homeTvHistoryEmptyText;
    this.homeTvHistoryRecycler = homeTvHistoryRecycler;
    this.launchSplashImage = launchSplashImage;
    this.liveBrowseFavouriteButton = liveBrowseFavouriteButton;
    this.liveBrowseFavouriteIcon = liveBrowseFavouriteIcon;
    this.liveBrowseFavouriteText = liveBrowseFavouriteText;
    this.liveBrowseInlineSearchButton = liveBrowseInlineSearchButton;
    this.liveBrowseInlineSearchIcon = liveBrowseInlineSearchIcon;
    this.liveBrowseInlineSearchText = liveBrowseInlineSearchText;
    this.liveBrowsePreviewLoading = liveBrowsePreviewLoading;
    this.liveBrowsePreviewMetaText = liveBrowsePreviewMetaText;
    this.liveBrowsePreviewOverlay = liveBrowsePreviewOverlay;
    this.liveBrowsePreviewPanel = liveBrowsePreviewPanel;
    this.liveBrowsePreviewPlayerView = liveBrowsePreviewPlayerView;
    this.liveBrowsePreviewStatusText = liveBrowsePreviewStatusText;
    this.liveBrowsePreviewTitleText = liveBrowsePreviewTitleText;
    this.liveBrowseSortButton = liveBrowseSortButton;
    this.liveBrowseSortIcon = liveBrowseSortIcon;
    this.liveBrowseSortText = liveBrowseSortText;
    this.liveCategoriesPanel = liveCategoriesPanel;
    this.liveChannelCountText = liveChannelCountText;
    this.liveChannelsContentView = liveChannelsContentView;
    this.liveContentView = liveContentView;
    this.liveEmbeddedChannelCountText = liveEmbeddedChannelCountText;
    this.liveEmbeddedChannelsEmptyText = liveEmbeddedChannelsEmptyText;
    this.liveEmbeddedChannelsHeader = liveEmbeddedChannelsHeader;
    this.liveEmbeddedChannelsPanel = liveEmbeddedChannelsPanel;
    this.liveEmbeddedChannelsRecycler = liveEmbeddedChannelsRecycler;
    this.liveEmbeddedHistoryHintText = liveEmbeddedHistoryHintText;
    this.liveFavouriteButton = liveFavouriteButton;
    this.liveFavouriteIcon = liveFavouriteIcon;
    this.liveFavouriteText = liveFavouriteText;
    this.liveHistoryHintText = liveHistoryHintText;
    this.livePreviewLoading = livePreviewLoading;
    this.livePreviewMetaText = livePreviewMetaText;
    this.livePreviewOverlay = livePreviewOverlay;
    this.livePreviewPlayerView = livePreviewPlayerView;
    this.livePreviewStatusText = livePreviewStatusText;
    this.livePreviewTitleText = livePreviewTitleText;
    this.liveSearchButton = liveSearchButton;
    this.loadingProgress = loadingProgress;
    this.macAddressEdit = macAddressEdit;
    this.movieBrowseBackdropImage = movieBrowseBackdropImage;
    this.movieBrowseBackdropScrim = movieBrowseBackdropScrim;
    this.movieBrowseView = movieBrowseView;
    this.movieCategoriesEmptyText = movieCategoriesEmptyText;
    this.movieCategoriesPanel = movieCategoriesPanel;
    this.movieCategoriesRecycler = movieCategoriesRecycler;
    this.movieCategoryLoadingOverlay = movieCategoryLoadingOverlay;
    this.movieCountText = movieCountText;
    this.movieDetailActionRow = movieDetailActionRow;
    this.movieDetailBackdropImage = movieDetailBackdropImage;
    this.movieDetailBackdropScrim = movieDetailBackdropScrim;
    this.movieDetailCastText = movieDetailCastText;
    this.movieDetailCompactPosterImage = movieDetailCompactPosterImage;
    this.movieDetailContentView = movieDetailContentView;
    this.movieDetailDescriptionText = movieDetailDescriptionText;
    this.movieDetailDirectorText = movieDetailDirectorText;
    this.movieDetailFavoriteButton = movieDetailFavoriteButton;
    this.movieDetailMetaText = movieDetailMetaText;
    this.movieDetailOverviewLabelText = movieDetailOverviewLabelText;
    this.movieDetailPlayButton = movieDetailPlayButton;
    this.movieDetailRatingBadgeText = movieDetailRatingBadgeText;
    this.movieDetailScrollView = movieDetailScrollView;
    this.movieDetailSeriesRecycler = movieDetailSeriesRecycler;
    this.movieDetailSeriesSeasonRecycler = movieDetailSeriesSeasonRecycler;
    this.movieDetailSeriesSection = movieDetailSeriesSection;
    this.movieDetailSeriesSubtitleText = movieDetailSeriesSubtitleText;
    this.movieDetailSeriesTitleText = movieDetailSeriesTitleText;
    this.movieDetailTextColumn = movieDetailTextColumn;
    this.movieDetailTitleText = movieDetailTitleText;
    this.movieDetailTypeText = movieDetailTypeText;
    this.movieDetailWatchFeedbackText = movieDetailWatchFeedbackText;
    this.movieDetailsDescriptionText = movieDetailsDescriptionText;
    this.movieDetailsMetaText = movieDetailsMetaText;
    this.movieDetailsPanel = movieDetailsPanel;
    this.movieDetailsTitleText = movieDetailsTitleText;
    this.movieGridPanel = movieGridPanel;
    this.movieHeaderRow = movieHeaderRow;
    this.movieHistoryHintText = movieHistoryHintText;
    this.movieListEmptyText = movieListEmptyText;
    this.movieListHeader = movieListHeader;
    this.movieModernHeroDescriptionText = movieModernHeroDescriptionText;
    this.movieModernHeroMetaText = movieModernHeroMetaText;
    this.movieModernHeroPanel = movieModernHeroPanel;
    this.movieModernHeroPosterFallbackText = movieModernHeroPosterFallbackText;
    this.movieModernHeroPosterImage = movieModernHeroPosterImage;
    this.movieModernHeroTitleText = movieModernHeroTitleText;
    this.moviePosterFallbackText = moviePosterFallbackText;
    this.moviePosterImage = moviePosterImage;
    this.movieRecycler = movieRecycler;
    this.movieSearchButton = movieSearchButton;
    this.movieSortButton = movieSortButton;
    this.movieSortButtonText = movieSortButtonText;
    this.moviesContentView = moviesContentView;
    this.navLiveButton = navLiveButton;
    this.navMoviesButton = navMoviesButton;
    this.navRadioButton = navRadioButton;
    this.navRailView = navRailView;
    this.navRefreshButton = navRefreshButton;
    this.navServerButton = navServerButton;
    this.navSettings2Button = navSettings2Button;
    this.navSettingsButton = navSettingsButton;
    this.portalUrlEdit = portalUrlEdit;
    this.radioContentView = radioContentView;
    this.radioCountText = radioCountText;
    this.radioFavouriteButton = radioFavouriteButton;
    this.radioFavouriteIcon = radioFavouriteIcon;
    this.radioFavouriteText = radioFavouriteText;
    this.radioGroupsEmptyText = radioGroupsEmptyText;
    this.radioGroupsRecycler = radioGroupsRecycler;
    this.radioHeaderText = radioHeaderText;
    this.radioInlineSearchButton = radioInlineSearchButton;
    this.radioInlineSearchIcon = radioInlineSearchIcon;
    this.radioInlineSearchText = radioInlineSearchText;
    this.radioPlaybackBadgeText = radioPlaybackBadgeText;
    this.radioPreviewMetaText = radioPreviewMetaText;
    this.radioPreviewTitleText = radioPreviewTitleText;
    this.radioSearchButton = radioSearchButton;
    this.radioSortButton = radioSortButton;
    this.radioSortIcon = radioSortIcon;
    this.radioSortText = radioSortText;
    this.radioStationsEmptyText = radioStationsEmptyText;
    this.radioStationsRecycler = radioStationsRecycler;
    this.radioVisualizerBar1 = radioVisualizerBar1;
    this.radioVisualizerBar2 = radioVisualizerBar2;
    this.radioVisualizerBar3 = radioVisualizerBar3;
    this.radioVisualizerBar4 = radioVisualizerBar4;
    this.radioVisualizerBar5 = radioVisualizerBar5;
    this.radioVisualizerBar6 = radioVisualizerBar6;
    this.radioVisualizerBar7 = radioVisualizerBar7;
    this.radioVisualizerStatusText = radioVisualizerStatusText;
    this.serverAboutPanel = serverAboutPanel;
    this.serverActivationExpiredBanner = serverActivationExpiredBanner;
    this.serverActivationExpiredText = serverActivationExpiredText;
    this.serverActivationQrHintText = serverActivationQrHintText;
    this.serverActivationQrImage = serverActivationQrImage;
    this.serverActivePortalMetaText = serverActivePortalMetaText;
    this.serverActivePortalNameText = serverActivePortalNameText;
    this.serverContentView = serverContentView;
    this.serverDeviceAppText = serverDeviceAppText;
    this.serverDeviceInfoPanel = serverDeviceInfoPanel;
    this.serverDeviceMacText = serverDeviceMacText;
    this.serverDeviceModelText = serverDeviceModelText;
    this.serverDevicePortalText = serverDevicePortalText;
    this.serverHeaderMacText = serverHeaderMacText;
    this.serverHeaderTimeText = serverHeaderTimeText;
    this.serverMenuAboutButton = serverMenuAboutButton;
    this.serverMenuDeviceInfoButton = serverMenuDeviceInfoButton;
    this.serverMenuPlaybackButton = serverMenuPlaybackButton;
    this.serverMenuServerButton = serverMenuServerButton;
    this.serverPageSubtitleText = serverPageSubtitleText;
    this.serverPageTitleText = serverPageTitleText;
    this.serverPlaybackPanel = serverPlaybackPanel;
    this.serverPortalEditorBodyText = serverPortalEditorBodyText;
    this.serverPortalEditorPanel = serverPortalEditorPanel;
    this.serverPortalEditorTitleText = serverPortalEditorTitleText;
    this.serverPortalRecycler = serverPortalRecycler;
    this.serverSetupPanel = serverSetupPanel;
    this.settingsActivationActivateButton = settingsActivationActivateButton;
    this.settingsActivationCodeEdit = settingsActivationCodeEdit;
    this.settingsActivationDeviceIdValueText = settingsActivationDeviceIdValueText;
    this.settingsActivationExpiryValueText = settingsActivationExpiryValueText;
    this.settingsActivationMessageText = settingsActivationMessageText;
    this.settingsActivationQrHintText = settingsActivationQrHintText;
    this.settingsActivationQrImage = settingsActivationQrImage;
    this.settingsActivationStatusValueText = settingsActivationStatusValueText;
    this.settingsActivationStepsPanel = settingsActivationStepsPanel;
    this.settingsApiInfoText = settingsApiInfoText;
    this.settingsApiPanel = settingsApiPanel;
    this.settingsApplicationInfoPanel = settingsApplicationInfoPanel;
    this.settingsApplicationInfoText = settingsApplicationInfoText;
    this.settingsComingSoonPanel = settingsComingSoonPanel;
    this.settingsComingSoonText = settingsComingSoonText;
    this.settingsContentView = settingsContentView;
    this.settingsCurrentMacText = settingsCurrentMacText;
    this.settingsDeviceInfoPanel = settingsDeviceInfoPanel;
    this.settingsDeviceInfoText = settingsDeviceInfoText;
    this.settingsHeaderTimeText = settingsHeaderTimeText;
    this.settingsMacAddressEdit = settingsMacAddressEdit;
    this.settingsManageCategoriesMovieRecycler = settingsManageCategoriesMovieRecycler;
    this.settingsManageCategoriesPanel = settingsManageCategoriesPanel;
    this.settingsManageCategoriesTvRecycler = settingsManageCategoriesTvRecycler;
    this.settingsMenuApiButton = settingsMenuApiButton;
    this.settingsMenuApplicationInfoButton = settingsMenuApplicationInfoButton;
    this.settingsMenuComingSoonButton = settingsMenuComingSoonButton;
    this.settingsMenuDeviceInfoButton = settingsMenuDeviceInfoButton;
    this.settingsMenuManageCategoriesButton = settingsMenuManageCategoriesButton;
    this.settingsMenuSupportButton = settingsMenuSupportButton;
    this.settingsMenuThemeButton = settingsMenuThemeButton;
    this.settingsMenuUpdateMacButton = settingsMenuUpdateMacButton;
    this.settingsPageContentFrame = settingsPageContentFrame;
    this.settingsPageInlineNoteText = settingsPageInlineNoteText;
    this.settingsPageSubtitleText = settingsPageSubtitleText;
    this.settingsPageTitleText = settingsPageTitleText;
    this.settingsShowRadioRow = settingsShowRadioRow;
    this.settingsShowRadioSwitch = settingsShowRadioSwitch;
    this.settingsSupportBodyText = settingsSupportBodyText;
    this.settingsSupportIntroText = settingsSupportIntroText;
    this.settingsSupportOptionalText = settingsSupportOptionalText;
    this.settingsSupportPanel = settingsSupportPanel;
    this.settingsSupportQrImage = settingsSupportQrImage;
    this.settingsThemeApplyButton = settingsThemeApplyButton;
    this.settingsThemeCinematicRadio = settingsThemeCinematicRadio;
    this.settingsThemeNativeDarkRadio = settingsThemeNativeDarkRadio;
    this.settingsThemePanel = settingsThemePanel;
    this.settingsThemeRadioGroup = settingsThemeRadioGroup;
    this.settingsThemeSimpleBottomRadio = settingsThemeSimpleBottomRadio;
    this.settingsUpdateMacActionButton = settingsUpdateMacActionButton;
    this.settingsUpdateMacPanel = settingsUpdateMacPanel;
    this.settingsUpdateMacQrImage = settingsUpdateMacQrImage;
    this.settingsUpdateMacQrPanel = settingsUpdateMacQrPanel;
    this.settingsUpdateMacQrProgress = settingsUpdateMacQrProgress;
    this.settingsUpdateMacQrStatusText = settingsUpdateMacQrStatusText;
    this.settingsUpdateMacQrTitleText = settingsUpdateMacQrTitleText;
    this.stageBusyMessageText = stageBusyMessageText;
    this.stageBusyOverlay = stageBusyOverlay;
    this.statusRow = statusRow;
    this.statusText = statusText;
    this.systemTimeText = systemTimeText;
    this.wifiStatusIcon = wifiStatusIcon;
    this.wifiStatusText = wifiStatusText;
  }

  /**
   * Returns the root as FrameLayout, a narrower return type than the View that ViewBinding
   * declares, so callers get FrameLayout methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The same root passed to bind(), so after inflate(inflater) this is a view with no parent
    // until the caller attaches it.
    return rootView;
  }

  /**
   * Inflates the layout with no parent and without attaching it. The returned root therefore gets
   * no layout params from a parent, and the caller must attach it, for example by making it the
   * content view.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the parent.addView branch in the
    // other inflate() is never taken on this path.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout against an optional parent and binds the result. The parent still lets the
   * inflater build layout params for the root even though the inflate call itself never attaches.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent; bind() needs that root, because it casts it to FrameLayout and looks up children
    // beneath it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflation. A null parent with attachToParent true ends in a
    // NullPointerException on the addView call, before any view is bound.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing ID still throws even though the root may
    // already sit in the parent.
    return bind(root);
  }

  /**
   * Turns an existing view tree into a binding, or throws if a required view is absent. Every ID
   * is looked up in a fixed order; each result must be non-null and is cast to the field's type
   * when assigned. Only after the last lookup succeeds does it cast the root to FrameLayout and
   * call the constructor, so a failure never leaves a partly built binding. A child of the wrong
   * class raises ClassCastException at its assignment, not the NullPointerException thrown for a
   * missing ID.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID of the
    // lookup that failed; the code after the block reads it to build the error message.
    int id;
    // A labeled block used as a single exit for failure: every failed lookup breaks out to the
    // throw after the block, while the success path returns from inside it and never reaches that
    // code.
    missingId: {
      // Each lookup first stores its ID in id and only then searches, so whichever lookup fails
      // leaves its own ID behind for the error message.
      id = R.id.cancelPortalButton;
      // findChildViewById is generic, so the cast to Button happens on this assignment; a view of
      // another class under this ID throws ClassCastException here.
      Button cancelPortalButton = ViewBindings.findChildViewById(rootView, id);
      // A null result means the ID is not in the tree under the root; the break skips all later
      // lookups, so only this first missing ID is reported.
      if (cancelPortalButton == null) {
        break missingId;
      }

      id = R.id.categoriesCountText;
      TextView categoriesCountText = ViewBindings.findChildViewById(rootView, id);
      if (categoriesCountText == null) {
        break missingId;
      }

      id = R.id.categoriesEmptyText;
      TextView categoriesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (categoriesEmptyText == null) {
        break missingId;
      }

      id = R.id.categoriesHeader;
      TextView categoriesHeader = ViewBindings.findChildViewById(rootView, id);
      if (categoriesHeader == null) {
        break missingId;
      }

      // The first RecyclerView lookup. A VerticalGridView or other RecyclerView subclass would
      // also pass this cast, since the check only needs the declared type or a subclass.
      id = R.id.categoriesRecycler;
      RecyclerView categoriesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (categoriesRecycler == null) {
        break missingId;
      }

      id = R.id.channelsEmptyText;
      TextView channelsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (channelsEmptyText == null) {
        break missingId;
      }

      id = R.id.channelsHeader;
      TextView channelsHeader = ViewBindings.findChildViewById(rootView, id);
      if (channelsHeader == null) {
        break missingId;
      }

      id = R.id.channelsRecycler;
      RecyclerView channelsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (channelsRecycler == null) {
        break missingId;
      }

      id = R.id.connectButton;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.contentColumn;
      LinearLayout contentColumn = ViewBindings.findChildViewById(rootView, id);
      if (contentColumn == null) {
        break missingId;
      }

      id = R.id.contentStageFrame;
      FrameLayout contentStageFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentStageFrame == null) {
        break missingId;
      }

      id = R.id.deletePortalButton;
      Button deletePortalButton = ViewBindings.findChildViewById(rootView, id);
      if (deletePortalButton == null) {
        break missingId;
      }

      // Container lookups follow the same rule as leaf views: a missing container fails bind()
      // even if the caller never uses that section.
      id = R.id.homeContentView;
      FrameLayout homeContentView = ViewBindings.findChildViewById(rootView, id);
      if (homeContentView == null) {
        break missingId;
      }

      id = R.id.homeDemoPortalNoticePanel;
      LinearLayout homeDemoPortalNoticePanel = ViewBindings.findChildViewById(rootView, id);
      if (homeDemoPortalNoticePanel == null) {
        break missingId;
      }

      // Cast to TextView, so a Button in the layout here would also pass, since Button extends
      // TextView; the field just exposes fewer methods.
      id = R.id.homeDisplayButton;
      TextView homeDisplayButton = ViewBindings.findChildViewById(rootView, id);
      if (homeDisplayButton == null) {
        break missingId;
      }

      id = R.id.homeMacBadge;
      TextView homeMacBadge = ViewBindings.findChildViewById(rootView, id);
      if (homeMacBadge == null) {
        break missingId;
      }

      id = R.id.homeMovieHistoryEmptyText;
      TextView homeMovieHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.homeMovieHistoryRecycler;
      RecyclerView homeMovieHistoryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieHistoryRecycler == null) {
        break missingId;
      }

      id = R.id.homeStageBodyText;
      TextView homeStageBodyText = ViewBindings.findChildViewById(rootView, id);
      if (homeStageBodyText == null) {
        break missingId;
      }

      id = R.id.homeStagePanel;
      FrameLayout homeStagePanel = ViewBindings.findChildViewById(rootView, id);
      if (homeStagePanel == null) {
        break missingId;
      }

      id = R.id.homeStageProgress;
      ProgressBar homeStageProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeStageProgress == null) {
        break missingId;
      }

      id = R.id.homeStageTitleText;
      TextView homeStageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeStageTitleText == null) {
        break missingId;
      }

      id = R.id.homeTvHistoryEmptyText;
      TextView homeTvHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (homeTvHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.homeTvHistoryRecycler;
      RecyclerView homeTvHistoryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (homeTvHistoryRecycler == null) {
        break missingId;
      }

      // The splash image is required like every other view, so removing it from the layout breaks
      // bind() for the whole screen.
      id = R.id.launchSplashImage;
      ImageView launchSplashImage = ViewBindings.findChildViewById(rootView, id);
      if (launchSplashImage == null) {
        break missingId;
      }

      // Cast to LinearLayout; a layout that turned this control into a real Button would fail here
      // with ClassCastException.
      id = R.id.liveBrowseFavouriteButton;
      LinearLayout liveBrowseFavouriteButton = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseFavouriteButton == null) {
        break missingId;
      }

      id = R.id.liveBrowseFavouriteIcon;
      ImageView liveBrowseFavouriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseFavouriteIcon == null) {
        break missingId;
      }

      id = R.id.liveBrowseFavouriteText;
      TextView liveBrowseFavouriteText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseFavouriteText == null) {
        break missingId;
      }

      id = R.id.liveBrowseInlineSearchButton;
      LinearLayout liveBrowseInlineSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseInlineSearchButton == null) {
        break missingId;
      }

      id = R.id.liveBrowseInlineSearchIcon;
      ImageView liveBrowseInlineSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseInlineSearchIcon == null) {
        break missingId;
      }

      id = R.id.liveBrowseInlineSearchText;
      TextView liveBrowseInlineSearchText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseInlineSearchText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewLoading;
      ProgressBar liveBrowsePreviewLoading = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewLoading == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewMetaText;
      TextView liveBrowsePreviewMetaText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewMetaText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewOverlay;
      LinearLayout liveBrowsePreviewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewOverlay == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewPanel;
      LinearLayout liveBrowsePreviewPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewPanel == null) {
        break missingId;
      }

      // The cast needs the media3 PlayerView class, so the layout must declare that class under
      // this ID.
      id = R.id.liveBrowsePreviewPlayerView;
      PlayerView liveBrowsePreviewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewPlayerView == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewStatusText;
      TextView liveBrowsePreviewStatusText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewStatusText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewTitleText;
      TextView liveBrowsePreviewTitleText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewTitleText == null) {
        break missingId;
      }

      id = R.id.liveBrowseSortButton;
      LinearLayout liveBrowseSortButton = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseSortButton == null) {
        break missingId;
      }

      id = R.id.liveBrowseSortIcon;
      ImageView liveBrowseSortIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseSortIcon == null) {
        break missingId;
      }

      id = R.id.liveBrowseSortText;
      TextView liveBrowseSortText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseSortText == null) {
        break missingId;
      }

      id = R.id.liveCategoriesPanel;
      LinearLayout liveCategoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveCategoriesPanel == null) {
        break missingId;
      }

      id = R.id.liveChannelCountText;
      TextView liveChannelCountText = ViewBindings.findChildViewById(rootView, id);
      if (liveChannelCountText == null) {
        break missingId;
      }

      id = R.id.liveChannelsContentView;
      LinearLayout liveChannelsContentView = ViewBindings.findChildViewById(rootView, id);
      if (liveChannelsContentView == null) {
        break missingId;
      }

      id = R.id.liveContentView;
      LinearLayout liveContentView = ViewBindings.findChildViewById(rootView, id);
      if (liveContentView == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelCountText;
      TextView liveEmbeddedChannelCountText = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelCountText == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsEmptyText;
      TextView liveEmbeddedChannelsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsEmptyText == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsHeader;
      TextView liveEmbeddedChannelsHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsHeader == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsPanel;
      LinearLayout liveEmbeddedChannelsPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsPanel == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsRecycler;
      RecyclerView liveEmbeddedChannelsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsRecycler == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedHistoryHintText;
      TextView liveEmbeddedHistoryHintText = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedHistoryHintText == null) {
        break missingId;
      }

      id = R.id.liveFavouriteButton;
      LinearLayout liveFavouriteButton = ViewBindings.findChildViewById(rootView, id);
      if (liveFavouriteButton == null) {
        break missingId;
      }

      id = R.id.liveFavouriteIcon;
      ImageView liveFavouriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveFavouriteIcon == null) {
        break missingId;
      }

      id = R.id.liveFavouriteText;
      TextView liveFavouriteText = ViewBindings.findChildViewById(rootView, id);
      if (liveFavouriteText == null) {
        break missingId;
      }

      id = R.id.liveHistoryHintText;
      TextView liveHistoryHintText = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryHintText == null) {
        break missingId;
      }

      id = R.id.livePreviewLoading;
      ProgressBar livePreviewLoading = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewLoading == null) {
        break missingId;
      }

      id = R.id.livePreviewMetaText;
      TextView livePreviewMetaText = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewMetaText == null) {
        break missingId;
      }

      id = R.id.livePreviewOverlay;
      LinearLayout livePreviewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewOverlay == null) {
        break missingId;
      }

      // The second PlayerView lookup; it has its own ID and fails on its own if absent.
      id = R.id.livePreviewPlayerView;
      PlayerView livePreviewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewPlayerView == null) {
        break missingId;
      }

      id = R.id.livePreviewStatusText;
      TextView livePreviewStatusText = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewStatusText == null) {
        break missingId;
      }

      id = R.id.livePreviewTitleText;
      TextView livePreviewTitleText = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewTitleText == null) {
        break missingId;
      }

      id = R.id.liveSearchButton;
      LinearLayout liveSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (liveSearchButton == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      // The first of the two MAC address EditText lookups; the other is settingsMacAddressEdit
      // further down.
      id = R.id.macAddressEdit;
      EditText macAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (macAddressEdit == null) {
        break missingId;
      }

      id = R.id.movieBrowseBackdropImage;
      ImageView movieBrowseBackdropImage = ViewBindings.findChildViewById(rootView, id);
      if (movieBrowseBackdropImage == null) {
        break missingId;
      }

      id = R.id.movieBrowseBackdropScrim;
      // Cast to View only, so any view class under this ID passes; only a missing ID can fail this
      // step.
      View movieBrowseBackdropScrim = ViewBindings.findChildViewById(rootView, id);
      if (movieBrowseBackdropScrim == null) {
        break missingId;
      }

      id = R.id.movieBrowseView;
      LinearLayout movieBrowseView = ViewBindings.findChildViewById(rootView, id);
      if (movieBrowseView == null) {
        break missingId;
      }

      id = R.id.movieCategoriesEmptyText;
      TextView movieCategoriesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesEmptyText == null) {
        break missingId;
      }

      id = R.id.movieCategoriesPanel;
      LinearLayout movieCategoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesPanel == null) {
        break missingId;
      }

      id = R.id.movieCategoriesRecycler;
      RecyclerView movieCategoriesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesRecycler == null) {
        break missingId;
      }

      id = R.id.movieCategoryLoadingOverlay;
      LinearLayout movieCategoryLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoryLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.movieCountText;
      TextView movieCountText = ViewBindings.findChildViewById(rootView, id);
      if (movieCountText == null) {
        break missingId;
      }

      id = R.id.movieDetailActionRow;
      LinearLayout movieDetailActionRow = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailActionRow == null) {
        break missingId;
      }

      id = R.id.movieDetailBackdropImage;
      // Cast to the app's RightAlignedCropImageView; a plain ImageView under this ID passes the
      // null check but throws ClassCastException on this assignment.
      RightAlignedCropImageView movieDetailBackdropImage = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailBackdropImage == null) {
        break missingId;
      }

      id = R.id.movieDetailBackdropScrim;
      View movieDetailBackdropScrim = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailBackdropScrim == null) {
        break missingId;
      }

      id = R.id.movieDetailCastText;
      TextView movieDetailCastText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailCastText == null) {
        break missingId;
      }

      id = R.id.movieDetailCompactPosterImage;
      ImageView movieDetailCompactPosterImage = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailCompactPosterImage == null) {
        break missingId;
      }

      id = R.id.movieDetailContentView;
      FrameLayout movieDetailContentView = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailContentView == null) {
        break missingId;
      }

      id = R.id.movieDetailDescriptionText;
      TextView movieDetailDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailDescriptionText == null) {
        break missingId;
      }

      id = R.id.movieDetailDirectorText;
      TextView movieDetailDirectorText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailDirectorText == null) {
        break missingId;
      }

      id = R.id.movieDetailFavoriteButton;
      // Cast to AppCompatButton, narrower than the Button used for the play button below, so the
      // layout must supply an AppCompatButton or subclass here.
      AppCompatButton movieDetailFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailFavoriteButton == null) {
        break missingId;
      }

      id = R.id.movieDetailMetaText;
      TextView movieDetailMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailMetaText == null) {
        break missingId;
      }

      id = R.id.movieDetailOverviewLabelText;
      TextView movieDetailOverviewLabelText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailOverviewLabelText == null) {
        break missingId;
      }

      id = R.id.movieDetailPlayButton;
      Button movieDetailPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailPlayButton == null) {
        break missingId;
      }

      id = R.id.movieDetailRatingBadgeText;
      TextView movieDetailRatingBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailRatingBadgeText == null) {
        break missingId;
      }

      id = R.id.movieDetailScrollView;
      ScrollView movieDetailScrollView = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailScrollView == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesRecycler;
      RecyclerView movieDetailSeriesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesRecycler == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesSeasonRecycler;
      RecyclerView movieDetailSeriesSeasonRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesSeasonRecycler == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesSection;
      LinearLayout movieDetailSeriesSection = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesSection == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesSubtitleText;
      TextView movieDetailSeriesSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesSubtitleText == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesTitleText;
      TextView movieDetailSeriesTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesTitleText == null) {
        break missingId;
      }

      id = R.id.movieDetailTextColumn;
      LinearLayout movieDetailTextColumn = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailTextColumn == null) {
        break missingId;
      }

      id = R.id.movieDetailTitleText;
      TextView movieDetailTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailTitleText == null) {
        break missingId;
      }

      id = R.id.movieDetailTypeText;
      TextView movieDetailTypeText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailTypeText == null) {
        break missingId;
      }

      id = R.id.movieDetailWatchFeedbackText;
      TextView movieDetailWatchFeedbackText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailWatchFeedbackText == null) {
        break missingId;
      }

      id = R.id.movieDetailsDescriptionText;
      TextView movieDetailsDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsDescriptionText == null) {
        break missingId;
      }

      id = R.id.movieDetailsMetaText;
      TextView movieDetailsMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsMetaText == null) {
        break missingId;
      }

      id = R.id.movieDetailsPanel;
      LinearLayout movieDetailsPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsPanel == null) {
        break missingId;
      }

      id = R.id.movieDetailsTitleText;
      TextView movieDetailsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsTitleText == null) {
        break missingId;
      }

      id = R.id.movieGridPanel;
      LinearLayout movieGridPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieGridPanel == null) {
        break missingId;
      }

      id = R.id.movieHeaderRow;
      LinearLayout movieHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (movieHeaderRow == null) {
        break missingId;
      }

      id = R.id.movieHistoryHintText;
      TextView movieHistoryHintText = ViewBindings.findChildViewById(rootView, id);
      if (movieHistoryHintText == null) {
        break missingId;
      }

      id = R.id.movieListEmptyText;
      TextView movieListEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (movieListEmptyText == null) {
        break missingId;
      }

      id = R.id.movieListHeader;
      TextView movieListHeader = ViewBindings.findChildViewById(rootView, id);
      if (movieListHeader == null) {
        break missingId;
      }

      id = R.id.movieModernHeroDescriptionText;
      TextView movieModernHeroDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroDescriptionText == null) {
        break missingId;
      }

      id = R.id.movieModernHeroMetaText;
      TextView movieModernHeroMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroMetaText == null) {
        break missingId;
      }

      id = R.id.movieModernHeroPanel;
      LinearLayout movieModernHeroPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroPanel == null) {
        break missingId;
      }

      id = R.id.movieModernHeroPosterFallbackText;
      TextView movieModernHeroPosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroPosterFallbackText == null) {
        break missingId;
      }

      id = R.id.movieModernHeroPosterImage;
      ImageView movieModernHeroPosterImage = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroPosterImage == null) {
        break missingId;
      }

      id = R.id.movieModernHeroTitleText;
      TextView movieModernHeroTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroTitleText == null) {
        break missingId;
      }

      id = R.id.moviePosterFallbackText;
      TextView moviePosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterFallbackText == null) {
        break missingId;
      }

      id = R.id.moviePosterImage;
      ImageView moviePosterImage = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterImage == null) {
        break missingId;
      }

      id = R.id.movieRecycler;
      // Cast to VerticalGridView despite the Recycler suffix in the ID; a plain RecyclerView under
      // this ID would throw ClassCastException here.
      VerticalGridView movieRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieRecycler == null) {
        break missingId;
      }

      id = R.id.movieSearchButton;
      LinearLayout movieSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (movieSearchButton == null) {
        break missingId;
      }

      id = R.id.movieSortButton;
      LinearLayout movieSortButton = ViewBindings.findChildViewById(rootView, id);
      if (movieSortButton == null) {
        break missingId;
      }

      id = R.id.movieSortButtonText;
      TextView movieSortButtonText = ViewBindings.findChildViewById(rootView, id);
      if (movieSortButtonText == null) {
        break missingId;
      }

      id = R.id.moviesContentView;
      FrameLayout moviesContentView = ViewBindings.findChildViewById(rootView, id);
      if (moviesContentView == null) {
        break missingId;
      }

      id = R.id.navLiveButton;
      LinearLayout navLiveButton = ViewBindings.findChildViewById(rootView, id);
      if (navLiveButton == null) {
        break missingId;
      }

      id = R.id.navMoviesButton;
      LinearLayout navMoviesButton = ViewBindings.findChildViewById(rootView, id);
      if (navMoviesButton == null) {
        break missingId;
      }

      // Cast to LinearLayout even though the name ends in RadioButton, so the layout element must
      // be a LinearLayout or subclass.
      id = R.id.navRadioButton;
      LinearLayout navRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (navRadioButton == null) {
        break missingId;
      }

      id = R.id.navRailView;
      LinearLayout navRailView = ViewBindings.findChildViewById(rootView, id);
      if (navRailView == null) {
        break missingId;
      }

      id = R.id.navRefreshButton;
      LinearLayout navRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (navRefreshButton == null) {
        break missingId;
      }

      id = R.id.navServerButton;
      LinearLayout navServerButton = ViewBindings.findChildViewById(rootView, id);
      if (navServerButton == null) {
        break missingId;
      }

      id = R.id.navSettings2Button;
      LinearLayout navSettings2Button = ViewBindings.findChildViewById(rootView, id);
      if (navSettings2Button == null) {
        break missingId;
      }

      id = R.id.navSettingsButton;
      LinearLayout navSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsButton == null) {
        break missingId;
      }

      id = R.id.portalUrlEdit;
      EditText portalUrlEdit = ViewBindings.findChildViewById(rootView, id);
      if (portalUrlEdit == null) {
        break missingId;
      }

      id = R.id.radioContentView;
      LinearLayout radioContentView = ViewBindings.findChildViewById(rootView, id);
      if (radioContentView == null) {
        break missingId;
      }

      id = R.id.radioCountText;
      TextView radioCountText = ViewBindings.findChildViewById(rootView, id);
      if (radioCountText == null) {
        break missingId;
      }

      id = R.id.radioFavouriteButton;
      LinearLayout radioFavouriteButton = ViewBindings.findChildViewById(rootView, id);
      if (radioFavouriteButton == null) {
        break missingId;
      }

      id = R.id.radioFavouriteIcon;
      ImageView radioFavouriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (radioFavouriteIcon == null) {
        break missingId;
      }

      id = R.id.radioFavouriteText;
      TextView radioFavouriteText = ViewBindings.findChildViewById(rootView, id);
      if (radioFavouriteText == null) {
        break missingId;
      }

      id = R.id.radioGroupsEmptyText;
      TextView radioGroupsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupsEmptyText == null) {
        break missingId;
      }

      id = R.id.radioGroupsRecycler;
      RecyclerView radioGroupsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupsRecycler == null) {
        break missingId;
      }

      id = R.id.radioHeaderText;
      TextView radioHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (radioHeaderText == null) {
        break missingId;
      }

      id = R.id.radioInlineSearchButton;
      LinearLayout radioInlineSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (radioInlineSearchButton == null) {
        break missingId;
      }

      id = R.id.radioInlineSearchIcon;
      ImageView radioInlineSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (radioInlineSearchIcon == null) {
        break missingId;
      }

      id = R.id.radioInlineSearchText;
      TextView radioInlineSearchText = ViewBindings.findChildViewById(rootView, id);
      if (radioInlineSearchText == null) {
        break missingId;
      }

      id = R.id.radioPlaybackBadgeText;
      TextView radioPlaybackBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (radioPlaybackBadgeText == null) {
        break missingId;
      }

      id = R.id.radioPreviewMetaText;
      TextView radioPreviewMetaText = ViewBindings.findChildViewById(rootView, id);
      if (radioPreviewMetaText == null) {
        break missingId;
      }

      id = R.id.radioPreviewTitleText;
      TextView radioPreviewTitleText = ViewBindings.findChildViewById(rootView, id);
      if (radioPreviewTitleText == null) {
        break missingId;
      }

      id = R.id.radioSearchButton;
      LinearLayout radioSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (radioSearchButton == null) {
        break missingId;
      }

      id = R.id.radioSortButton;
      LinearLayout radioSortButton = ViewBindings.findChildViewById(rootView, id);
      if (radioSortButton == null) {
        break missingId;
      }

      id = R.id.radioSortIcon;
      ImageView radioSortIcon = ViewBindings.findChildViewById(rootView, id);
      if (radioSortIcon == null) {
        break missingId;
      }

      id = R.id.radioSortText;
      TextView radioSortText = ViewBindings.findChildViewById(rootView, id);
      if (radioSortText == null) {
        break missingId;
      }

      id = R.id.radioStationsEmptyText;
      TextView radioStationsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (radioStationsEmptyText == null) {
        break missingId;
      }

      id = R.id.radioStationsRecycler;
      RecyclerView radioStationsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (radioStationsRecycler == null) {
        break missingId;
      }

      // The seven visualizer bar lookups run one after another, each cast to View; a layout with
      // fewer bars fails at the first absent one.
      id = R.id.radioVisualizerBar1;
      View radioVisualizerBar1 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar1 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerBar2;
      View radioVisualizerBar2 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar2 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerBar3;
      View radioVisualizerBar3 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar3 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerBar4;
      View radioVisualizerBar4 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar4 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerBar5;
      View radioVisualizerBar5 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar5 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerBar6;
      View radioVisualizerBar6 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar6 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerBar7;
      View radioVisualizerBar7 = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerBar7 == null) {
        break missingId;
      }

      id = R.id.radioVisualizerStatusText;
      TextView radioVisualizerStatusText = ViewBindings.findChildViewById(rootView, id);
      if (radioVisualizerStatusText == null) {
        break missingId;
      }

      // Cast to ScrollView; the server panels with this type must be ScrollViews or subclasses in
      // the layout.
      id = R.id.serverAboutPanel;
      ScrollView serverAboutPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverAboutPanel == null) {
        break missingId;
      }

      id = R.id.serverActivationExpiredBanner;
      LinearLayout serverActivationExpiredBanner = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationExpiredBanner == null) {
        break missingId;
      }

      id = R.id.serverActivationExpiredText;
      TextView serverActivationExpiredText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationExpiredText == null) {
        break missingId;
      }

      id = R.id.serverActivationQrHintText;
      TextView serverActivationQrHintText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationQrHintText == null) {
        break missingId;
      }

      id = R.id.serverActivationQrImage;
      ImageView serverActivationQrImage = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationQrImage == null) {
        break missingId;
      }

      id = R.id.serverActivePortalMetaText;
      TextView serverActivePortalMetaText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivePortalMetaText == null) {
        break missingId;
      }

      id = R.id.serverActivePortalNameText;
      TextView serverActivePortalNameText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivePortalNameText == null) {
        break missingId;
      }

      id = R.id.serverContentView;
      LinearLayout serverContentView = ViewBindings.findChildViewById(rootView, id);
      if (serverContentView == null) {
        break missingId;
      }

      id = R.id.serverDeviceAppText;
      TextView serverDeviceAppText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceAppText == null) {
        break missingId;
      }

      id = R.id.serverDeviceInfoPanel;
      ScrollView serverDeviceInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceInfoPanel == null) {
        break missingId;
      }

      id = R.id.serverDeviceMacText;
      TextView serverDeviceMacText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceMacText == null) {
        break missingId;
      }

      id = R.id.serverDeviceModelText;
      TextView serverDeviceModelText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceModelText == null) {
        break missingId;
      }

      id = R.id.serverDevicePortalText;
      TextView serverDevicePortalText = ViewBindings.findChildViewById(rootView, id);
      if (serverDevicePortalText == null) {
        break missingId;
      }

      id = R.id.serverHeaderMacText;
      TextView serverHeaderMacText = ViewBindings.findChildViewById(rootView, id);
      if (serverHeaderMacText == null) {
        break missingId;
      }

      id = R.id.serverHeaderTimeText;
      TextView serverHeaderTimeText = ViewBindings.findChildViewById(rootView, id);
      if (serverHeaderTimeText == null) {
        break missingId;
      }

      id = R.id.serverMenuAboutButton;
      Button serverMenuAboutButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuAboutButton == null) {
        break missingId;
      }

      id = R.id.serverMenuDeviceInfoButton;
      Button serverMenuDeviceInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuDeviceInfoButton == null) {
        break missingId;
      }

      id = R.id.serverMenuPlaybackButton;
      Button serverMenuPlaybackButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuPlaybackButton == null) {
        break missingId;
      }

      id = R.id.serverMenuServerButton;
      Button serverMenuServerButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuServerButton == null) {
        break missingId;
      }

      id = R.id.serverPageSubtitleText;
      TextView serverPageSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPageSubtitleText == null) {
        break missingId;
      }

      id = R.id.serverPageTitleText;
      TextView serverPageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPageTitleText == null) {
        break missingId;
      }

      id = R.id.serverPlaybackPanel;
      ScrollView serverPlaybackPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPlaybackPanel == null) {
        break missingId;
      }

      id = R.id.serverPortalEditorBodyText;
      TextView serverPortalEditorBodyText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalEditorBodyText == null) {
        break missingId;
      }

      id = R.id.serverPortalEditorPanel;
      LinearLayout serverPortalEditorPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalEditorPanel == null) {
        break missingId;
      }

      id = R.id.serverPortalEditorTitleText;
      TextView serverPortalEditorTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalEditorTitleText == null) {
        break missingId;
      }

      id = R.id.serverPortalRecycler;
      RecyclerView serverPortalRecycler = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalRecycler == null) {
        break missingId;
      }

      id = R.id.serverSetupPanel;
      ScrollView serverSetupPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverSetupPanel == null) {
        break missingId;
      }

      id = R.id.settingsActivationActivateButton;
      Button settingsActivationActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationActivateButton == null) {
        break missingId;
      }

      id = R.id.settingsActivationCodeEdit;
      EditText settingsActivationCodeEdit = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationCodeEdit == null) {
        break missingId;
      }

      id = R.id.settingsActivationDeviceIdValueText;
      TextView settingsActivationDeviceIdValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationDeviceIdValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationExpiryValueText;
      TextView settingsActivationExpiryValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationExpiryValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationMessageText;
      TextView settingsActivationMessageText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationMessageText == null) {
        break missingId;
      }

      id = R.id.settingsActivationQrHintText;
      TextView settingsActivationQrHintText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationQrHintText == null) {
        break missingId;
      }

      id = R.id.settingsActivationQrImage;
      ImageView settingsActivationQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationQrImage == null) {
        break missingId;
      }

      id = R.id.settingsActivationStatusValueText;
      TextView settingsActivationStatusValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationStatusValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationStepsPanel;
      LinearLayout settingsActivationStepsPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationStepsPanel == null) {
        break missingId;
      }

      id = R.id.settingsApiInfoText;
      TextView settingsApiInfoText = ViewBindings.findChildViewById(rootView, id);
      if (settingsApiInfoText == null) {
        break missingId;
      }

      id = R.id.settingsApiPanel;
      ScrollView settingsApiPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsApiPanel == null) {
        break missingId;
      }

      id = R.id.settingsApplicationInfoPanel;
      LinearLayout settingsApplicationInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsApplicationInfoPanel == null) {
        break missingId;
      }

      id = R.id.settingsApplicationInfoText;
      TextView settingsApplicationInfoText = ViewBindings.findChildViewById(rootView, id);
      if (settingsApplicationInfoText == null) {
        break missingId;
      }

      id = R.id.settingsComingSoonPanel;
      ScrollView settingsComingSoonPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsComingSoonPanel == null) {
        break missingId;
      }

      id = R.id.settingsComingSoonText;
      TextView settingsComingSoonText = ViewBindings.findChildViewById(rootView, id);
      if (settingsComingSoonText == null) {
        break missingId;
      }

      id = R.id.settingsContentView;
      LinearLayout settingsContentView = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentView == null) {
        break missingId;
      }

      id = R.id.settingsCurrentMacText;
      TextView settingsCurrentMacText = ViewBindings.findChildViewById(rootView, id);
      if (settingsCurrentMacText == null) {
        break missingId;
      }

      id = R.id.settingsDeviceInfoPanel;
      ScrollView settingsDeviceInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsDeviceInfoPanel == null) {
        break missingId;
      }

      id = R.id.settingsDeviceInfoText;
      TextView settingsDeviceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (settingsDeviceInfoText == null) {
        break missingId;
      }

      id = R.id.settingsHeaderTimeText;
      TextView settingsHeaderTimeText = ViewBindings.findChildViewById(rootView, id);
      if (settingsHeaderTimeText == null) {
        break missingId;
      }

      id = R.id.settingsMacAddressEdit;
      EditText settingsMacAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (settingsMacAddressEdit == null) {
        break missingId;
      }

      // The two category-management lists are looked up by separate IDs, movie first and TV after
      // the panel between them.
      id = R.id.settingsManageCategoriesMovieRecycler;
      RecyclerView settingsManageCategoriesMovieRecycler = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageCategoriesMovieRecycler == null) {
        break missingId;
      }

      id = R.id.settingsManageCategoriesPanel;
      LinearLayout settingsManageCategoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageCategoriesPanel == null) {
        break missingId;
      }

      id = R.id.settingsManageCategoriesTvRecycler;
      RecyclerView settingsManageCategoriesTvRecycler = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageCategoriesTvRecycler == null) {
        break missingId;
      }

      id = R.id.settingsMenuApiButton;
      Button settingsMenuApiButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuApiButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuApplicationInfoButton;
      Button settingsMenuApplicationInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuApplicationInfoButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuComingSoonButton;
      Button settingsMenuComingSoonButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuComingSoonButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuDeviceInfoButton;
      Button settingsMenuDeviceInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuDeviceInfoButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuManageCategoriesButton;
      Button settingsMenuManageCategoriesButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuManageCategoriesButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuSupportButton;
      Button settingsMenuSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuSupportButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuThemeButton;
      Button settingsMenuThemeButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuThemeButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuUpdateMacButton;
      Button settingsMenuUpdateMacButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuUpdateMacButton == null) {
        break missingId;
      }

      id = R.id.settingsPageContentFrame;
      FrameLayout settingsPageContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageContentFrame == null) {
        break missingId;
      }

      id = R.id.settingsPageInlineNoteText;
      TextView settingsPageInlineNoteText = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageInlineNoteText == null) {
        break missingId;
      }

      id = R.id.settingsPageSubtitleText;
      TextView settingsPageSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageSubtitleText == null) {
        break missingId;
      }

      id = R.id.settingsPageTitleText;
      TextView settingsPageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageTitleText == null) {
        break missingId;
      }

      id = R.id.settingsShowRadioRow;
      LinearLayout settingsShowRadioRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsShowRadioRow == null) {
        break missingId;
      }

      id = R.id.settingsShowRadioSwitch;
      // Cast to SwitchMaterial, so a framework Switch or SwitchCompat under this ID would throw
      // ClassCastException rather than bind.
      SwitchMaterial settingsShowRadioSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsShowRadioSwitch == null) {
        break missingId;
      }

      id = R.id.settingsSupportBodyText;
      TextView settingsSupportBodyText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportBodyText == null) {
        break missingId;
      }

      id = R.id.settingsSupportIntroText;
      TextView settingsSupportIntroText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportIntroText == null) {
        break missingId;
      }

      id = R.id.settingsSupportOptionalText;
      TextView settingsSupportOptionalText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportOptionalText == null) {
        break missingId;
      }

      id = R.id.settingsSupportPanel;
      LinearLayout settingsSupportPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportPanel == null) {
        break missingId;
      }

      id = R.id.settingsSupportQrImage;
      ImageView settingsSupportQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportQrImage == null) {
        break missingId;
      }

      id = R.id.settingsThemeApplyButton;
      Button settingsThemeApplyButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeApplyButton == null) {
        break missingId;
      }

      id = R.id.settingsThemeCinematicRadio;
      // The three theme RadioButtons and the RadioGroup are each looked up by ID; bind() does not
      // check that the buttons are children of the group, only that each exists somewhere under
      // the root.
      RadioButton settingsThemeCinematicRadio = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeCinematicRadio == null) {
        break missingId;
      }

      id = R.id.settingsThemeNativeDarkRadio;
      RadioButton settingsThemeNativeDarkRadio = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeNativeDarkRadio == null) {
        break missingId;
      }

      id = R.id.settingsThemePanel;
      ScrollView settingsThemePanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemePanel == null) {
        break missingId;
      }

      id = R.id.settingsThemeRadioGroup;
      // Cast to RadioGroup; as with the other lookups, presence and type are the only checks.
      RadioGroup settingsThemeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeRadioGroup == null) {
        break missingId;
      }

      id = R.id.settingsThemeSimpleBottomRadio;
      RadioButton settingsThemeSimpleBottomRadio = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeSimpleBottomRadio == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacActionButton;
      Button settingsUpdateMacActionButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacActionButton == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacPanel;
      ScrollView settingsUpdateMacPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacPanel == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrImage;
      ImageView settingsUpdateMacQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrImage == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrPanel;
      LinearLayout settingsUpdateMacQrPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrPanel == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrProgress;
      ProgressBar settingsUpdateMacQrProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrProgress == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrStatusText;
      TextView settingsUpdateMacQrStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrStatusText == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrTitleText;
      TextView settingsUpdateMacQrTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrTitleText == null) {
        break missingId;
      }

      id = R.id.stageBusyMessageText;
      TextView stageBusyMessageText = ViewBindings.findChildViewById(rootView, id);
      if (stageBusyMessageText == null) {
        break missingId;
      }

      id = R.id.stageBusyOverlay;
      FrameLayout stageBusyOverlay = ViewBindings.findChildViewById(rootView, id);
      if (stageBusyOverlay == null) {
        break missingId;
      }

      id = R.id.statusRow;
      LinearLayout statusRow = ViewBindings.findChildViewById(rootView, id);
      if (statusRow == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.systemTimeText;
      TextView systemTimeText = ViewBindings.findChildViewById(rootView, id);
      if (systemTimeText == null) {
        break missingId;
      }

      id = R.id.wifiStatusIcon;
      ImageView wifiStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (wifiStatusIcon == null) {
        break missingId;
      }

      // The last lookup. Once it passes, every required view has been found and cast, and only the
      // root cast is left.
      id = R.id.wifiStatusText;
      TextView wifiStatusText = ViewBindings.findChildViewById(rootView, id);
      if (wifiStatusText == null) {
        break missingId;
      }

      // Reached only when no lookup failed. The root cast to FrameLayout comes last, so a root of
      // another type throws ClassCastException after every child check has passed; the arguments
      // follow the constructor's parameter order exactly.
      return new ActivityMainBinding((FrameLayout) rootView, cancelPortalButton, categoriesCountText,
          categoriesEmptyText, categoriesHeader, categoriesRecycler, channelsEmptyText,
          channelsHeader, channelsRecycler, connectButton, contentColumn, contentStageFrame,
          deletePortalButton, homeContentView, homeDemoPortalNoticePanel, homeDisplayButton,
          homeMacBadge, homeMovieHistoryEmptyText, homeMovieHistoryRecycler, homeStageBodyText,
          homeStagePanel, homeStageProgress, homeStageTitleText, homeTvHistoryEmptyText,
          homeTvHistoryRecycler, launchSplashImage, liveBrowseFavouriteButton, liveBrowseFavouriteIcon,
          liveBrowseFavouriteText, liveBrowseInlineSearchButton, liveBrowseInlineSearchIcon,
          liveBrowseInlineSearchText, liveBrowsePreviewLoading, liveBrowsePreviewMetaText,
          liveBrowsePreviewOverlay, liveBrowsePreviewPanel, liveBrowsePreviewPlayerView,
          liveBrowsePreviewStatusText, liveBrowsePreviewTitleText, liveBrowseSortButton,
          liveBrowseSortIcon, liveBrowseSortText, liveCategoriesPanel, liveChannelCountText,
          liveChannelsContentView, liveContentView, liveEmbeddedChannelCountText,
          liveEmbeddedChannelsEmptyText, liveEmbeddedChannelsHeader, liveEmbeddedChannelsPanel,
          liveEmbeddedChannelsRecycler, liveEmbeddedHistoryHintText, liveFavouriteButton,
          liveFavouriteIcon, liveFavouriteText, liveHistoryHintText, livePreviewLoading,
          livePreviewMetaText, livePreviewOverlay, livePreviewPlayerView, livePreviewStatusText,
          livePreviewTitleText, liveSearchButton, loadingProgress, macAddressEdit,
          movieBrowseBackdropImage, movieBrowseBackdropScrim, movieBrowseView, movieCategoriesEmptyText,
          movieCategoriesPanel, movieCategoriesRecycler, movieCategoryLoadingOverlay, movieCountText,
          movieDetailActionRow, movieDetailBackdropImage, movieDetailBackdropScrim, movieDetailCastText,
          movieDetailCompactPosterImage, movieDetailContentView, movieDetailDescriptionText,
          movieDetailDirectorText, movieDetailFavoriteButton, movieDetailMetaText,
          movieDetailOverviewLabelText, movieDetailPlayButton, movieDetailRatingBadgeText,
          movieDetailScrollView, movieDetailSeriesRecycler, movieDetailSeriesSeasonRecycler,
          movieDetailSeriesSection, movieDetailSeriesSubtitleText, movieDetailSeriesTitleText,
          movieDetailTextColumn, movieDetailTitleText, movieDetailTypeText, movieDetailWatchFeedbackText,
          movieDetailsDescriptionText, movieDetailsMetaText, movieDetailsPanel, movieDetailsTitleText,
          movieGridPanel, movieHeaderRow, movieHistoryHintText, movieListEmptyText, movieListHeader,
          movieModernHeroDescriptionText, movieModernHeroMetaText, movieModernHeroPanel,
          movieModernHeroPosterFallbackText, movieModernHeroPosterImage, movieModernHeroTitleText,
          moviePosterFallbackText, moviePosterImage, movieRecycler, movieSearchButton,
          movieSortButton, movieSortButtonText, moviesContentView, navLiveButton, navMoviesButton,
          navRadioButton, navRailView, navRefreshButton, navServerButton, navSettings2Button,
          navSettingsButton, portalUrlEdit, radioContentView, radioCountText, radioFavouriteButton,
          radioFavouriteIcon, radioFavouriteText, radioGroupsEmptyText, radioGroupsRecycler,
          radioHeaderText, radioInlineSearchButton, radioInlineSearchIcon, radioInlineSearchText,
          radioPlaybackBadgeText, radioPreviewMetaText, radioPreviewTitleText, radioSearchButton,
          radioSortButton, radioSortIcon, radioSortText, radioStationsEmptyText, radioStationsRecycler,
          radioVisualizerBar1, radioVisualizerBar2, radioVisualizerBar3, radioVisualizerBar4,
          radioVisualizerBar5, radioVisualizerBar6, radioVisualizerBar7, radioVisualizerStatusText,
          serverAboutPanel, serverActivationExpiredBanner, serverActivationExpiredText,
          serverActivationQrHintText, serverActivationQrImage, serverActivePortalMetaText,
          serverActivePortalNameText, serverContentView, serverDeviceAppText, serverDeviceInfoPanel,
          serverDeviceMacText, serverDeviceModelText, serverDevicePortalText, serverHeaderMacText,
          serverHeaderTimeText, serverMenuAboutButton, serverMenuDeviceInfoButton,
          serverMenuPlaybackButton, serverMenuServerButton, serverPageSubtitleText,
          serverPageTitleText, serverPlaybackPanel, serverPortalEditorBodyText,
          serverPortalEditorPanel, serverPortalEditorTitleText, serverPortalRecycler,
          serverSetupPanel, settingsActivationActivateButton, settingsActivationCodeEdit,
          settingsActivationDeviceIdValueText, settingsActivationExpiryValueText,
          settingsActivationMessageText, settingsActivationQrHintText, settingsActivationQrImage,
          settingsActivationStatusValueText, settingsActivationStepsPanel, settingsApiInfoText,
          settingsApiPanel, settingsApplicationInfoPanel, settingsApplicationInfoText,
          settingsComingSoonPanel, settingsComingSoonText, settingsContentView, settingsCurrentMacText,
          settingsDeviceInfoPanel, settingsDeviceInfoText, settingsHeaderTimeText, settingsMacAddressEdit,
          settingsManageCategoriesMovieRecycler, settingsManageCategoriesPanel,
          settingsManageCategoriesTvRecycler, settingsMenuApiButton, settingsMenuApplicationInfoButton,
          settingsMenuComingSoonButton, settingsMenuDeviceInfoButton, settingsMenuManageCategoriesButton,
          settingsMenuSupportButton, settingsMenuThemeButton, settingsMenuUpdateMacButton,
          settingsPageContentFrame, settingsPageInlineNoteText, settingsPageSubtitleText,
          settingsPageTitleText, settingsShowRadioRow, settingsShowRadioSwitch, settingsSupportBodyText,
          settingsSupportIntroText, settingsSupportOptionalText, settingsSupportPanel,
          settingsSupportQrImage, settingsThemeApplyButton, settingsThemeCinematicRadio,
          settingsThemeNativeDarkRadio, settingsThemePanel, settingsThemeRadioGroup,
          settingsThemeSimpleBottomRadio, settingsUpdateMacActionButton, settingsUpdateMacPanel,
          settingsUpdateMacQrImage, settingsUpdateMacQrPanel, settingsUpdateMacQrProgress,
          settingsUpdateMacQrStatusText, settingsUpdateMacQrTitleText, stageBusyMessageText,
          stageBusyOverlay, statusRow, statusText, systemTimeText, wifiStatusIcon, wifiStatusText);
    }
    // Runs only after a break from the block. id still holds the failed lookup's ID, and
    // getResourceName turns it into a name of the form package:id/entry, for example one ending in
    // id/statusText when statusText is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a missing view as a NullPointerException carrying that resource name, matching the
    // non-null contract of every field; no binding is returned in this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
