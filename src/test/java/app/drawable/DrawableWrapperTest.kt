/*
 * Checks that a DrawableWrapper passes bounds, alpha, auto-mirroring and intrinsic size to the
 * drawable it wraps. It also checks that invalidations from the inner drawable reach the wrapper's
 * callback with the wrapper as the source. After setDrawable swaps in another drawable, the old
 * inner one must no longer reach that callback.
 */
package app.drawable

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrawableWrapperTest {
  @Test
  fun callsAreForwardedToTheWrappedDrawable() {
    val resources = RuntimeEnvironment.getApplication().resources
    val inner = BitmapDrawable(resources, Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888))
    // An empty anonymous subclass is enough to create the wrapper, so only inherited behaviour is
    // under test.
    val wrapper = object : DrawableWrapper(inner) {}
    wrapper.setBounds(1, 2, 11, 10)
    wrapper.alpha = 90
    wrapper.isAutoMirrored = true
    val invalidated = mutableListOf<Drawable>()
    wrapper.callback = object : Drawable.Callback {
      override fun invalidateDrawable(who: Drawable) { invalidated += who }
      override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}
      override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
    }
    // This invalidation starts on the inner drawable and must reach the callback through the
    // wrapper.
    inner.invalidateSelf()

    assertEquals(Rect(1, 2, 11, 10), inner.bounds)
    assertEquals(90, inner.alpha)
    assertEquals(true, wrapper.isAutoMirrored && inner.isAutoMirrored)
    // The expected 12 is the width of the inner bitmap, read through the wrapper.
    assertEquals(12, wrapper.intrinsicWidth)
    assertSame(wrapper, invalidated.single())
    // A replaced drawable no longer reaches the wrapper's callback.
    wrapper.setDrawable(BitmapDrawable(resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    inner.invalidateSelf()
    // Still one entry, so the second invalidation, from the replaced drawable, was not passed on.
    assertEquals(1, invalidated.size)
  }
}
