/*
 * Adapts toggleManagedCategoryVisibility into a function value, usable wherever a
 * (SettingsCategoryEntry) -> Unit callback is expected.
 */
package com.velvilin.tv

import com.velvilin.tv.model.SettingsCategoryEntry

internal class ToggleManagedCategoryVisibilityFunction(private val receiver: Settings2Activity) : (SettingsCategoryEntry) -> Unit {
    override fun invoke(entry: SettingsCategoryEntry) {
        receiver.toggleManagedCategoryVisibility(entry)
    }
}
