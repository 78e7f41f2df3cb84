package com.velvilin.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.databinding.ActivityMainBinding
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.ServerPortalCard
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.network.PortalClient
import com.velvilin.tv.network.PortalPairingService
import com.velvilin.tv.ui.ServerPortalAdapter
import kotlinx.coroutines.Job

/**
 * The launcher screen: a nav rail beside one content view per destination. Members stay internal
 * or public so that the MainActivity* extension files can use them.
 *
 * Members are grouped by area in marked regions (core and server first, then live, movies, radio
 * and the way back from Settings); each area's logic lives in its MainActivity<Topic>.kt files.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The main screen's destinations, one content view each. Names are stored as they are (for
     * instance as Settings2's return destination), so they must not be renamed.
     */
    enum class NavDestination {
        HOME,
        LIVE,
        MOVIES,
        RADIO,
        SERVER,
        SETTINGS
    }

    /**
     * What the last licence check allows: UNKNOWN before any answer, LICENSED for an active or
     * trial licence, GRACE when a licensed device could not reach the backend for a short while,
     * DEMO_ONLY when only the demo portal may be used. The name is kept in the runtime cache.
     */
    enum class ActivationAuthorizationMode {
        UNKNOWN,
        LICENSED,
        GRACE,
        DEMO_ONLY
    }

    /**
     * The server page's sub-pages, one panel each; the name is kept as Settings2's return page.
     */
    enum class ServerPage {
        SERVER,
        DEVICE_INFO,
        PLAYBACK,
        ABOUT
    }

    internal lateinit var binding: ActivityMainBinding

    var currentDestination: NavDestination = NavDestination.HOME

    // region core and server (issue 8)
    internal val activationService = ActivationService()
    internal val portalPairingService = PortalPairingService()
    internal lateinit var portalStorage: PortalStorage
    internal lateinit var activationStorage: ActivationStorage

    /** The licence state last answered by the backend, kept in ActivationStorage. */
    internal var activationState = AppActivationState()
    internal var activationAuthorizationMode = ActivationAuthorizationMode.UNKNOWN
    internal var activationValidationInProgress = false
    internal var activationBusy = false

    /** Callers that asked for a check while one was running; told its outcome when it ends. */
    internal val pendingActivationValidationCallbacks = mutableListOf<(Boolean) -> Unit>()

    /** The connected portal's client, null until a portal has connected. */
    var currentClient: PortalClient? = null

    /** The portal being connected or connected; null before the first connect. */
    var currentPortalConfig: PortalConfig? = null

    /** The config whose catalogue loaded and validated; null while connecting or after a failure. */
    var verifiedConnectedPortalConfig: PortalConfig? = null

    /** The running connect (client, catalogue, validation); a new connect cancels it. */
    internal var portalConnectJob: Job? = null

    /** The connected portal's live catalogue: all channels and the categories as the portal gives them. */
    var allChannels: List<LiveChannel> = emptyList()
    var portalLiveCategories: List<LiveCategory> = emptyList()

    /** The connected portal's movie categories, once the movie catalogue has loaded. */
    var portalMovieCategories: List<MovieCategory> = emptyList()

    /** The portal's favourite live channel ids and its parental password. */
    var favoriteLiveChannelIds: Set<String> = emptySet()
    var liveParentalPassword: String = ""

    internal var currentServerPage = ServerPage.SERVER
    internal var selectedServerPortalCardId: String = ""
    /**
     * What the phone sent when it completed a portal pairing: the portal (with the backend's id
     * for it), whether to make it active, and the pairing's action.
     */
    data class CompletedPortalQrPayload(
        val portalId: String,
        val portalName: String,
        val portalUrl: String,
        val isActive: Boolean,
        val actionType: String
    )

    internal val serverPortalAdapter = ServerPortalAdapter(
        onItemFocused = { card -> selectServerPortalCard(card) },
        onItemClicked = { card -> onServerPortalCardClicked(card) }
    )

    /** The cards the server page shows, in order. */
    internal var serverPortalCards: List<ServerPortalCard> = emptyList()

    /** The portal editor while it is open. */
    internal var serverPortalEditorDialog: AlertDialog? = null

    /** Ticks the status row's clock while the screen lives. */
    internal var statusClockTicker: Runnable? = null

    /** The in-screen settings page shown last, as its name (empty for the first page). */
    internal var currentSettingsPageName: String = ""

    /**
     * Called on the main thread each time a portal's live catalogue has loaded and validated
     * (start, Refresh, a new portal): each area loads or shows its part from the new client.
     */
    internal fun onPortalCatalogLoaded() {
        refreshServerPage()

        // onLiveCatalogLoaded() (issue 9)

        // onMovieCatalogNeeded() (issue 10)

        // onRadioCatalogNeeded() (issue 11)

        publishRuntimeCache()
    }

    /**
     * Called by showDestination after the destination's content view is shown.
     */
    internal fun onDestinationShown(destination: NavDestination) {
        if (destination == NavDestination.SERVER) refreshServerPage()

        // onLiveDestinationShown(destination) (issue 9)

        // onMoviesDestinationShown(destination) (issue 10)

        // onRadioDestinationShown(destination) (issue 11)
    }
    // endregion

    // region live (issue 9)
    // endregion

    // region movies (issue 10)
    // endregion

    // region radio and settings return (issue 11)
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme goes before super.onCreate, so the views inflate with it. The locale goes
        // after: AppCompat applies it through the delegate super.onCreate registers (it recreates
        // the screen when the language changes).
        setTheme(AppThemeStorage.load(this).activityThemeResId)
        super.onCreate(savedInstanceState)
        AppLocaleHelper.applyStoredAppLocale(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        portalStorage = PortalStorage(this)
        activationStorage = ActivationStorage(this)
        activationState = activationStorage.load()
        bindNavRail()
        setupCoreScreen()

        // setupLiveScreen() (issue 9)

        // setupMoviesScreen() (issue 10)

        // setupRadioAndSettingsReturn() (issue 11)

        applyStoredAppearance()
        showDestination(NavDestination.HOME)
        startMainScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // if (handleLiveKeyEvent(event)) return true (issue 9)

        // if (handleMovieKeyEvent(event)) return true (issue 10)

        // if (handleRadioKeyEvent(event)) return true (issue 11)

        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        // stopLivePreview() (issue 9)

        // stopRadioPlayback() (issue 11)

        super.onStop()
    }

    override fun onDestroy() {
        stopStatusClock()

        // releaseLivePreviewPlayer() (issue 9)

        // releaseRadioPlayer() (issue 11)

        super.onDestroy()
    }
}
