/*
 * Shows live channel titles and tracks a single selected channel id, whose row is drawn selected
 * while highlighting is enabled. Changes to the selection or the highlight that arrive while the
 * attached RecyclerView is computing layout or scrolling are posted to run later. When several
 * selection requests are deferred, only the latest one is kept in pendingSelectedId. Attaching
 * stores the RecyclerView, and detaching cancels any posted work and drops the pending id.
 */
package com.velvilin.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.databinding.ItemChannelBinding
import com.velvilin.tv.model.LiveChannel

class ChannelAdapter(
    private val onFocused: (LiveChannel) -> Unit,
    private val onSelected: (LiveChannel) -> Unit,
    private val titleFormatter: (LiveChannel) -> String = { it.title }
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    // Set on attach. Used only to decide whether a change must be deferred and to post the
    // runnables.
    private var attachedRecyclerView: RecyclerView? = null
    private var pendingSelectedId: String? = null
    private val applyPendingSelectionRunnable = Runnable {
        // Goes back through setSelectedId, so if the list is still busy the request is deferred
        // again.
        val nextId = pendingSelectedId ?: return@Runnable
        pendingSelectedId = null
        setSelectedId(nextId)
    }
    private val applyPendingHighlightRefreshRunnable = Runnable {
        notifySelectedItemChanged()
    }

    private val items = mutableListOf<LiveChannel>()
    private var selectedId: String = ""
    private var selectionHighlightEnabled: Boolean = true

    fun submitItems(newItems: List<LiveChannel>) {
        items.clear()
        items.addAll(newItems)
        // If the selected channel is no longer in the list, the first item becomes selected. An
        // empty list leaves the id empty.
        if (items.any { it.id == selectedId }) {
            notifyDataSetChanged()
        } else {
            selectedId = items.firstOrNull()?.id.orEmpty()
            notifyDataSetChanged()
        }
    }

    fun setSelectedId(channelId: String) {
        // A request for the already selected id still continues when one is pending. It then
        // replaces or clears that stale deferred id, so the stale id cannot override it later.
        if (selectedId == channelId && pendingSelectedId == null) {
            return
        }
        val recyclerView = attachedRecyclerView
        // While layout is being computed or the list is scrolling, the change is posted instead of
        // notified. Removing the callback first keeps at most one copy queued.
        if (recyclerView != null && (recyclerView.isComputingLayout || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            pendingSelectedId = channelId
            recyclerView.removeCallbacks(applyPendingSelectionRunnable)
            recyclerView.post(applyPendingSelectionRunnable)
            return
        }
        // Applied now, this request replaces any deferred one.
        pendingSelectedId = null
        applySelectedId(channelId)
    }

    // Only the selected row shows the highlight, so only that row is redrawn.
    fun setSelectionHighlightEnabled(enabled: Boolean) {
        if (selectionHighlightEnabled == enabled) {
            return
        }
        selectionHighlightEnabled = enabled
        val recyclerView = attachedRecyclerView
        if (recyclerView != null && (recyclerView.isComputingLayout || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            recyclerView.removeCallbacks(applyPendingHighlightRefreshRunnable)
            recyclerView.post(applyPendingHighlightRefreshRunnable)
            return
        }
        notifySelectedItemChanged()
    }

    // Notifies the old row and then the new one, skipping any id that is not in the list.
    private fun applySelectedId(channelId: String) {
        if (selectedId == channelId) {
            return
        }
        val oldId = selectedId
        selectedId = channelId
        val oldIndex = items.indexOfFirst { it.id == oldId }
        if (oldIndex >= 0) {
            notifyItemChanged(oldIndex)
        }
        val newIndex = items.indexOfFirst { it.id == channelId }
        if (newIndex >= 0) {
            notifyItemChanged(newIndex)
        }
    }

    private fun notifySelectedItemChanged() {
        val selectedIndex = items.indexOfFirst { it.id == selectedId }
        if (selectedIndex >= 0) {
            notifyItemChanged(selectedIndex)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeCallbacks(applyPendingSelectionRunnable)
        recyclerView.removeCallbacks(applyPendingHighlightRefreshRunnable)
        // The reference is cleared only if it points to the RecyclerView being detached.
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val binding = ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ChannelViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedId)
    }

    override fun getItemCount(): Int = items.size

    inner class ChannelViewHolder(
        private val binding: ItemChannelBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: LiveChannel, selected: Boolean) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.channelTitleText.text = titleFormatter(item)
            binding.root.isSelected = selected && selectionHighlightEnabled
            // The listeners are set again on each bind so they report the item currently shown.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onFocused(item)
                }
            }
            binding.root.setOnClickListener {
                onSelected(item)
            }
        }
    }
}
