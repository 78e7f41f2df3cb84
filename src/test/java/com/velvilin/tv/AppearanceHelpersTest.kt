/*
 * Checks that each stored appearance setting reaches a real AppCompatActivity's view tree under
 * Robolectric. The @Before step saves the EMERALD theme and sets it after the activity is created
 * but before its lifecycle runs, so every test starts on that theme. Each test then saves settings
 * through the storage objects and calls a helper, then reads back drawables, text sizes, typefaces
 * or locales. Every helper except the poster-card one reads the stored value itself, so a setting
 * must be saved before its helper runs.
 */
package com.velvilin.tv

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.PosterCornerStyleMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The appearance settings, as stored, applied by their helpers to a real activity's view tree.
 */
@RunWith(RobolectricTestRunner::class)
class AppearanceHelpersTest {
    /**
     * Created and taken through setup in startActivityWithStoredTheme before every test.
     */
    private lateinit var activity: AppCompatActivity

    @Before
    fun startActivityWithStoredTheme() {
        AppThemeStorage.save(RuntimeEnvironment.getApplication(), AppThemeMode.EMERALD)
        // The controller only creates the instance here; onCreate has not run yet, which is what
        // lets setTheme below still take effect.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        activity = controller.get()
        // What the screens do before setContentView.
        activity.setTheme(AppThemeStorage.load(activity).activityThemeResId)
        // setup() runs create, start and resume, inflating the window with the theme set just
        // before.
        controller.setup()
    }

    @Test
    fun storedThemeDrivesTheActivityColours() {
        // The accent attribute resolves to the EMERALD value saved in @Before, so the stored theme
        // is the one in force.
        assertEquals(0xFF34C27A.toInt(), activity.resolveThemeColor(R.attr.stbColorAccent))
    }

    @Test
    fun backgroundFollowsStoredModeAndAmoled() {
        val root = FrameLayout(activity)
        // The first pass runs before any background mode has been saved in this test.
        AppBackgroundHelper.apply(root)
        // Nothing stored: the install default image under a tint of the theme background.
        val layered = root.background as LayerDrawable
        assertTrue(layered.getDrawable(0) is BitmapDrawable)

        AppBackgroundStorage.save(activity, AppBackgroundMode.DEFAULT)
        AppBackgroundHelper.apply(root)
        // With DEFAULT mode the image layer is dropped; the cast would fail on a LayerDrawable.
        assertEquals(0xFF0C1712.toInt(), (root.background as ColorDrawable).color)

        AppAmoledStorage.saveEnabled(activity, true)
        AppBackgroundStorage.save(activity, AppBackgroundMode.SUNSET_ORANGE)
        AppBackgroundHelper.apply(root)
        // AMOLED wins over the chosen mode: even SUNSET_ORANGE comes out as pure black.
        assertEquals(Color.BLACK, (root.background as ColorDrawable).color)
    }

    @Test
    fun panelsTakeStoredTransparencyAndPureBlack() {
        val root = LinearLayout(activity)
        val panel = View(activity).apply { setBackgroundResource(R.drawable.bg_panel) }
        val plain = View(activity)
        // The panel sits one FrameLayout down, so the helper has to walk nested groups; the plain
        // view has no background and must keep none.
        root.addView(FrameLayout(activity).apply { addView(panel) })
        root.addView(plain)
        activity.setContentView(root)

        AppTransparencyStorage.save(activity, AppTransparencyMode.GLASS)
        AppTransparencyHelper.apply(root)
        val glass = (panel.background as GradientDrawable).color!!.defaultColor
        // GLASS keeps the panel's colour bits but lowers alpha to 102 of 255.
        assertEquals(102, Color.alpha(glass))
        assertEquals(0x14251C, glass and 0xFFFFFF)
        assertEquals(null, plain.background)

        // A restyled panel is still known on the next pass.
        AppAmoledStorage.savePureBlackSurfaces(activity, true)
        AppTransparencyHelper.apply(root)
        // Pure black surfaces replace the glass colour with opaque black on the same
        // GradientDrawable.
        assertEquals(Color.BLACK, (panel.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun fontSizeScalesFromTheBaseAndFamilyIsApplied() {
        val text = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        val root = LinearLayout(activity).apply { addView(FrameLayout(activity).apply { addView(text) }) }
        AppFontSizeStorage.save(activity, AppFontSizeMode.LARGE)
        // No family stored: the bundled Inter font resource must load.
        AppFontScaleHelper.applyToViewTree(root)
        AppFontFamilyStorage.save(activity, AppFontFamilyMode.MONOSPACE)
        AppFontScaleHelper.applyToViewTree(root)
        // Two passes still give 20px × 1.15 = 23px, so the size is scaled from the base, not
        // compounded (a second scaling would give 26.45px).
        assertEquals(23f, text.textSize, 0.01f)
        // The bold default typeface has been replaced by the stored monospace family.
        assertNotEquals(Typeface.DEFAULT_BOLD, text.typeface)
    }

    @Test
    fun storedLocaleBecomesTheAppLocale() {
        // Surrounding spaces are trimmed before the tag becomes the app locale.
        AppLocaleStorage.save(activity, " hi ")
        AppLocaleHelper.applyStoredAppLocale(activity)
        assertEquals("hi", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // An empty stored value clears the app locales instead of setting one.
        AppLocaleStorage.save(activity, "")
        AppLocaleHelper.applyStoredAppLocale(activity)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun posterCardsTakeStoredCornerRadius() {
        PosterCornerStyleStorage.save(activity, PosterCornerStyleMode.ROUNDED)
        val card = View(activity)
        PosterCardStyleHelper.applyToCard(card, PosterCornerStyleStorage.load(activity))
        val density = activity.resources.displayMetrics.density
        // The 22dp radius is converted to pixels with the display density; clipToOutline makes the
        // card's content follow the rounded corners.
        assertEquals(22f * density, (card.background as GradientDrawable).cornerRadius, 0.01f)
        assertTrue(card.clipToOutline)
    }
}
