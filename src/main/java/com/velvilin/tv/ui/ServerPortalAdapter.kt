/*
 * Shows server portal cards in a RecyclerView and highlights the one card whose id matches the
 * current selection. The owner pushes whole lists through submitItems, which diffs them by id and
 * content, and picks the highlighted card with setSelectedId. A selection change repaints only the
 * old and new rows through a selection payload, or refreshes every row after layout if a layout
 * pass is running. Each row's focus listener reports the focused card to onItemFocused and
 * refreshes its own highlight, and a click reports the card to onItemClicked.
 */
package com.velvilin.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.databinding.ItemServerPortalBinding
import com.velvilin.tv.model.ServerPortalCard

class ServerPortalAdapter(
    private val onItemFocused: (ServerPortalCard) -> Unit,
    private val onItemClicked: (ServerPortalCard) -> Unit
) : RecyclerView.Adapter<ServerPortalAdapter.ViewHolder>() {

    /**
     * Replaced as a whole on each submit and never changed in place, so the diff callback can
     * compare the old list against the new one.
     */
    private var items: List<ServerPortalCard> = emptyList()
    /**
     * A blank value means no card is selected, and notifications are skipped for blank ids.
     */
    private var selectedId: String = ""

    init {
        setHasStableIds(true)
    }

    /**
     * The order matters: the diff runs while items still holds the old list, then items is
     * swapped, then the updates are dispatched so the adapter already reports the new size.
     */
    fun submitItems(nextItems: List<ServerPortalCard>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = items.size

            override fun getNewListSize(): Int = nextItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].id == nextItems[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Compares with ServerPortalCard's equals, and no change payload is given, so a
                // changed card gets a full bind.
                return items[oldItemPosition] == nextItems[newItemPosition]
            }
        }
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // Copies the list so later changes to the caller's list cannot alter what the adapter
        // shows.
        items = nextItems.toList()
        diffResult.dispatchUpdatesTo(this)
    }

    fun setSelectedId(id: String) {
        // Selecting the same id again does nothing and avoids needless rebinds.
        if (id == selectedId) return
        val previousId = selectedId
        selectedId = id
        val recyclerView = attachedRecyclerView
        // Item notifications are not allowed during layout, so refresh everything afterwards
        if (recyclerView != null && recyclerView.isComputingLayout) {
            recyclerView.post { notifyDataSetChanged() }
            return
        }
        // For example, moving from "a" to "b" rebinds only the rows of "a" and "b", while the
        // first selection from blank notifies one row.
        if (previousId.isNotBlank()) {
            notifySelectionChanged(previousId)
        }
        if (id.isNotBlank()) {
            notifySelectionChanged(id)
        }
    }

    /**
     * Set only while the adapter is attached, and used to detect a layout pass in progress.
     */
    private var attachedRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
    }

    /**
     * Built from the id's hash, so the same id gets the same item id across submits.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemServerPortalBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * A non-empty payload, which is only the selection marker here, refreshes the highlight
     * without rebinding the texts.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        holder.updateSelectionState(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * An id that is not in the current list sends no notification.
     */
    private fun notifySelectionChanged(targetId: String) {
        val index = items.indexOfFirst { it.id == targetId }
        if (index >= 0) {
            notifyItemChanged(index, PAYLOAD_SELECTION)
        }
    }

    inner class ViewHolder(
        private val binding: ItemServerPortalBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                val item = currentItem() ?: return@setOnFocusChangeListener
                if (hasFocus) {
                    onItemFocused(item)
                }
                // Also runs when focus is lost, so the title and meta styling go back to their
                // unfocused state.
                updateSelectionState(item)
            }
            binding.root.setOnClickListener {
                currentItem()?.let(onItemClicked)
            }
        }

        fun bind(item: ServerPortalCard) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.serverPortalTitleText.text = item.title
            binding.serverPortalMetaText.text = item.meta
            binding.serverPortalBadgeText.text = item.badge
            binding.serverPortalBadgeText.isVisible = item.badge.isNotBlank()
            binding.serverPortalAddText.isVisible = item.isAddPortal
            binding.serverPortalMetaText.isVisible = item.meta.isNotBlank()
            updateSelectionState(item)
        }

        fun updateSelectionState(item: ServerPortalCard) {
            val isSelected = item.id == selectedId
            binding.root.isSelected = isSelected
            binding.serverPortalTitleText.isSelected = isSelected || binding.root.hasFocus()
            // The meta text is dimmed slightly unless the row has focus.
            binding.serverPortalMetaText.alpha = if (binding.root.hasFocus()) 1f else 0.92f
        }

        private fun currentItem(): ServerPortalCard? {
            // The position is read when the event happens, so a recycled holder reports the item
            // it shows now.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return null
            return items.getOrNull(position)
        }
    }

    companion object {
        /**
         * A plain identity object, so only its presence in the payload list matters.
         */
        private val PAYLOAD_SELECTION = Any()
    }
}
