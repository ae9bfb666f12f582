/*
 * Exposes the four safe insets of a DisplayCutout as plain functions, one per edge of the screen.
 */
package app.cutout

import android.view.DisplayCutout

object CutoutInsets {
    fun leftInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetLeft
    fun rightInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetRight
    fun topInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetTop
    fun bottomInset(displayCutout: DisplayCutout): Int = displayCutout.safeInsetBottom
}
