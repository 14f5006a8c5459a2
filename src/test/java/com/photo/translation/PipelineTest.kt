/*
 * Runs the whole photo path through PhotoTranslateViewModel: text recognition, translation through
 * the server that TestSupport starts, and drawing the translation into the picture. getImageResult
 * does a full run, while updateImageResult translates again for a new target and reuses the stored
 * OCR result. TestSupport.await runs the main looper until each LiveData delivers its Result.
 * doOcrOnly is checked on its own. The analyzer-compat switch is reset after every test, because
 * one test turns it on.
 */
package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Color
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.datasource.CompleteResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import photo.translate.core.model.capture.CaptureMetadata
import photo.translate.core.translation.PhotoTranslateViewModel

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    private val picture = TestSupport.textPicture("The house is red", "Good morning")
    /**
     * The capture size equals the picture size, which the render size check below compares
     * against.
     */
    private val metadata = CaptureMetadata(picture.width, picture.height, 0, null, null)

    @Before
    fun setUp() = TestSupport.startServer()

    @After
    fun tearDown() = PhotoTranslateController.setAnalyzerCompat(false)

    private fun translate(viewModel: PhotoTranslateViewModel, bitmap: Bitmap = picture): Result<CompleteResult> =
        TestSupport.await(viewModel.getImageResult(bitmap, metadata, "en", "es"))

    private fun assertTranslated(result: CompleteResult) {
        assertEquals(listOf("The house is red", "Good morning"), result.ocrResult!!.blocks.map { it.text })
        // The first text is the translation of the first recognised line, so texts follow block
        // order.
        assertEquals("La casa es roja", result.transResponse!!.result.texts[0])
        val render = result.renderResult!!
        assertEquals(picture.width to picture.height, render.width to render.height)
        val area = result.ocrResult!!.blocks[0].rect
        // Counts the pixels along the vertical middle of the first block that differ from the
        // input. More than 20 shows the translation was drawn there, while the corner at (5, 5)
        // must stay untouched.
        val changed = (area.left until area.right).count { x ->
            render.getPixel(x, (area.top + area.bottom) / 2) != picture.getPixel(x, (area.top + area.bottom) / 2)
        }
        assertTrue("pixels changed in the text area: $changed", changed > 20)
        assertEquals(picture.getPixel(5, 5), render.getPixel(5, 5))
    }

    @Test
    fun recognisesTranslatesDrawsAndTranslatesAgainWithoutOcr() {
        val viewModel = PhotoTranslateViewModel(RuntimeEnvironment.getApplication())
        val first = translate(viewModel).getOrThrow()
        assertTranslated(first)
        val ocr = viewModel.mOcrEngine.getOcrResult()
        // The OCR result is taken from mOcrEngine before the second run, so assertSame proves the
        // Catalan run reused it rather than recognising again.
        val again = TestSupport.await(viewModel.updateImageResult(picture, "en", "ca", metadata)).getOrThrow()
        assertSame(ocr, again.ocrResult)
        assertEquals("ca", again.targetLanguage)
        assertNotEquals(first.transResponse!!.result.texts, again.transResponse!!.result.texts)
    }

    @Test
    fun compatAnalyzerDrawsTheTranslationToo() {
        PhotoTranslateController.setAnalyzerCompat(true)
        assertTranslated(translate(PhotoTranslateViewModel(RuntimeEnvironment.getApplication())).getOrThrow())
    }

    @Test
    fun blankPictureAndFailedTranslationFailWithTheNoContentMessage() {
        val viewModel = PhotoTranslateViewModel(RuntimeEnvironment.getApplication())
        val blank = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A blank picture fails with the no-content message, and the unserved pair "en"→"ja" below
        // fails with that same message.
        val result = translate(viewModel, blank)
        assertTrue(result.isFailure)
        assertEquals("No text was found in the picture", result.exceptionOrNull()!!.message)
        val unserved = TestSupport.await(viewModel.getImageResult(picture, metadata, "en", "ja"))
        assertEquals("No text was found in the picture", unserved.exceptionOrNull()!!.message)
    }

    @Test
    fun ocrOnlyGivesTheLinesAndNothingForABlankPicture() {
        // doOcrOnly returns its result directly, with no LiveData to await.
        val lines = PhotoTranslateController.doOcrOnly(picture)
        assertEquals(listOf("The house is red", "Good morning"), lines.blocks.map { it.text })
        assertTrue(lines.success)
        val blank = PhotoTranslateController.doOcrOnly(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertTrue(blank.blocks.isEmpty())
        assertFalse(blank.blocks.any { it.text.isBlank() })
    }
}
