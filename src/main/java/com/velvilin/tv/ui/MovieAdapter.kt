/*
 * Shows a list of movie cards in a RecyclerView, with diffing run off the main thread by
 * AsyncListDiffer, and keeps one selected item and a set of display settings in adapter fields
 * that every holder reads. Callers replace or extend the list with submitItems and appendItems and
 * move the selection with setSelectedId. A selection change that arrives during layout or
 * scrolling is held as pending and applied later. Changes to settings, selection or poster are
 * sent as object payloads, so holders rebind only the affected part. Each MovieViewHolder caches
 * its last presentation key, selection and focus state to skip work that has not changed, and
 * recycle clears the per-item state.
 */
package com.velvilin.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.PosterCardStyleHelper
import com.velvilin.tv.R
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.databinding.ItemMovieBinding
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode
import kotlin.math.roundToInt

class MovieAdapter(
    private val onFocused: (MovieItem) -> Unit,
    private val onBindPoster: (MovieItem, ItemMovieBinding) -> Unit,
    private val onSelected: (MovieItem) -> Unit,
    private val onMoveLeftFromLeftEdge: () -> Boolean = { false },
    private val columnCountProvider: () -> Int = { 1 }
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {
    private val differ = AsyncListDiffer(this, MOVIE_DIFF_CALLBACK)
    // Mirror of the last list given to the differ. currentList can lag behind until a diff
    // commits, so appends build on this list and not on items.
    private var submittedItems: List<MovieItem> = emptyList()
    private val items: List<MovieItem>
        get() = differ.currentList
    // Id of the selected movie. submitItems keeps it pointing at an item of the new list, or at
    // the first item when the old selection has gone.
    private var selectedId: String = ""
    private var posterSizeMode: MoviePosterSizeMode = MoviePosterSizeMode.STANDARD
    private var posterLabelsEnabled = true
    private var posterCornerStyleMode = PosterCornerStyleMode.CLASSIC
    private var layoutMode = HomeLayoutMode.CLASSIC
    private var pureBlackSurfaces = false

    private companion object {
        const val FOCUSED_CARD_SCALE = 1.03f
        const val FOCUS_ANIMATION_DURATION_MS = 100L
        const val MODERN_CARD_WIDTH_RATIO = 0.72f
        const val SELECTED_HIGHLIGHT_ALPHA = 0.62f
        val MOVIE_DIFF_CALLBACK = object : DiffUtil.ItemCallback<MovieItem>() {
            override fun areItemsTheSame(oldItem: MovieItem, newItem: MovieItem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: MovieItem, newItem: MovieItem): Boolean {
                return oldItem == newItem
            }
        }

        /**
         * Plain Any instances, matched by identity in onBindViewHolder, so no other object can be
         * mistaken for them.
         */
        val PAYLOAD_SELECTION = Any()
        val PAYLOAD_POSTER = Any()
        val PAYLOAD_CONFIG = Any()

        /**
         * Returns 0 to hide the progress bar when resume or duration is not positive, or when the
         * ratio is under 3% or over 97%. Example: 600 of 6000 s gives 0.1 and a bar is shown, 100
         * of 6000 gives about 0.017 and is hidden, and 5900 of 6000 gives about 0.983 and is
         * hidden.
         */
        fun progressFraction(movie: MovieItem): Float {
            val resumeSeconds = movie.resumeSeconds.coerceAtLeast(0)
            val durationSeconds = movie.durationSeconds.coerceAtLeast(0)
            if (resumeSeconds <= 0 || durationSeconds <= 0) return 0f
            val fraction = (resumeSeconds.toFloat() / durationSeconds.toFloat()).coerceIn(0f, 1f)
            return if (fraction < 0.03f || fraction > 0.97f) 0f else fraction
        }
    }

    init {
        // Stable ids come from getItemId, which hashes the same id that areItemsTheSame compares.
        setHasStableIds(true)
    }

    private var attachedRecyclerView: RecyclerView? = null
    private var pendingSelectedId: String? = null
    // Posted by setSelectedId when the list is computing layout, so the pending selection is tried
    // again once the current frame's layout has finished.
    private val applyPendingSelectionAfterLayoutRunnable = Runnable {
        applyPendingSelectionIfIdle()
    }

    // The selection is fixed up before the diff, but the notify runs in the commit callback so
    // notifySelectionChanged finds positions in the committed list.
    fun submitItems(newItems: List<MovieItem>) {
        val oldSelectedId = selectedId
        selectedId = if (newItems.any { it.id == selectedId }) selectedId else newItems.firstOrNull()?.id.orEmpty()
        submittedItems = newItems.toList()
        differ.submitList(submittedItems) {
            if (oldSelectedId != selectedId) {
                notifySelectionChanged(oldSelectedId, selectedId)
            }
        }
    }

    fun appendItems(newItems: List<MovieItem>) {
        if (newItems.isEmpty()) return
        // HashSet.add returns false for an id already seen, so the filter drops both items already
        // submitted and repeats inside newItems. Example: existing [a, b] and new [b, c, c] leave
        // only [c].
        val knownIds = submittedItems.asSequence().map { it.id }.toHashSet()
        val filtered = newItems.filter { knownIds.add(it.id) }
        if (filtered.isEmpty()) return
        // The first appended item becomes selected only when nothing was selected yet.
        if (selectedId.isBlank()) {
            selectedId = filtered.firstOrNull()?.id.orEmpty()
        }
        submittedItems = submittedItems + filtered
        differ.submitList(submittedItems)
    }

    fun setSelectedId(movieId: String) {
        // Asking for the current selection again also cancels any pending request, so an older
        // deferred id cannot override it later.
        if (selectedId == movieId) {
            pendingSelectedId = null
            return
        }
        // Selection changes are deferred while the list is laying out or scrolling.
        val recyclerView = attachedRecyclerView
        if (recyclerView != null && recyclerView.isComputingLayout) {
            pendingSelectedId = movieId
            // Removing before posting keeps at most one copy of the runnable queued. Later calls
            // only replace pendingSelectedId, so the newest id wins.
            recyclerView.removeCallbacks(applyPendingSelectionAfterLayoutRunnable)
            recyclerView.post(applyPendingSelectionAfterLayoutRunnable)
            return
        }
        if (recyclerView != null && recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            // Nothing is posted while scrolling. The pending id stays stored until
            // applyPendingSelectionIfIdle is called again once the list is idle.
            pendingSelectedId = movieId
            return
        }
        pendingSelectedId = null
        val oldSelectedId = selectedId
        selectedId = movieId
        notifySelectionChanged(oldSelectedId, movieId)
    }

    // Goes through setSelectedId, so the same layout and scroll checks run again. If the list is
    // busy at that moment, the id is deferred once more.
    fun applyPendingSelectionIfIdle() {
        val recyclerView = attachedRecyclerView
        if (recyclerView == null || recyclerView.isComputingLayout || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return
        }
        val pending = pendingSelectedId ?: return
        pendingSelectedId = null
        setSelectedId(pending)
    }

    // Rebinds only the selection part of the old and new rows. An id not found in the current list
    // is skipped.
    private fun notifySelectionChanged(oldId: String, newId: String) {
        val oldPos = items.indexOfFirst { it.id == oldId }
        if (oldPos >= 0) {
            notifyItemChanged(oldPos, PAYLOAD_SELECTION)
        }
        val newPos = items.indexOfFirst { it.id == newId }
        if (newPos >= 0) {
            notifyItemChanged(newPos, PAYLOAD_SELECTION)
        }
    }

    fun setPosterSizeMode(sizeMode: MoviePosterSizeMode) {
        // Each setter returns early when nothing changes, which avoids rebinding every visible row
        // through notifyConfigChanged.
        if (posterSizeMode == sizeMode) return
        posterSizeMode = sizeMode
        notifyConfigChanged()
    }

    fun setPosterLabelsEnabled(enabled: Boolean) {
        if (posterLabelsEnabled == enabled) return
        posterLabelsEnabled = enabled
        notifyConfigChanged()
    }

    fun setPosterCornerStyleMode(mode: PosterCornerStyleMode) {
        if (posterCornerStyleMode == mode) return
        posterCornerStyleMode = mode
        notifyConfigChanged()
    }

    fun setLayoutMode(mode: HomeLayoutMode) {
        if (layoutMode == mode) return
        layoutMode = mode
        notifyConfigChanged()
    }

    fun refreshPosterBindings() {
        if (items.isEmpty()) return
        // The POSTER payload only makes each holder call onBindPoster again. Layout and text are
        // left untouched.
        notifyItemRangeChanged(0, items.size, PAYLOAD_POSTER)
    }

    fun refreshSurfaceStyle() {
        // The AMOLED setting is reloaded only while attached, since the context comes from the
        // RecyclerView. Rows are rebound with the current value either way.
        attachedRecyclerView?.let { pureBlackSurfaces = AppAmoledStorage.load(it.context).pureBlackSurfaces }
        notifyConfigChanged()
    }

    private fun notifyConfigChanged() {
        if (items.isEmpty()) return
        notifyItemRangeChanged(0, items.size, PAYLOAD_CONFIG)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        pureBlackSurfaces = AppAmoledStorage.load(recyclerView.context).pureBlackSurfaces
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // A queued runnable and any pending id are dropped so a detached adapter never applies a
        // stale selection.
        recyclerView.removeCallbacks(applyPendingSelectionAfterLayoutRunnable)
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val binding = ItemMovieBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MovieViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, item.id == selectedId)
    }

    override fun onBindViewHolder(
        holder: MovieViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        when {
            // Payloads are matched by reference and may be merged. CONFIG rebinds everything,
            // selection and poster included; otherwise SELECTION and POSTER each rebind their part.
            // With no payload, super performs a full bind.
            payloads.any { it === PAYLOAD_CONFIG } -> {
                // rebindPresentation clears the holder's cached key, so layout, fonts, corner
                // style and surface are reapplied even when the key would match.
                holder.rebindPresentation(items[position], items[position].id == selectedId)
            }
            payloads.any { it === PAYLOAD_SELECTION || it === PAYLOAD_POSTER } -> {
                if (payloads.any { it === PAYLOAD_SELECTION }) holder.bindSelection(items[position].id == selectedId)
                if (payloads.any { it === PAYLOAD_POSTER }) holder.bindPoster(items[position])
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = items.size

    // The id string's hashCode is used as the stable id, the same identity the diff callback
    // compares.
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun onViewRecycled(holder: MovieViewHolder) {
        // Clearing the holder before super lets the poster request and view state be reset before
        // the view goes back to the pool.
        holder.recycle()
        super.onViewRecycled(holder)
    }

    inner class MovieViewHolder(private val binding: ItemMovieBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Item currently shown, read by the focus and click listeners. It is null after recycle,
         * so those listeners then do nothing.
         */
        private var boundItem: MovieItem? = null
        private var lastFocusState: Boolean = false
        private var lastSelectionState: Boolean = false
        /**
         * Joined text of the five display settings this holder was last styled with. A match means
         * bindPresentationIfNeeded can skip the restyle.
         */
        private var lastPresentationKey: String = ""

        init {
            // Focus both drives the card scale and highlight and reports the bound item to
            // onFocused, only when focus is gained.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                bindFocus(hasFocus)
                if (hasFocus) {
                    boundItem?.let { onFocused(it) }
                }
            }
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return@setOnKeyListener false
                if (attachedRecyclerView == null) return@setOnKeyListener false
                // A position divisible by the column count is the first column. Example: with 4
                // columns, position 8 calls onMoveLeftFromLeftEdge and position 9 returns false,
                // so the default focus search moves left. The count is forced to at least 1 so the
                // modulo never divides by zero.
                val columns = columnCountProvider().coerceAtLeast(1)
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION && position % columns == 0) {
                    onMoveLeftFromLeftEdge()
                } else {
                    false
                }
            }
            binding.root.setOnClickListener {
                boundItem?.let(onSelected)
            }
        }

        fun bind(item: MovieItem, selected: Boolean, forcePosterRebind: Boolean = false) {
            val previousItem = boundItem
            boundItem = item
            // Presentation is applied first so the sizes and fonts are in place before text and
            // state are written.
            bindPresentationIfNeeded()
            binding.movieTitleText.text = item.title
            binding.movieModernTitleText.text = item.title
            val meta = buildModernMeta(item)
            binding.movieModernMetaText.text = meta
            binding.movieModernMetaText.visibility = if (meta.isBlank()) View.GONE else View.VISIBLE
            bindState(item)
            binding.root.tag = item.id
            bindSelection(selected)
            // Immediate mode snaps the scale with no animation, because a reused view may still
            // carry the scale of its earlier item.
            bindFocus(binding.root.hasFocus(), immediate = true)
            // The poster is reloaded only when the item id or poster URL changed, when the image
            // has no drawable, or when a rebind is forced.
            val samePoster = previousItem?.id == item.id && previousItem?.posterUrl == item.posterUrl
            val hasPosterDrawable = binding.moviePosterImage.drawable != null
            if (forcePosterRebind || !samePoster || !hasPosterDrawable) {
                bindPoster(item)
            }
        }

        fun rebindPresentation(item: MovieItem, selected: Boolean) {
            lastPresentationKey = ""
            bind(item, selected, forcePosterRebind = true)
        }

        fun bindPoster(item: MovieItem) {
            boundItem = item
            onBindPoster(item, binding)
        }

        fun bindSelection(selected: Boolean) {
            // The view flags are checked as well as the cached value, so a view whose selected or
            // activated flags were reset is updated even when the cached value matches.
            if (
                lastSelectionState == selected &&
                binding.root.isSelected == selected &&
                binding.root.isActivated == selected
            ) {
                return
            }
            lastSelectionState = selected
            binding.root.isSelected = selected
            binding.root.isActivated = selected
            updateCardEmphasis(binding.root.hasFocus(), selected)
        }

        private fun bindLayout() {
            // A fresh RecyclerView.LayoutParams is used only when the root has none yet.
            val params = binding.root.layoutParams ?: RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            val modernPresentation = isModernCardPresentation()
            val density = binding.root.resources.displayMetrics.density
            val targetCardHeightDp = if (modernPresentation) {
                posterSizeMode.thumbHeightDp
            } else {
                posterSizeMode.cardHeightDp
            }
            // Height in px is dp times density, rounded. Example: 120 dp at density 2 gives 240
            // px. Modern cards use the thumbnail height and classic cards use the card height.
            params.height = (targetCardHeightDp * density).roundToInt()
            binding.root.layoutParams = params

            val contentParams = (binding.movieCardContent.layoutParams as? FrameLayout.LayoutParams)
                ?: FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            if (modernPresentation) {
                // The modern content is 72% of the thumbnail width and centred. Example: 200 dp at
                // density 2 gives 200 × 0.72 × 2 = 288 px.
                contentParams.width =
                    (posterSizeMode.thumbWidthDp * MODERN_CARD_WIDTH_RATIO * density).roundToInt()
                contentParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                contentParams.gravity = android.view.Gravity.CENTER_HORIZONTAL
            } else {
                contentParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                contentParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                contentParams.gravity = android.view.Gravity.NO_GRAVITY
            }
            binding.movieCardContent.layoutParams = contentParams

            val posterParams = binding.moviePosterContainer.layoutParams as ViewGroup.MarginLayoutParams
            if (modernPresentation) {
                // In both layouts the poster has zero height and weight 1, so it fills whatever
                // height the info panel leaves.
                posterParams.height = 0
                (posterParams as? LinearLayout.LayoutParams)?.weight = 1f
                // The modern layout hides both info panels and gives the modern one zero height.
                // The classic layout shows the plain panel only when labels are enabled.
                binding.movieInfoPanel.visibility = View.GONE
                binding.movieModernInfoPanel.visibility = View.GONE
                val modernInfoParams = binding.movieModernInfoPanel.layoutParams as LinearLayout.LayoutParams
                modernInfoParams.height = 0
                binding.movieModernInfoPanel.layoutParams = modernInfoParams
            } else {
                posterParams.height = 0
                (posterParams as? LinearLayout.LayoutParams)?.weight = 1f
                binding.movieInfoPanel.visibility = if (posterLabelsEnabled) View.VISIBLE else View.GONE
                binding.movieModernInfoPanel.visibility = View.GONE
                val modernInfoParams = binding.movieModernInfoPanel.layoutParams as LinearLayout.LayoutParams
                modernInfoParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                binding.movieModernInfoPanel.layoutParams = modernInfoParams
            }
            binding.moviePosterContainer.layoutParams = posterParams
            updateTitleAppearance()
        }

        private fun bindPresentationIfNeeded() {
            // Every key contains the separators, so the empty value set by rebindPresentation
            // never matches a built key.
            val presentationKey = buildString {
                append(posterSizeMode.name)
                append('|')
                append(posterLabelsEnabled)
                append('|')
                append(posterCornerStyleMode.name)
                append('|')
                append(layoutMode.name)
                append('|')
                append(pureBlackSurfaces)
            }
            if (lastPresentationKey == presentationKey) return
            lastPresentationKey = presentationKey

            AppFontScaleHelper.applyToViewTree(binding.root)
            PosterCardStyleHelper.applyToCard(binding.root, posterCornerStyleMode)
            applySurfaceStyle()
            bindLayout()
        }

        private fun applySurfaceStyle() {
            binding.movieInfoPanel.setBackgroundResource(
                if (pureBlackSurfaces) {
                    R.drawable.bg_movie_info_panel_amoled
                } else {
                    R.drawable.bg_movie_info_panel
                }
            )
        }

        fun recycle() {
            binding.root.animate().cancel()
            binding.root.scaleX = 1f
            binding.root.scaleY = 1f
            binding.root.isSelected = false
            binding.root.isActivated = false
            binding.root.tag = null
            // Clearing the Glide request and the image tag keeps a late poster load of the old
            // item from landing in the reused view.
            Glide.with(binding.moviePosterImage).clear(binding.moviePosterImage)
            binding.moviePosterImage.setTag(R.id.moviePosterImage, null)
            binding.moviePosterImage.setImageDrawable(null)
            boundItem = null
            // lastPresentationKey is kept, so a reused holder skips the restyle when the settings
            // are unchanged.
            lastSelectionState = false
            lastFocusState = false
        }

        private fun bindState(item: MovieItem) {
            binding.movieFavoriteBadge.visibility = if (item.isFavorite) View.VISIBLE else View.GONE

            val progressFraction = progressFraction(item)
            if (progressFraction > 0f) {
                binding.movieProgressContainer.visibility = View.VISIBLE
                binding.movieProgressFill.pivotX = 0f
                binding.movieProgressFill.scaleX = progressFraction
            } else {
                binding.movieProgressContainer.visibility = View.GONE
                binding.movieProgressFill.scaleX = 0f
            }
        }

        fun bindFocus(hasFocus: Boolean, immediate: Boolean = false) {
            // Repeated focus events with the same state are ignored unless immediate, so a running
            // scale animation is not restarted.
            if (!immediate && lastFocusState == hasFocus) return
            lastFocusState = hasFocus
            val targetScale = if (hasFocus) FOCUSED_CARD_SCALE else 1f

            // The running animation is cancelled first so the new target does not race an
            // animation still in progress.
            binding.root.animate().cancel()
            updateCardEmphasis(hasFocus, binding.root.isSelected)
            resetChildFocusTransforms()

            if (immediate) {
                binding.root.scaleX = targetScale
                binding.root.scaleY = targetScale
            } else {
                binding.root.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
            }
        }

        private fun updateCardEmphasis(hasFocus: Boolean, selected: Boolean) {
            PosterCardStyleHelper.applyHighlightOverlay(
                binding.moviePosterHighlightOverlay,
                posterCornerStyleMode,
                hasFocus,
                selected
            )
            // Focus has priority over selection: a focused card shows the overlay at full
            // strength, a selected one at 0.62 and any other card hides it.
            binding.moviePosterHighlightOverlay.alpha = when {
                hasFocus -> 1f
                selected -> SELECTED_HIGHLIGHT_ALPHA
                else -> 0f
            }
        }

        private fun resetChildFocusTransforms() {
            binding.root.translationZ = 0f
            binding.moviePosterImage.scaleX = 1f
            binding.moviePosterImage.scaleY = 1f
            binding.moviePosterImage.translationY = 0f
            binding.moviePosterImage.alpha = 1f
            binding.moviePosterFallbackText.scaleX = 1f
            binding.moviePosterFallbackText.scaleY = 1f
            binding.moviePosterFallbackText.translationY = 0f
            binding.moviePosterFallbackText.alpha = 1f
            binding.movieInfoPanel.alpha = 1f
            binding.movieModernInfoPanel.alpha = 1f
            binding.movieFavoriteBadge.alpha = 1f
        }

        private fun updateTitleAppearance() {
            AppFontScaleHelper.setScaledTextSizeSp(binding.movieTitleText, posterSizeMode.titleTextSp)
            // The modern title is 1.5 sp larger and the meta text is 0.25 sp smaller but at least
            // 10 sp. Example: 12 sp gives 13.5 and 11.75, and 10 sp gives a meta size of 9.75,
            // raised to 10.
            val modernTitleSizeSp = posterSizeMode.titleTextSp + 1.5f
            val modernMetaSizeSp = (posterSizeMode.titleTextSp - 0.25f).coerceAtLeast(10f)
            AppFontScaleHelper.setScaledTextSizeSp(binding.movieModernTitleText, modernTitleSizeSp)
            AppFontScaleHelper.setScaledTextSizeSp(binding.movieModernMetaText, modernMetaSizeSp)
        }

        private fun isModernCardPresentation(): Boolean {
            return layoutMode == HomeLayoutMode.MODERN
        }

        /**
         * Blank fields are skipped and only the text before the first comma of the genre is kept.
         * Example: year "2019", genre "Drama, Crime" and rating "7.8" give "2019 • Drama • IMDb
         * 7.8". With no fields the result is blank, which makes bind hide the meta view.
         */
        private fun buildModernMeta(item: MovieItem): String {
            val parts = mutableListOf<String>()
            item.year.trim().takeIf { it.isNotBlank() }?.let(parts::add)
            item.genre.trim().takeIf { it.isNotBlank() }?.let { genre ->
                parts += genre.substringBefore(',').trim()
            }
            item.rating.trim().takeIf { it.isNotBlank() }?.let { rating ->
                parts += "IMDb $rating"
            }
            return parts.joinToString(" • ")
        }
    }
}
