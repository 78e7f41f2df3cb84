package com.velvilin.tv

import com.velvilin.tv.model.SettingsCategoryEntry

/**
 * Forwards to the same activity method as ToggleManagedCategoryVisibilityFunction.
 */
internal class ToggleManagedCategoryVisibilityFunction2(private val receiver: Settings2Activity) : (SettingsCategoryEntry) -> Unit {
    override fun invoke(entry: SettingsCategoryEntry) {
        receiver.toggleManagedCategoryVisibility(entry)
    }
}
