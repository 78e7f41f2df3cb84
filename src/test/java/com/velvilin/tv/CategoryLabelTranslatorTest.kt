/*
 * Checks that channel and category labels are translated word by word into the language of the
 * Context passed in. Words without a translation, such as quality tags, are left as they are.
 * inLanguage derives that Context from the application, overriding only its locale.
 */
package com.velvilin.tv

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CategoryLabelTranslatorTest {
    private fun inLanguage(tag: String): Context = RuntimeEnvironment.getApplication()
        .createConfigurationContext(Configuration().apply { setLocale(Locale.forLanguageTag(tag)) })

    @Test
    fun labelsFollowTheAppLanguageWordByWord() {
        // In Spanish only "Movies" changes; "Hindi" and "HD" pass through unchanged.
        assertEquals("Hindi Películas HD", ChannelLabelTranslator.translate(inLanguage("es"), "Hindi Movies HD"))
        assertEquals("हिंदी फ़िल्में VIPTV", ChannelLabelTranslator.translate(inLanguage("hi"), "Hindi Movies VIPTV"))
        assertEquals("Hindi Movies", ChannelLabelTranslator.translate(inLanguage("en"), "Hindi Movies"))
        // translatePath translates both parts and joins them with " / "; lowercase "news" stays
        // lowercase and "24" is kept.
        assertEquals("Deportes / noticias 24", CategoryLabelTranslator.translatePath(inLanguage("es"), "Sports", "news 24"))
    }
}
