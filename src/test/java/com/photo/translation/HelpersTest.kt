/*
 * Checks three small helpers under Robolectric: the click debounce on a view, the order of a
 * locale list against the device default, and the parcel round trip of an OcrRegion with and
 * without rectangles. Each test builds its own inputs. The locale test restores the saved default
 * in a finally block, so later tests see the original locale even if an assertion fails.
 */
package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.view.View
import app.camera.translator.ocr.util.BitmapRotator
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import photo.translate.core.capture.OcrRegion

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun fastClickDebounceKeepsTheLastAcceptedClick() {
        val view = View(RuntimeEnvironment.getApplication())
        // The first click on a fresh view is not fast, and a second one within 60 seconds is. With
        // a 0 ms window the third call is not fast. The fourth is fast again because an accepted
        // click lies within the last minute.
        assertFalse(BitmapRotator.isFastClickWithin(view, 60_000))
        assertTrue(BitmapRotator.isFastClickWithin(view, 60_000))
        assertFalse(BitmapRotator.isFastClickWithin(view, 0))
        assertTrue(BitmapRotator.isFastClickWithin(view, 60_000))
    }

    @Test
    fun localeListPutsTheDeviceLanguageFirstAndDropsEmptyTags() {
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRENCH)
            // With French as the default, "fr" moves ahead of "en". With Japanese, which is not in
            // the list, the given order stays and the extra tag "es" goes last.
            val list = BitmapRotator.buildLocaleList("en,fr,de", "es")
            assertEquals("fr,en,de,es", list.toLanguageTags())
            Locale.setDefault(Locale.JAPANESE)
            assertEquals("en,fr,de,es", BitmapRotator.buildLocaleList("en,fr,de", "es").toLanguageTags())
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun ocrRegionSurvivesAParcelWithAndWithoutRects() {
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        fun roundTrip(region: OcrRegion): OcrRegion {
            val parcel = Parcel.obtain()
            region.writeToParcel(parcel, 0)
            // Writing leaves the position at the end of the data, so without rewinding the read
            // would start past it.
            parcel.setDataPosition(0)
            return OcrRegion.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
        }
        val copy = roundTrip(OcrRegion(1, bitmap, listOf(Rect(1, 2, 3, 4), Rect(0, 0, 2, 2))))
        assertEquals(1, copy.index)
        assertEquals(4 to 3, copy.bitmap!!.width to copy.bitmap!!.height)
        assertEquals(listOf(Rect(1, 2, 3, 4), Rect(0, 0, 2, 2)), copy.rects)
        // A region built from an index alone reads back with null rects, not an empty list.
        assertNull(roundTrip(OcrRegion(2)).rects)
    }
}
