/*
 * Shows live categories as a RecyclerView list in which groups carry an expand marker and child
 * rows are indented, and it passes focus and click on a row to the supplied callbacks. submitItems
 * replaces the whole list. The active category is stored as a key built from parentGroupId and id.
 * setActiveCategory redraws only the old and new active rows, and bind then sets the activated
 * state by comparing keys. compactTvStyle switches every row to tighter padding, smaller margins
 * and smaller text.
 */
package com.velvilin.tv.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.R
import com.velvilin.tv.databinding.ItemCategoryBinding
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.resolveThemeColor

class CategoryAdapter(
    private val onFocused: (LiveCategory) -> Unit,
    private val onSelected: (LiveCategory) -> Unit,
    private val titleFormatter: (LiveCategory) -> String = { it.title },
    private val compactTvStyle: Boolean = false
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private val items = mutableListOf<LiveCategory>()
    // Holds a key from categoryKey, or empty when nothing is active. categoryKey always contains a
    // NUL separator, so an empty key matches no row.
    private var activeCategoryKey: String = ""

    init {
        // Row ids come from getItemId, which hashes the same composite key used for the active
        // state.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<LiveCategory>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    // Passing null clears the active row. Passing the key that is already active returns with no
    // notifications. Switching from A to B notifies A's index and then B's, and either is skipped
    // if it is not in the list.
    fun setActiveCategory(category: LiveCategory?) {
        val nextKey = category?.let(::categoryKey).orEmpty()
        if (activeCategoryKey == nextKey) {
            return
        }
        val previousKey = activeCategoryKey
        activeCategoryKey = nextKey
        val previousIndex = items.indexOfFirst { categoryKey(it) == previousKey }
        if (previousIndex >= 0) {
            notifyItemChanged(previousIndex)
        }
        val nextIndex = items.indexOfFirst { categoryKey(it) == nextKey }
        if (nextIndex >= 0) {
            notifyItemChanged(nextIndex)
        }
    }

    private fun categoryKey(category: LiveCategory): String {
        // The NUL separator keeps the two parts apart, so parent "1" with id "23" and parent "12"
        // with id "3" give different keys.
        return "${category.parentGroupId}\u0000${category.id}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val binding = ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CategoryViewHolder(binding)
    }

    override fun getItemId(position: Int): Long = categoryKey(items[position]).hashCode().toLong()

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    // Returns null for a position outside the list instead of throwing.
    fun itemAt(position: Int): LiveCategory? = items.getOrNull(position)

    inner class CategoryViewHolder(
        private val binding: ItemCategoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        // The listeners are set once in init and read this field, so after a holder is rebound
        // they report the row it now shows.
        private var boundItem: LiveCategory? = null
        // These are captured from the inflated layout before any bind changes them, and
        // non-compact rows restore them.
        private val defaultPaddingStart = binding.root.paddingStart
        private val defaultPaddingTop = binding.root.paddingTop
        private val defaultPaddingEnd = binding.root.paddingEnd
        private val defaultPaddingBottom = binding.root.paddingBottom

        init {
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    boundItem?.let(onFocused)
                }
            }
            binding.root.setOnClickListener {
                boundItem?.let(onSelected)
            }
        }

        fun bind(item: LiveCategory) {
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            val density = binding.root.resources.displayMetrics.density
            // At density 2, compact rows get 20px of horizontal padding and 12px of vertical
            // padding.
            val compactPadding = (10f * density).toInt()
            val compactVerticalPadding = (6f * density).toInt()
            val paddingStart = if (compactTvStyle) compactPadding else defaultPaddingStart
            val paddingTop = if (compactTvStyle) compactVerticalPadding else defaultPaddingTop
            val paddingEnd = if (compactTvStyle) compactPadding else defaultPaddingEnd
            val paddingBottom = if (compactTvStyle) compactVerticalPadding else defaultPaddingBottom
            // The bottom margin is changed only when the parent's layout params support margins.
            val marginParams = binding.root.layoutParams as? ViewGroup.MarginLayoutParams
            if (marginParams != null) {
                val desiredBottomMargin = ((if (compactTvStyle) 5 else 10) * density).toInt()
                marginParams.bottomMargin = desiredBottomMargin
                binding.root.layoutParams = marginParams
            }
            binding.root.minimumHeight = ((if (compactTvStyle) 38 else 0) * density).toInt()
            binding.categoryTitleText.isSingleLine = compactTvStyle
            binding.categoryTitleText.ellipsize = if (compactTvStyle) TextUtils.TruncateAt.END else null
            binding.categoryCountText.minWidth = ((if (compactTvStyle) 36 else 0) * density).toInt()
            binding.categoryCountText.gravity = if (compactTvStyle) {
                Gravity.CENTER_VERTICAL or Gravity.END
            } else {
                Gravity.NO_GRAVITY
            }

            // Expanded groups get a "- " prefix and collapsed groups get "+ ". Non-group rows show
            // the formatted title unchanged.
            val groupTitle = titleFormatter(item)
            binding.categoryTitleText.text = when {
                item.isGroup && item.isExpanded -> "- $groupTitle"
                item.isGroup -> "+ $groupTitle"
                else -> groupTitle
            }
            // A group whose channelCount is zero or less shows its childCount instead. For
            // example, channelCount 0 with childCount 4 shows "4".
            binding.categoryCountText.text = if (item.isGroup && item.channelCount <= 0) {
                item.childCount.toString()
            } else {
                item.channelCount.toString()
            }
            // Child rows add this indent to the start padding. At density 2 the indent is 36px in
            // normal style and 28px in compact style.
            val childIndentPx = (density * if (compactTvStyle) 14 else 18).toInt()
            binding.root.setPaddingRelative(
                if (item.isChild) paddingStart + childIndentPx else paddingStart,
                paddingTop,
                paddingEnd,
                paddingBottom
            )

            // Child rows use smaller text and a muted title color, which sets them apart from
            // top-level rows.
            if (item.isChild) {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, if (compactTvStyle) 13f else 15f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, if (compactTvStyle) 11f else 13f)
                binding.categoryTitleText.setTextColor(binding.root.context.resolveThemeColor(R.attr.stbColorTextMuted))
                binding.categoryCountText.setTextColor(binding.root.context.resolveThemeColor(R.attr.stbColorTextSubtle))
            } else {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, if (compactTvStyle) 15f else 17f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, if (compactTvStyle) 12f else 15f)
                binding.categoryTitleText.setTextColor(binding.root.context.resolveThemeColor(R.attr.stbColorTextSoft))
                binding.categoryCountText.setTextColor(binding.root.context.resolveThemeColor(R.attr.stbColorTextSubtle))
            }
            // The selected state is cleared on every bind, so the active row is marked only
            // through the activated state.
            binding.root.isSelected = false
            binding.root.isActivated = categoryKey(item) == activeCategoryKey
        }
    }
}
