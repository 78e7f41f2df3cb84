/*
 * Lists settings categories with a checkbox each, and forwards a row click to onToggleRequested
 * with the entry bound to that row. The adapter never flips the checkbox itself. The caller must
 * submit a new list, which replaces every entry and rebinds all rows, and the checkbox then shows
 * each entry's enabled value.
 */
package com.velvilin.tv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.AppFontScaleHelper
import com.velvilin.tv.databinding.ItemSettingsCategoryToggleBinding
import com.velvilin.tv.model.SettingsCategoryEntry

class SettingsCategoryAdapter(
    private val onToggleRequested: (SettingsCategoryEntry) -> Unit
) : RecyclerView.Adapter<SettingsCategoryAdapter.SettingsCategoryViewHolder>() {

    /**
     * Owned by the adapter and filled with a copy of each submitted list.
     */
    private val items = mutableListOf<SettingsCategoryEntry>()

    init {
        setHasStableIds(true)
    }

    /**
     * Clears the old entries and notifies a full change, with no diffing.
     */
    fun submitItems(newItems: List<SettingsCategoryEntry>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsCategoryViewHolder {
        val binding = ItemSettingsCategoryToggleBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return SettingsCategoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SettingsCategoryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Stable ids come from the entry id's hash, so rows keep the same id across submits.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class SettingsCategoryViewHolder(
        private val binding: ItemSettingsCategoryToggleBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        // Saved at bind time, so a click reports the entry this row last showed.
        private var boundItem: SettingsCategoryEntry? = null

        init {
            binding.root.setOnClickListener {
                boundItem?.let(onToggleRequested)
            }
        }

        fun bind(item: SettingsCategoryEntry) {
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.categoryTitleText.setText(item.displayTitle)
            binding.categoryEnabledCheck.isChecked = item.enabled
        }
    }
}
