package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.cylerex.translate.ocr.OcrController
import com.cylerex.translate.ocr.PhotoAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        controller.setBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals(0, controller.getRects()!!.size)
    }
}
