package com.velvilin.tv

/**
 * Returns clearLiveProviderFavorites' result unchanged, as a no-argument function.
 */
internal class ClearLiveProviderFavoritesFunction(private val receiver: Settings2Activity) : () -> Boolean {
    override fun invoke(): Boolean = receiver.clearLiveProviderFavorites()
}
