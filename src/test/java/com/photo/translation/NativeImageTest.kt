/*
 * Checks the line detector and the text mask on a three-line picture from TestSupport.textPicture.
 * OcrController takes a bitmap and returns one rectangle per line. PhotoAnalyzer takes the same
 * bitmap and, given those rectangles, returns a mutable copy in which the text areas are filled
 * from the background and everything else is kept. After clear, the analyzer refuses to build a
 * mask.
 */
package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Color
import com.cylerex.translate.ocr.OcrController
import com.cylerex.translate.ocr.PhotoAnalyzer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeImageTest {
    private val picture = TestSupport.textPicture("The first line", "A second line here", "And the third")

    @Test
    fun findsOneRectanglePerLineAndNoneOnABlankPicture() {
        val controller = OcrController()
        controller.setBitmap(picture)
        val rects = controller.getRects()!!
        assertEquals(rects.toString(), 3, rects.size)
        rects.forEachIndexed { index, rect ->
            val baseline = 100 + index * 110
            assertTrue("$rect", rect.top in baseline - 50..baseline && rect.bottom in baseline..baseline + 20)
            assertTrue("$rect", rect.left in 30..50 && rect.width() > 200)
        }
        // A plain white picture yields an empty list, not null.
        controller.setBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals(0, controller.getRects()!!.size)
    }

    @Test
    fun maskFillsTheTextAreasFromTheBackgroundAndKeepsTheRest() {
        val analyzer = PhotoAnalyzer(RuntimeEnvironment.getApplication())
        val controller = OcrController().apply { setBitmap(picture) }
        val rects = controller.getRects()!!.toTypedArray()
        analyzer.setBitmap(picture)
        val mask = analyzer.getMask(rects)!!
        assertTrue(mask.isMutable)
        // Pixel (5, 5) lies outside every line, so it holds the background color.
        val background = picture.getPixel(5, 5)
        rects.forEach { rect ->
            for (y in rect.top until rect.bottom) for (x in rect.left until rect.right) {
                // A summed per-channel difference under 30 counts as background. Every pixel
                // inside a rect must pass, anti-aliased glyph edges included.
                assertTrue("($x, $y)", distance(mask.getPixel(x, y), background) < 30)
            }
        }
        // Pixels outside the rects, such as the lower right area and the pixel 3 px left of the
        // first rect, must come through unchanged.
        assertEquals(picture.getPixel(600, 380), mask.getPixel(600, 380))
        assertEquals(picture.getPixel(rects[0].left - 3, rects[0].top), mask.getPixel(rects[0].left - 3, rects[0].top))
        analyzer.clear()
        // After clear, getMask must throw IllegalStateException instead of returning a mask.
        assertThrows(IllegalStateException::class.java) { analyzer.getMask(rects) }
    }

    private fun distance(a: Int, b: Int) =
        abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))
}
