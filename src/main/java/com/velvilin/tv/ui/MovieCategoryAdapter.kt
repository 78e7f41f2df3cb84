/*
 * Shows movie categories in a RecyclerView list with one highlighted row, tracked by category id
 * rather than by position. A selection change made while the attached RecyclerView is computing
 * layout or scrolling is not applied at once; it is stored and retried from a posted Runnable, and
 * detaching cancels it. Each view holder builds the shown title: child rows lose their parent
 * group's title prefix, and group rows get a "+" or "-" marker. It also styles child rows
 * differently from top-level rows and passes focus, click and D-pad-right events to the three
 * callbacks.
 */
package com.velvilin.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.R
import com.velvilin.tv.databinding.ItemMovieCategoryBinding
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.resolveThemeColor

class MovieCategoryAdapter(
    private val onFocused: (MovieCategory) -> Unit,
    private val onSelected: (MovieCategory) -> Unit,
    private val onBrowseRequested: (MovieCategory) -> Unit,
    private val titleFormatter: (MovieCategory, String) -> String = { _, title -> title }
) : RecyclerView.Adapter<MovieCategoryAdapter.MovieCategoryViewHolder>() {

    // Replaced as a whole by submitItems; positions in it are the adapter positions.
    private val items = mutableListOf<MovieCategory>()
    // Id of the highlighted row; submitItems resets it to the first item's id when no item still
    // carries it.
    private var selectedId = ""
    private var attachedRecyclerView: RecyclerView? = null
    private var pendingSelectedId: String? = null
    // Reads and clears the queued id before calling setSelectedId, so that call does not stop at
    // its early return; if the list is still busy, the call queues the id again.
    private val applyPendingSelectionRunnable = Runnable {
        val pendingId = pendingSelectedId ?: return@Runnable
        pendingSelectedId = null
        setSelectedId(pendingId)
    }

    init {
        // Ids come from getItemId, which hashes the category id, so a row keeps its id when
        // submitItems reorders the list.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<MovieCategory>) {
        items.clear()
        items.addAll(newItems)
        // Keeps the current selection if it survives the new list, otherwise falls back to the
        // first item.
        if (items.none { it.id == selectedId }) {
            selectedId = items.firstOrNull()?.id.orEmpty()
        }
        // Rebinds every row, because the list was replaced wholesale and no per-item diff is
        // computed.
        notifyDataSetChanged()
    }

    fun setSelectedId(categoryId: String) {
        // A request equal to the current selection still goes through while another id is queued,
        // so it cancels that queued change.
        if (selectedId == categoryId && pendingSelectedId == null) return
        // Defer the change while the list is laying out or scrolling
        attachedRecyclerView?.let { recycler ->
            if (recycler.isComputingLayout || recycler.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                pendingSelectedId = categoryId
                // Removing before posting keeps at most one Runnable queued, and the latest
                // requested id wins.
                recycler.removeCallbacks(applyPendingSelectionRunnable)
                recycler.post(applyPendingSelectionRunnable)
                return
            }
        }
        // Applied now, this request replaces any queued one.
        pendingSelectedId = null
        val previousId = selectedId
        selectedId = categoryId
        // Only the old and new rows are rebound; moving from index 2 to index 5 notifies 2 and
        // then 5, and an id not in the list gives -1 and is skipped.
        val previousIndex = items.indexOfFirst { it.id == previousId }
        if (previousIndex >= 0) notifyItemChanged(previousIndex)
        val currentIndex = items.indexOfFirst { it.id == categoryId }
        if (currentIndex >= 0) notifyItemChanged(currentIndex)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels the queued Runnable and drops the queued id so nothing is applied after
        // detachment; the stored reference is cleared only if it points to this recycler.
        recyclerView.removeCallbacks(applyPendingSelectionRunnable)
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieCategoryViewHolder {
        val binding = ItemMovieCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MovieCategoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MovieCategoryViewHolder, position: Int) {
        // Selection is decided at bind time from selectedId, which is why setSelectedId only needs
        // to notify rows.
        holder.bind(items[position], items[position].id == selectedId)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class MovieCategoryViewHolder(
        private val binding: ItemMovieCategoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        // Padding is captured once from the inflated layout so that bind can restore it on
        // recycled views.
        private val defaultPaddingStart = binding.root.paddingStart
        private val defaultPaddingTop = binding.root.paddingTop
        private val defaultPaddingEnd = binding.root.paddingEnd
        private val defaultPaddingBottom = binding.root.paddingBottom

        private fun resolvedDisplayTitle(item: MovieCategory): String {
            return if (item.isChild) {
                stripParentTitle(item.title, item.parentGroupTitle)
            } else {
                item.title.trim()
            }
        }

        private fun displayTitle(item: MovieCategory): String {
            // The formatter receives the already stripped title. For an expanded group titled
            // "Drama", the result is "- Drama".
            val title = titleFormatter(item, resolvedDisplayTitle(item)).trim()
            return when {
                item.isGroup && item.isExpanded -> "- $title"
                item.isGroup -> "+ $title"
                else -> title
            }
        }

        private fun stripParentTitle(title: String, parentTitle: String): String {
            val trimmedTitle = title.trim()
            val trimmedParentTitle = parentTitle.trim()
            if (trimmedTitle.isBlank() || trimmedParentTitle.isBlank()) {
                return sanitizeDisplayTitle(trimmedTitle)
            }
            // The trailing space means a child titled exactly like its parent keeps its title.
            // With parent "Action", the title "ACTION  Classics" matches case-insensitively and
            // becomes "Classics".
            val prefix = "$trimmedParentTitle "
            val stripped = if (trimmedTitle.startsWith(prefix, ignoreCase = true)) {
                trimmedTitle.substring(prefix.length).trimStart()
            } else {
                trimmedTitle
            }
            return sanitizeDisplayTitle(stripped)
        }

        private fun sanitizeDisplayTitle(title: String): String {
            // Pipes become spaces and whitespace runs collapse, so "A | B" shows as "A B".
            return title.replace("|", " ").replace(Regex("\\s+"), " ").trim()
        }

        fun bind(item: MovieCategory, selected: Boolean) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.categoryTitleText.text = displayTitle(item)
            // A group with no movies shows its child count instead. A non-group with no movies
            // hides the count, while group rows always show it.
            binding.categoryCountText.text = if (item.isGroup && item.movieCount <= 0) {
                item.childCount.toString()
            } else {
                item.movieCount.toString()
            }
            binding.categoryCountText.visibility = if (!item.isGroup && item.movieCount <= 0) View.GONE else View.VISIBLE
            binding.root.isSelected = selected
            // Restores the captured padding so that changes made to a recycled view do not carry
            // over.
            binding.root.setPaddingRelative(
                defaultPaddingStart,
                defaultPaddingTop,
                defaultPaddingEnd,
                defaultPaddingBottom
            )
            val ctx = binding.root.context
            // Child rows use smaller, muted text to set them apart from their group rows.
            if (item.isChild) {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, 13f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, 10f)
                binding.categoryTitleText.setTextColor(ctx.resolveThemeColor(R.attr.stbColorTextMuted))
                binding.categoryCountText.setTextColor(ctx.resolveThemeColor(R.attr.stbColorTextSubtle))
            } else {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, 16f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, 11f)
                binding.categoryTitleText.setTextColor(ctx.resolveThemeColor(R.attr.stbColorTextSoft))
                binding.categoryCountText.setTextColor(ctx.resolveThemeColor(R.attr.stbColorTextSubtle))
            }
            // Listeners are reassigned on every bind so they capture this row's current item.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onFocused(item)
                }
            }
            binding.root.setOnClickListener {
                onSelected(item)
            }
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    onBrowseRequested(item)
                    true
                } else {
                    false
                }
            }
        }
    }
}
