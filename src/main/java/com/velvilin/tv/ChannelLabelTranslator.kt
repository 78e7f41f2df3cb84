/*
 * Translates known English words inside a channel title and keeps every other character as it was.
 * Each recognised word goes to CategoryLabelTranslator.
 */
package com.velvilin.tv

import android.content.Context
import java.util.Locale

object ChannelLabelTranslator {
    private val wordRegex = Regex("[A-Za-z]+")
    /**
     * Lowercase whole words only. A letter run such as "Sportsnet" is compared in full, so it does
     * not match.
     */
    private val translatableTokens = setOf(
        "afghan", "america", "american", "arabic", "bangla", "bengali", "business", "cartoon",
        "cartoons", "channel", "channels", "chinese", "classic", "comedy", "cooking", "devotional",
        "documentaries", "documentary", "education", "educational", "english", "entertainment",
        "food", "french", "gujarati", "hindi", "india", "indian", "international", "islamic",
        "kannada", "kids", "korean", "latest", "lifestyle", "live", "local", "malayalam", "marathi",
        "misc", "miscellaneous", "movie", "movies", "music", "national", "nepali", "news", "other",
        "others", "pakistan", "pakistani", "premium", "punjabi", "radio", "religion", "religious",
        "sinhala", "south", "spanish", "sports", "tamil", "telugu", "turkish", "tv", "urdu", "vip",
        "weather", "web", "world"
    )

    fun translate(context: Context, title: String): String {
        return if (title.isBlank()) title
        else wordRegex.replace(title) { match ->
            val token = match.value.lowercase(Locale.US)
            // Example: for "Hindi News HD", "Hindi" and "News" go to CategoryLabelTranslator with
            // their original casing, while "HD" and the spaces stay unchanged.
            if (token in translatableTokens) CategoryLabelTranslator.translate(context, match.value)
            else match.value
        }
    }
}
