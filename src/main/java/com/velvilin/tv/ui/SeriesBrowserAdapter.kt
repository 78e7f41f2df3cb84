/*
 * Feeds a RecyclerView of series rows, tracks one selected row id, and passes focus, click,
 * confirm-key and D-pad events to the three constructor callbacks. submitItems replaces the list
 * and keeps the selection while its id is still present; otherwise it falls back to the first row.
 * setSelectedId redraws only the old and new rows. Each bind restyles the row, ties the title
 * marquee to focus, loads or clears the thumbnail with Glide, and reinstalls listeners that
 * capture that row. Recycling stops the marquee.
 */
package com.velvilin.tv.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.R
import com.velvilin.tv.databinding.ItemSeriesBrowserBinding
import com.velvilin.tv.resolveThemeColor
import kotlin.math.roundToInt

class SeriesBrowserAdapter(
    private val onFocused: (SeriesBrowserRow) -> Unit,
    private val onSelected: (SeriesBrowserRow) -> Unit,
    private val onNavigationKey: (SeriesBrowserRow, Int, Int) -> Boolean = { _, _, _ -> false }
) : RecyclerView.Adapter<SeriesBrowserAdapter.SeriesBrowserViewHolder>() {
    private val items = mutableListOf<SeriesBrowserRow>()
    // An id that matches no row marks nothing. An empty list leaves this as "" through orEmpty().
    private var selectedId: String = ""

    init {
        // Ids come from getItemId, so a row keeps its id across full refreshes.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<SeriesBrowserRow>) {
        // Data class equality compares every field of every row, so a new list with the same
        // content counts as unchanged and causes no redraw.
        val unchanged = items == newItems
        if (unchanged) {
            // Even with no change, a selection pointing at a missing id is repaired without
            // notifying. For example, "" with rows [a, b] becomes "a".
            if (items.none { it.id == selectedId }) {
                selectedId = items.firstOrNull()?.id.orEmpty()
            }
            return
        }
        items.clear()
        items += newItems
        // If the selected id, for example "s2", survives in the new list, the selection is kept
        // and only a full redraw is needed.
        if (items.any { it.id == selectedId }) {
            notifyDataSetChanged()
            return
        }
        selectedId = items.firstOrNull()?.id.orEmpty()
        notifyDataSetChanged()
    }

    fun setSelectedId(rowId: String) {
        // Returning early here avoids notifying the same row twice.
        if (selectedId == rowId) return
        val previousId = selectedId
        selectedId = rowId
        val previousIndex = items.indexOfFirst { it.id == previousId }
        // The stored id changes even when no row has it. Index -1 then skips that notification.
        if (previousIndex >= 0) notifyItemChanged(previousIndex)
        val nextIndex = items.indexOfFirst { it.id == rowId }
        if (nextIndex >= 0) notifyItemChanged(nextIndex)
    }

    fun itemAt(position: Int): SeriesBrowserRow? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesBrowserViewHolder {
        val binding = ItemSeriesBrowserBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SeriesBrowserViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SeriesBrowserViewHolder, position: Int) {
        // The selected flag becomes the root view's isSelected state.
        holder.bind(items[position], items[position].id == selectedId)
    }

    override fun getItemCount(): Int = items.size

    override fun onViewRecycled(holder: SeriesBrowserViewHolder) {
        // Clearing the title's selection stops marquee scrolling before the view is reused for
        // another row.
        holder.stopMarquee()
        super.onViewRecycled(holder)
    }

    inner class SeriesBrowserViewHolder(private val binding: ItemSeriesBrowserBinding) : RecyclerView.ViewHolder(binding.root) {
        fun stopMarquee() {
            binding.seriesTitleText.isSelected = false
            binding.seriesTitleText.ellipsize = TextUtils.TruncateAt.END
        }

        private fun updateMarquee(focused: Boolean) {
            binding.seriesTitleText.isSingleLine = true
            // A value of -1 repeats the marquee forever. A TextView only scrolls it while
            // selected, which is why isSelected follows focus.
            binding.seriesTitleText.marqueeRepeatLimit = -1
            binding.seriesTitleText.ellipsize = if (focused) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            binding.seriesTitleText.isSelected = focused
        }

        fun bind(item: SeriesBrowserRow, selected: Boolean) {
            // Font scaling is reapplied on every bind because recycled views arrive already
            // styled.
            AppFontScaleHelper.applyToViewTree(binding.root)
            val density = binding.root.resources.displayMetrics.density
            val layoutParams = binding.root.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Every row is fixed at 36dp. At density 2.0 that is 72px.
            layoutParams.height = (36f * density).roundToInt()
            binding.root.layoutParams = layoutParams
            binding.seriesTitleText.text = item.title
            // This uses the current focus, so a row that is rebound while focused keeps scrolling.
            updateMarquee(binding.root.hasFocus())
            binding.seriesSubtitleText.text = item.subtitle
            binding.seriesSubtitleText.visibility = View.GONE
            binding.seriesTextContainer.gravity = if (item.isPrimaryAction) Gravity.CENTER else Gravity.CENTER_VERTICAL
            binding.seriesTitleText.gravity = if (item.isPrimaryAction) Gravity.CENTER else Gravity.START

        // Only ordinary rows with a non-blank URL show a thumbnail and scrim. Primary actions and
        // season tabs never do.
        if (item.thumbnailUrl.isNotBlank() && !item.isPrimaryAction && !item.isSeasonTab) {
                binding.seriesThumbnailImage.visibility = View.VISIBLE
        binding.seriesBackgroundScrim.visibility = View.VISIBLE
                Glide.with(binding.seriesThumbnailImage)
                    .load(item.thumbnailUrl)
                    .centerCrop()
                    .into(binding.seriesThumbnailImage)
            } else {
                // Clearing cancels any pending load, so a recycled view does not show an earlier
                // row's image.
                Glide.with(binding.seriesThumbnailImage).clear(binding.seriesThumbnailImage)
                binding.seriesThumbnailImage.visibility = View.GONE
                binding.seriesBackgroundScrim.visibility = View.GONE
            }

            val context = binding.root.context
            val titleColor = context.resolveThemeColor(R.attr.stbColorText)

            binding.seriesTitleText.setTextColor(titleColor)

            binding.root.isSelected = selected
            // Listeners are replaced on every bind so they capture the item currently bound.
            binding.root.setOnFocusChangeListener { _, focused ->
                updateMarquee(focused)
                if (focused) {
                    onFocused(item)
                }
            }
            binding.root.setOnClickListener { onSelected(item) }
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && isDirectionalKey(keyCode)) {
                    val position = bindingAdapterPosition
                    // NO_POSITION leaves the key unconsumed, so default focus movement handles it.
                    if (position == RecyclerView.NO_POSITION) {
                        false
                    } else {
                        // The callback's result decides whether the key is consumed. The default
                        // callback always returns false.
                        onNavigationKey(item, position, keyCode)
                    }
                } else if (event.action != KeyEvent.ACTION_UP) {
                    false
                } else {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_NUMPAD_ENTER,
                        KeyEvent.KEYCODE_BUTTON_A -> {
                            onSelected(item)
                            true
                        }
                        else -> false
                    }
                }
            }
        }
    }

    private fun isDirectionalKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN
}
