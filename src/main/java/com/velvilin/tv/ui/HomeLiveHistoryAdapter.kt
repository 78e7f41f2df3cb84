/*
 * Shows live channels as focusable, clickable rows on a TV home screen and marks one of them as
 * selected by its id. submitItems replaces the list, keeps or resets the selection, and diffs
 * against a snapshot so that only rows whose data or selection changed are rebound. setSelectedId
 * moves the mark by notifying the old row and the new row. Changes that touch only selection carry
 * a shared marker payload, so the partial bind toggles the row's state without rebinding its text.
 * Each row passes focus, click and confirm-key events to the caller's callbacks with the channel
 * it last bound.
 */
package com.velvilin.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.databinding.ItemHomeLiveHistoryBinding
import com.velvilin.tv.model.LiveChannel

class HomeLiveHistoryAdapter(
    private val onFocused: (LiveChannel) -> Unit,
    private val onSelected: (LiveChannel) -> Unit,
    private val titleFormatter: (LiveChannel) -> String = { it.title },
) : RecyclerView.Adapter<HomeLiveHistoryAdapter.HomeLiveHistoryViewHolder>() {
    private val items = mutableListOf<LiveChannel>()
    // An empty string means no row is selected, which is the result after submitting an empty
    // list.
    private var selectedId = ""

    init {
        // Ids come from getItemId, so RecyclerView can keep each view tied to its channel id
        // across updates.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<LiveChannel>) {
        // Copied so the diff callback compares against the list as it was before the update.
        val previousItems = items.toList()
        val previousSelectedId = selectedId
        // Keeps the old selection if its id is still present, otherwise picks the first new item.
        // For example, with "b" selected and a new list [c, a], the selection becomes "c".
        val nextSelectedId = when {
            newItems.any { it.id == previousSelectedId } -> previousSelectedId
            else -> newItems.firstOrNull()?.id.orEmpty()
        }
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = previousItems.size

            override fun getNewListSize(): Int = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return previousItems[oldItemPosition].id == newItems[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = previousItems[oldItemPosition]
                val newItem = newItems[newItemPosition]
                // A row that gains or loses selection counts as changed even when its channel data
                // is equal.
                val oldSelected = oldItem.id == previousSelectedId
                val newSelected = newItem.id == nextSelectedId
                return oldItem == newItem && oldSelected == newSelected
            }

            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                val oldItem = previousItems[oldItemPosition]
                val newItem = newItems[newItemPosition]
                val oldSelected = oldItem.id == previousSelectedId
                val newSelected = newItem.id == nextSelectedId
                // Unchanged data with flipped selection gets the marker, so the row is rebound
                // cheaply. Any other change returns null, which leads to a full bind.
                return if (oldItem == newItem && oldSelected != newSelected) {
                    PAYLOAD_SELECTION
                } else {
                    null
                }
            }
        })
        // State is updated before dispatch, so binds triggered by dispatchUpdatesTo read the new
        // items and selection.
        selectedId = nextSelectedId
        items.clear()
        items += newItems
        diff.dispatchUpdatesTo(this)
    }

    fun setSelectedId(channelId: String) {
        if (selectedId == channelId) {
            return
        }
        val previousSelectedId = selectedId
        selectedId = channelId
        // An id not in the list gives -1 and is skipped, so only rows that exist are notified.
        items.indexOfFirst { it.id == previousSelectedId }
            .takeIf { it >= 0 }
            ?.let { notifyItemChanged(it, PAYLOAD_SELECTION) }
        items.indexOfFirst { it.id == channelId }
            .takeIf { it >= 0 }
            ?.let { notifyItemChanged(it, PAYLOAD_SELECTION) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeLiveHistoryViewHolder {
        val binding = ItemHomeLiveHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HomeLiveHistoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: HomeLiveHistoryViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedId)
    }

    override fun onBindViewHolder(
        holder: HomeLiveHistoryViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Matched by identity against the marker object. Without it, the call falls through to
        // super, which runs the full bind.
        if (payloads.any { it === PAYLOAD_SELECTION }) {
            holder.bindSelection(items[position].id == selectedId)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class HomeLiveHistoryViewHolder(
        private val binding: ItemHomeLiveHistoryBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        // Null until the first bind, so events on an unbound row do nothing.
        private var boundItem: LiveChannel? = null

        init {
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    boundItem?.let(onFocused)
                }
            }
            binding.root.setOnClickListener {
                boundItem?.let(onSelected)
            }
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_UP) {
                    return@setOnKeyListener false
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    -> {
                        boundItem?.let(onSelected)
                        true
                    }

                    else -> false
                }
            }
        }

        fun bind(item: LiveChannel, selected: Boolean) {
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.homeLiveHistoryTitleText.text = titleFormatter(item)
            // The meta text is cleared and hidden on every bind, so a recycled row keeps no
            // earlier text.
            binding.homeLiveHistoryMetaText.text = ""
            binding.homeLiveHistoryMetaText.visibility = View.GONE
            bindSelection(selected)
        }

        fun bindSelection(selected: Boolean) {
            binding.root.isSelected = selected
            // Both flags are set, so state-based drawables keyed on either one show the selection.
            binding.root.isActivated = selected
        }
    }

    private companion object {
        // Marker payload: only the selection state of the item changed.
        val PAYLOAD_SELECTION = Any()
    }
}
