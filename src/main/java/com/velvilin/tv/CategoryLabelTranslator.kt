/*
 * Category titles are rewritten word by word into the language of the device's first locale, using
 * a fixed table in which each English key holds one translation per supported language. translate
 * finds the table column from the locale's language code and returns the title untouched when that
 * language has no column or the title is blank. Otherwise it replaces each run of ASCII letters
 * that the table knows and keeps all other text. translatePath applies the same rewrite to each
 * half of a group and child label. The object holds only read-only tables, so calls share no
 * changing state and need no set order.
 */
package com.velvilin.tv

import android.content.Context
import java.util.Locale

/**
 * Shows portal category labels in the app's language: each English word of a label that the
 * table knows becomes that language's word, everything else stays as the portal wrote it. English
 * and languages without a column leave labels unchanged.
 */
object CategoryLabelTranslator {
    /**
     * Only runs of ASCII letters count as words, so digits, punctuation and accented or non-Latin
     * letters split words and pass through as they are; in "Movies2024" only "Movies" is looked
     * up.
     */
    private val wordRegex = Regex("[A-Za-z]+")
    /**
     * A language's index here is the index into every translation list: "es" reads element 0 and
     * "gu" reads element 4. A new language must be added here and to every list in the same
     * position, or get(column) throws IndexOutOfBoundsException on a shorter list.
     */
    private val languages = listOf("es", "hi", "ur", "pa", "gu")
    // One column per entry of languages.
    private val words = mapOf(
        "afghan" to listOf("afgano", "अफ़ग़ान", "افغان", "ਅਫ਼ਗਾਨ", "અફઘાન"),
        "america" to listOf("América", "अमेरिका", "امریکہ", "ਅਮਰੀਕਾ", "અમેરિકા"),
        "american" to listOf("americano", "अमेरिकी", "امریکی", "ਅਮਰੀਕੀ", "અમેરિકન"),
        "arabic" to listOf("árabe", "अरबी", "عربی", "ਅਰਬੀ", "અરબી"),
        "bangla" to listOf("bengalí", "बांग्ला", "بنگلہ", "ਬੰਗਲਾ", "બાંગ્લા"),
        "bengali" to listOf("bengalí", "बंगाली", "بنگالی", "ਬੰਗਾਲੀ", "બંગાળી"),
        "business" to listOf("negocios", "व्यापार", "کاروبار", "ਵਪਾਰ", "વ્યવસાય"),
        "cartoon" to listOf("dibujos", "कार्टून", "کارٹون", "ਕਾਰਟੂਨ", "કાર્ટૂન"),
        "cartoons" to listOf("dibujos", "कार्टून", "کارٹون", "ਕਾਰਟੂਨ", "કાર્ટૂન"),
        "channel" to listOf("canal", "चैनल", "چینل", "ਚੈਨਲ", "ચેનલ"),
        "channels" to listOf("canales", "चैनल", "چینلز", "ਚੈਨਲ", "ચેનલો"),
        "chinese" to listOf("chino", "चीनी", "چینی", "ਚੀਨੀ", "ચાઇનીઝ"),
        "classic" to listOf("clásico", "क्लासिक", "کلاسک", "ਕਲਾਸਿਕ", "ક્લાસિક"),
        "comedy" to listOf("comedia", "कॉमेडी", "مزاحیہ", "ਕਾਮੇਡੀ", "કોમેડી"),
        "cooking" to listOf("cocina", "कुकिंग", "کھانا پکانا", "ਖਾਣਾ ਪਕਾਉਣਾ", "રસોઈ"),
        "devotional" to listOf("devocional", "भक्ति", "عقیدت", "ਭਗਤੀ", "ભક્તિ"),
        "documentaries" to listOf("documentales", "वृत्तचित्र", "دستاویزی فلمیں", "ਦਸਤਾਵੇਜ਼ੀ", "દસ્તાવેજી"),
        "documentary" to listOf("documental", "वृत्तचित्र", "دستاویزی", "ਦਸਤਾਵੇਜ਼ੀ", "દસ્તાવેજી"),
        "education" to listOf("educación", "शिक्षा", "تعلیم", "ਸਿੱਖਿਆ", "શિક્ષણ"),
        "educational" to listOf("educativo", "शैक्षिक", "تعلیمی", "ਵਿਦਿਅਕ", "શૈક્ષણિક"),
        "english" to listOf("inglés", "अंग्रेज़ी", "انگریزی", "ਅੰਗਰੇਜ਼ੀ", "અંગ્રેજી"),
        "entertainment" to listOf("entretenimiento", "मनोरंजन", "تفریح", "ਮਨੋਰੰਜਨ", "મનોરંજન"),
        "food" to listOf("comida", "भोजन", "کھانا", "ਭੋਜਨ", "ખોરાક"),
        "french" to listOf("francés", "फ़्रेंच", "فرانسیسی", "ਫ਼ਰਾਂਸੀਸੀ", "ફ્રેન્ચ"),
        "gujarati" to listOf("guyaratí", "गुजराती", "گجراتی", "ਗੁਜਰਾਤੀ", "ગુજરાતી"),
        "hindi" to listOf("hindi", "हिंदी", "ہندی", "ਹਿੰਦੀ", "હિન્દી"),
        "india" to listOf("India", "भारत", "بھارت", "ਭਾਰਤ", "ભારત"),
        "indian" to listOf("indio", "भारतीय", "بھارتی", "ਭਾਰਤੀ", "ભારતીય"),
        "international" to listOf("internacional", "अंतरराष्ट्रीय", "بین الاقوامی", "ਅੰਤਰਰਾਸ਼ਟਰੀ", "આંતરરાષ્ટ્રીય"),
        "islamic" to listOf("islámico", "इस्लामी", "اسلامی", "ਇਸਲਾਮੀ", "ઇસ્લામિક"),
        "kannada" to listOf("canarés", "कन्नड़", "کنڑ", "ਕੰਨੜ", "કન્નડ"),
        "kids" to listOf("niños", "बच्चे", "بچے", "ਬੱਚੇ", "બાળકો"),
        "korean" to listOf("coreano", "कोरियाई", "کوریائی", "ਕੋਰੀਆਈ", "કોરિયન"),
        "latest" to listOf("recientes", "नवीनतम", "تازہ ترین", "ਨਵੀਨਤਮ", "નવીનતમ"),
        "lifestyle" to listOf("estilo de vida", "जीवनशैली", "طرز زندگی", "ਜੀਵਨਸ਼ੈਲੀ", "જીવનશૈલી"),
        "live" to listOf("en vivo", "लाइव", "لائیو", "ਲਾਈਵ", "લાઇવ"),
        "local" to listOf("local", "स्थानीय", "مقامی", "ਸਥਾਨਕ", "સ્થાનિક"),
        "malayalam" to listOf("malayalam", "मलयालम", "ملیالم", "ਮਲਿਆਲਮ", "મલયાલમ"),
        "marathi" to listOf("maratí", "मराठी", "مراٹھی", "ਮਰਾਠੀ", "મરાઠી"),
        "misc" to listOf("varios", "विविध", "متفرق", "ਫੁਟਕਲ", "પરચૂરણ"),
        "miscellaneous" to listOf("varios", "विविध", "متفرق", "ਫੁਟਕਲ", "પરચૂરણ"),
        "movie" to listOf("película", "फ़िल्म", "فلم", "ਫ਼ਿਲਮ", "ફિલ્મ"),
        "movies" to listOf("películas", "फ़िल्में", "فلمیں", "ਫ਼ਿਲਮਾਂ", "ફિલ્મો"),
        "music" to listOf("música", "संगीत", "موسیقی", "ਸੰਗੀਤ", "સંગીત"),
        "national" to listOf("nacional", "राष्ट्रीय", "قومی", "ਰਾਸ਼ਟਰੀ", "રાષ્ટ્રીય"),
        "nepali" to listOf("nepalí", "नेपाली", "نیپالی", "ਨੇਪਾਲੀ", "નેપાળી"),
        "news" to listOf("noticias", "समाचार", "خبریں", "ਖ਼ਬਰਾਂ", "સમાચાર"),
        "other" to listOf("otro", "अन्य", "دیگر", "ਹੋਰ", "અન્ય"),
        "others" to listOf("otros", "अन्य", "دیگر", "ਹੋਰ", "અન્ય"),
        "pakistan" to listOf("Pakistán", "पाकिस्तान", "پاکستان", "ਪਾਕਿਸਤਾਨ", "પાકિસ્તાન"),
        "pakistani" to listOf("pakistaní", "पाकिस्तानी", "پاکستانی", "ਪਾਕਿਸਤਾਨੀ", "પાકિસ્તાની"),
        "premium" to listOf("prémium", "प्रीमियम", "پریمیم", "ਪ੍ਰੀਮੀਅਮ", "પ્રીમિયમ"),
        "punjabi" to listOf("panyabí", "पंजाबी", "پنجابی", "ਪੰਜਾਬੀ", "પંજાબી"),
        "radio" to listOf("radio", "रेडियो", "ریڈیو", "ਰੇਡੀਓ", "રેડિયો"),
        "religion" to listOf("religión", "धर्म", "مذہب", "ਧਰਮ", "ધર્મ"),
        "religious" to listOf("religioso", "धार्मिक", "مذہبی", "ਧਾਰਮਿਕ", "ધાર્મિક"),
        "sinhala" to listOf("cingalés", "सिंहला", "سنہالا", "ਸਿੰਹਾਲਾ", "સિંહાલા"),
        "south" to listOf("sur", "दक्षिण", "جنوبی", "ਦੱਖਣੀ", "દક્ષિણ"),
        "spanish" to listOf("español", "स्पेनिश", "ہسپانوی", "ਸਪੇਨੀ", "સ્પેનિશ"),
        "sports" to listOf("deportes", "खेल", "کھیل", "ਖੇਡਾਂ", "રમતગમત"),
        "tamil" to listOf("tamil", "तमिल", "تمل", "ਤਮਿਲ", "તમિલ"),
        "telugu" to listOf("telugu", "तेलुगु", "تیلگو", "ਤੇਲਗੂ", "તેલુગુ"),
        "turkish" to listOf("turco", "तुर्की", "ترکی", "ਤੁਰਕੀ", "ટર્કિશ"),
        "tv" to listOf("TV", "टीवी", "ٹی وی", "ਟੀਵੀ", "ટીવી"),
        "urdu" to listOf("urdu", "उर्दू", "اردو", "ਉਰਦੂ", "ઉર્દૂ"),
        "vip" to listOf("VIP", "वीआईपी", "وی آئی پی", "ਵੀਆਈਪੀ", "વીઆઈપી"),
        "weather" to listOf("clima", "मौसम", "موسم", "ਮੌਸਮ", "હવામાન"),
        "web" to listOf("web", "वेब", "ویب", "ਵੈੱਬ", "વેબ"),
        "world" to listOf("mundo", "विश्व", "دنیا", "ਵਿਸ਼ਵ", "વિશ્વ")
    )

    /**
     * "Hindi Movies HD" in Spanish gives "Hindi Películas HD": a word keeps its capital letter
     * where the language has one.
     */
    fun translate(context: Context, title: String): String {
        // The language code is compared exactly, so "en" and any language not listed give -1,
        // whatever the locale's region.
        val column = languages.indexOf(context.resources.configuration.locales[0].language)
        // Returning early keeps the title exactly as the portal sent it, including its spacing,
        // for unsupported languages and blank titles.
        if (column < 0 || title.isBlank()) return title
        // replace calls the lambda once per letter run and keeps the text between runs unchanged,
        // so separators such as " / " or " | " survive as written.
        return wordRegex.replace(title) { match ->
            val word = words[match.value.lowercase(Locale.US)]?.get(column) ?: return@replace match.value
            // Only the first letter's case is checked. "NEWS" in Spanish gives "Noticias", not all
            // capitals, and "movies" stays "películas". A lower-case "india" still gives "India",
            // because the table entry is already capitalised. Scripts without case, such as
            // "फ़िल्में", come back unchanged from titlecase.
            if (match.value.first().isUpperCase()) word.replaceFirstChar { it.titlecase(Locale.ROOT) } else word
        }
    }

    /** A child category under its group: "Group / Child", both parts translated. */
    fun translatePath(context: Context, parentTitle: String, title: String): String =
        "${translate(context, parentTitle)} / ${translate(context, title)}"
}
