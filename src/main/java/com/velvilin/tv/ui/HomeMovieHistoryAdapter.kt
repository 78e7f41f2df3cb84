/*
 * Backs a TV home row of watched movies with a RecyclerView adapter that tracks one selected item
 * by a string key and draws poster cards that react to focus, selection and confirm keys. Callers
 * push whole lists through submitItems, which diffs against a snapshot of the old list and sends a
 * selection-only payload when only the selected state changed. Narrower updates come from
 * setSelectedId, refreshPosterBindings and the style setters. The payload-aware onBindViewHolder
 * sends each payload to the holder's bind, bindSelection or bindPoster, and the holder reads the
 * adapter's mode fields at bind time.
 */
package com.velvilin.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.PosterCardStyleHelper
import com.velvilin.tv.databinding.ItemHomeMovieHistoryBinding
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode
import kotlin.math.roundToInt

/**
 * Poster loading belongs to the caller: onBindPoster gets the item, the poster ImageView and the
 * fallback TextView, and it runs on every full bind and on every POSTER payload.
 */
class HomeMovieHistoryAdapter(
    private val onFocused: (MovieItem) -> Unit,
    private val onBindPoster: (MovieItem, ImageView, TextView) -> Unit,
    private val onSelected: (MovieItem) -> Unit
) : RecyclerView.Adapter<HomeMovieHistoryAdapter.HomeMovieHistoryViewHolder>() {

    /**
     * The adapter's own list. submitItems replaces its whole contents and never keeps a reference
     * to the caller's list.
     */
    private val items = mutableListOf<MovieItem>()
    /**
     * Holds a selection key (from selectionKey), not always a raw id. It is empty after an empty
     * list is submitted.
     */
    private var selectedId: String = ""
    private var posterSizeMode: MoviePosterSizeMode = MoviePosterSizeMode.STANDARD
    private var posterLabelsEnabled: Boolean = true
    private var posterCornerStyleMode: PosterCornerStyleMode = PosterCornerStyleMode.CLASSIC

    init {
        // Stable ids come from getItemId, so RecyclerView can match views to items across updates
        // by selection key rather than by position.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<MovieItem>) {
        // A copy is needed because the diff callback reads the old list, and items is cleared and
        // refilled right after.
        val previousItems = items.toList()
        val previousSelectedId = selectedId
        // Keep the current selection if it is still present, otherwise fall back to the first item.
        val nextSelectedId = when {
            // Example: if the selection is "b" and the new list has keys a, c, then "b" is gone
            // and "a" becomes selected.
            newItems.any { selectionKey(it) == selectedId } -> selectedId
            newItems.isNotEmpty() -> selectionKey(newItems.first())
            else -> ""
        }
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = previousItems.size
            override fun getNewListSize(): Int = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Identity uses the selection key, so an item whose fields change but whose key
                // stays the same counts as changed rather than as removed and inserted.
                return selectionKey(previousItems[oldItemPosition]) == selectionKey(newItems[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = previousItems[oldItemPosition]
                val newItem = newItems[newItemPosition]
                // Equal data is not enough. If the old row was selected and the new one is not, or
                // the other way round, the row must still be reported as changed.
                return oldItem == newItem &&
                    ((selectionKey(oldItem) == previousSelectedId) == (selectionKey(newItem) == nextSelectedId))
            }

            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                val oldItem = previousItems[oldItemPosition]
                val newItem = newItems[newItemPosition]
                val wasSelected = selectionKey(oldItem) == previousSelectedId
                val willBeSelected = selectionKey(newItem) == nextSelectedId
                // A payload is returned only when the data is equal and just the selection
                // flipped. A null payload makes RecyclerView do a full bind for rows whose data
                // changed.
                return if (
                    oldItem == newItem &&
                    wasSelected != willBeSelected
                ) {
                    PAYLOAD_SELECTION
                } else {
                    null
                }
            }
        })
        // State has to be updated before dispatching, because the notifications trigger binds that
        // read items and selectedId.
        selectedId = nextSelectedId
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    fun setSelectedId(movieId: String) {
        // Same key means no change, so no rows are rebound.
        if (selectedId == movieId) return
        val previousSelectedId = selectedId
        selectedId = movieId
        // If the new key is not in the list, the old row is still cleared and selectedId keeps the
        // absent key. No row shows as selected until it appears.
        val previousPosition = items.indexOfFirst { selectionKey(it) == previousSelectedId }
        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition, PAYLOAD_SELECTION)
        }
        val nextPosition = items.indexOfFirst { selectionKey(it) == movieId }
        if (nextPosition >= 0) {
            notifyItemChanged(nextPosition, PAYLOAD_SELECTION)
        }
    }

    fun refreshPosterBindings() {
        if (items.isEmpty()) return
        // Only onBindPoster runs again; text, layout and focus state stay as they are.
        notifyItemRangeChanged(0, items.size, PAYLOAD_POSTER)
    }

    fun setPosterSizeMode(sizeMode: MoviePosterSizeMode) {
        if (posterSizeMode == sizeMode) return
        posterSizeMode = sizeMode
        // A size change goes through the CONFIG payload, which does a full bind through the
        // payload path for each row.
        notifyConfigChanged()
    }

    fun setPosterLabelsEnabled(enabled: Boolean) {
        if (posterLabelsEnabled == enabled) return
        posterLabelsEnabled = enabled
        // A label change rebinds every row through notifyDataSetChanged instead of a payload.
        notifyDataSetChanged()
    }

    private fun notifyConfigChanged() {
        if (items.isEmpty()) return
        notifyItemRangeChanged(0, items.size, PAYLOAD_CONFIG)
    }

    fun setPosterCornerStyleMode(mode: PosterCornerStyleMode) {
        if (posterCornerStyleMode == mode) return
        posterCornerStyleMode = mode
        // A corner style change also uses notifyDataSetChanged, because bind applies the card
        // style and the highlight overlay reads the mode.
        notifyDataSetChanged()
    }

    /**
     * The id is the Int hash code of the selection key, widened to Long.
     */
    override fun getItemId(position: Int): Long = selectionKey(items[position]).hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeMovieHistoryViewHolder {
        val binding = ItemHomeMovieHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HomeMovieHistoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: HomeMovieHistoryViewHolder, position: Int) {
        // A full bind with no payload. The row is selected exactly when its key equals selectedId.
        holder.bind(items[position], selectionKey(items[position]) == selectedId)
    }

    override fun onBindViewHolder(
        holder: HomeMovieHistoryViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads can be merged. CONFIG rebinds everything, which also covers selection and
        // poster; otherwise SELECTION and POSTER each rebind their part. An empty or unknown
        // payload list falls through to a full bind.
        when {
            payloads.any { it === PAYLOAD_CONFIG } ->
                holder.bind(items[position], selectionKey(items[position]) == selectedId)
            payloads.any { it === PAYLOAD_SELECTION || it === PAYLOAD_POSTER } -> {
                if (payloads.any { it === PAYLOAD_SELECTION }) holder.bindSelection(selectionKey(items[position]) == selectedId)
                if (payloads.any { it === PAYLOAD_POSTER }) holder.bindPoster(items[position])
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = items.size

    // Items without an id are keyed by their normalized title.
    private fun selectionKey(item: MovieItem): String {
        // The id counts as blank if it is empty or only whitespace. Example: an item with a blank
        // id and the title "  The Matrix " gets the key "the matrix".
        return item.id.ifBlank { item.title.trim().lowercase() }
    }

    private fun formatResumeMeta(resumeSeconds: Int): String {
        // Negative resume times are clamped to 0 and format as "0:00".
        val safeSeconds = resumeSeconds.coerceAtLeast(0)
        val minutes = safeSeconds / 60
        val seconds = safeSeconds % 60
        // Minutes are not split into hours. Example: 125 gives "2:05" and 3725 gives "62:05".
        return String.format("%d:%02d", minutes, seconds)
    }

    inner class HomeMovieHistoryViewHolder(
        private val binding: ItemHomeMovieHistoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * This stays null until the first bind, so focus, click and key events on a fresh holder
         * reach no callback.
         */
        private var boundItem: MovieItem? = null

        init {
            // Focus changes animate, because immediate defaults to false. Losing focus updates the
            // visuals but does not report anything.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                bindFocus(hasFocus)
                if (hasFocus) {
                    boundItem?.let(onFocused)
                }
            }
            binding.root.setOnClickListener {
                boundItem?.let(onSelected)
            }
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        boundItem?.let(onSelected)
                        true
                    }
                    else -> false
                }
            }
        }

        fun bind(item: MovieItem, selected: Boolean) {
            boundItem = item
            // Style helpers run on every full bind because a recycled holder may have been styled
            // under an older mode.
            AppFontScaleHelper.applyToViewTree(binding.root)
            PosterCardStyleHelper.applyToCard(binding.root, posterCornerStyleMode)
            bindLayout()
            binding.homeMovieTitleText.text = item.title
            // Meta text priority: a series episode title if it has one, then the resume time if
            // playback has started, then the year, then the genre.
            val metaText = when {
                item.isSeriesEpisode && item.seriesEpisodeTitle.isNotBlank() -> item.seriesEpisodeTitle
                item.resumeSeconds > 0 -> formatResumeMeta(item.resumeSeconds)
                else -> item.year.ifBlank { item.genre }
            }
            binding.homeMovieMetaText.text = metaText
            binding.homeMovieMetaText.visibility = if (metaText.isBlank()) View.GONE else View.VISIBLE
            binding.homeMovieInfoPanel.visibility = if (posterLabelsEnabled) View.VISIBLE else View.GONE
            bindState(item)
            bindSelection(selected)
            // The change is applied at once so a recycled or freshly bound view matches the
            // current focus without animating from an old state.
            bindFocus(binding.root.hasFocus(), immediate = true)
            bindPoster(item)
        }

        fun bindSelection(selected: Boolean) {
            // isSelected must be set first, because a later bindFocus reads it to decide emphasis
            // and alpha.
            binding.root.isSelected = selected
            binding.root.isActivated = selected
            // Text emphasis follows focus or selection, as in bindFocus.
            updateTextAppearance(binding.root.hasFocus() || selected)
            updateCardEmphasis(
                hasFocus = binding.root.hasFocus(),
                selected = selected,
                immediate = true
            )
        }

        fun bindPoster(item: MovieItem) {
            onBindPoster(item, binding.homeMoviePosterImage, binding.homeMoviePosterFallbackText)
        }

        private fun bindLayout() {
            val layoutParams = binding.root.layoutParams
                ?: RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            // The height in pixels comes from dp times the screen density, rounded. Example: 200
            // dp at density 2.0 gives 400 px.
            layoutParams.height = (
                posterSizeMode.cardHeightDp * binding.root.resources.displayMetrics.density
            ).roundToInt()
            binding.root.layoutParams = layoutParams
        }

        private fun bindState(item: MovieItem) {
            binding.homeMovieFavoriteBadge.visibility = if (item.isFavorite) View.VISIBLE else View.GONE
            val progressFraction = progressFraction(item)
            if (progressFraction > 0f) {
                binding.homeMovieProgressContainer.visibility = View.VISIBLE
                // With the pivot at the left edge, scaleX fills the bar from the left. For
                // example, 0.5 fills the left half.
                binding.homeMovieProgressFill.pivotX = 0f
                binding.homeMovieProgressFill.scaleX = progressFraction
            } else {
                binding.homeMovieProgressContainer.visibility = View.GONE
                // The fill is reset so a recycled view hides any bar left from its previous item.
                binding.homeMovieProgressFill.scaleX = 0f
            }
        }

        private fun updateTextAppearance(emphasized: Boolean) {
            // Emphasis enlarges both texts by 10%. Example: an 11 sp title becomes 12.1 sp and 9
            // sp meta becomes 9.9 sp.
            val scale = if (emphasized) SELECTED_TEXT_SCALE else 1f
            AppFontScaleHelper.setScaledTextSizeSp(
                binding.homeMovieTitleText,
                HOME_TITLE_TEXT_SP * scale
            )
            AppFontScaleHelper.setScaledTextSizeSp(
                binding.homeMovieMetaText,
                HOME_META_TEXT_SP * scale
            )
        }

        private fun bindFocus(hasFocus: Boolean, immediate: Boolean = false) {
            // Text is emphasized on focus or selection, but the card lifts and scales only on
            // focus.
            val emphasized = hasFocus || binding.root.isSelected
            val targetScale = if (hasFocus) HOME_FOCUSED_SCALE else 1f
            val targetZ = if (hasFocus) {
                HOME_FOCUSED_TRANSLATION_Z_DP * binding.root.resources.displayMetrics.density
            } else {
                0f
            }
            updateTextAppearance(emphasized)
            // Running animations are cancelled first, so quick focus changes cannot let an older
            // animation finish over the new target.
            binding.root.animate().cancel()
            binding.homeMoviePosterImage.animate().cancel()
            binding.homeMoviePosterFallbackText.animate().cancel()
            binding.homeMovieInfoPanel.animate().cancel()
            binding.homeMovieFavoriteBadge.animate().cancel()
            binding.homeMoviePosterHighlightOverlay.animate().cancel()
            updateCardEmphasis(
                hasFocus = hasFocus,
                selected = binding.root.isSelected,
                immediate = immediate
            )

            if (immediate) {
                binding.root.translationZ = targetZ
                binding.homeMoviePosterImage.scaleX = targetScale
                binding.homeMoviePosterImage.scaleY = targetScale
                binding.homeMoviePosterFallbackText.scaleX = targetScale
                binding.homeMoviePosterFallbackText.scaleY = targetScale
            } else {
                binding.root.animate()
                    .translationZ(targetZ)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.homeMoviePosterImage.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.homeMoviePosterFallbackText.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
            }
        }

        private fun updateCardEmphasis(
            hasFocus: Boolean,
            selected: Boolean,
            immediate: Boolean
        ) {
            PosterCardStyleHelper.applyHighlightOverlay(
                binding.homeMoviePosterHighlightOverlay,
                posterCornerStyleMode,
                hasFocus,
                selected
            )
            // Alphas go focused > selected > idle. A poster, for example, goes 1.0, then 0.96,
            // then 0.89.
            val posterAlpha = when {
                hasFocus -> 1f
                selected -> HOME_SELECTED_POSTER_ALPHA
                else -> HOME_IDLE_POSTER_ALPHA
            }
            val panelAlpha = if (hasFocus || selected) 1f else HOME_IDLE_PANEL_ALPHA
            val badgeAlpha = if (hasFocus || selected) 1f else HOME_IDLE_BADGE_ALPHA
            val highlightAlpha = when {
                hasFocus -> 1f
                selected -> HOME_SELECTED_HIGHLIGHT_ALPHA
                else -> 0f
            }
            // Immediate mode sets the values directly. Otherwise each view animates over the same
            // 110 ms used for scale and lift.
            if (immediate) {
                binding.homeMoviePosterImage.alpha = posterAlpha
                binding.homeMoviePosterFallbackText.alpha = posterAlpha
                binding.homeMovieInfoPanel.alpha = panelAlpha
                binding.homeMovieFavoriteBadge.alpha = badgeAlpha
                binding.homeMoviePosterHighlightOverlay.alpha = highlightAlpha
            } else {
                binding.homeMoviePosterImage.animate()
                    .alpha(posterAlpha)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.homeMoviePosterFallbackText.animate()
                    .alpha(posterAlpha)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.homeMovieInfoPanel.animate()
                    .alpha(panelAlpha)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.homeMovieFavoriteBadge.animate()
                    .alpha(badgeAlpha)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.homeMoviePosterHighlightOverlay.animate()
                    .alpha(highlightAlpha)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
            }
        }
    }

    private companion object {
        /**
         * Payloads are compared by identity (===), so each is a unique marker object that no other
         * value can match.
         */
        val PAYLOAD_SELECTION = Any()
        val PAYLOAD_POSTER = Any()
        val PAYLOAD_CONFIG = Any()
        const val FOCUS_ANIMATION_DURATION_MS = 110L
        /**
         * A focused poster grows by 8% and the card rises 6 dp, converted to pixels at bind time.
         */
        const val HOME_FOCUSED_SCALE = 1.08f
        const val HOME_FOCUSED_TRANSLATION_Z_DP = 6f
        const val HOME_SELECTED_POSTER_ALPHA = 0.96f
        const val HOME_IDLE_POSTER_ALPHA = 0.89f
        const val HOME_IDLE_PANEL_ALPHA = 0.93f
        const val HOME_IDLE_BADGE_ALPHA = 0.90f
        const val HOME_SELECTED_HIGHLIGHT_ALPHA = 0.75f
        const val HOME_TITLE_TEXT_SP = 11f
        const val HOME_META_TEXT_SP = 9f
        const val SELECTED_TEXT_SCALE = 1.10f

        // Progress is shown only when playback is meaningfully started and not nearly finished.
        fun progressFraction(item: MovieItem): Float {
            val resume = item.resumeSeconds.coerceAtLeast(0)
            val duration = item.durationSeconds.coerceAtLeast(0)
            // No progress is shown without both a positive resume time and a positive duration.
            if (resume <= 0 || duration <= 0) return 0f
            val fraction = (resume.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            // Example with a 3000 s duration: resuming at 60 s gives 0.02 and is hidden, 1500 s
            // gives 0.5 and is shown, and 2950 s gives about 0.983 and is hidden.
            return fraction.takeIf { it in 0.03f..0.97f } ?: 0f
        }
    }
}
