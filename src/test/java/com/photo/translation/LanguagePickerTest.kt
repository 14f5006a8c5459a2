/*
 * Drives the language picker dialog of the camera screen: it opens the dialog from the hint text,
 * reads and drags its two wheels, confirms, and then checks the labels, the stored preference and
 * the translation of a result that is already shown. Wheels are moved by synthetic touch gestures,
 * not by setting a position, so the wheel's own scroll and snap logic picks the item. The @After
 * hook turns googleOcrEnable back on, because one test switches it off and must not leave it off
 * for the next.
 */
package com.photo.translation

import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.camera.translator.ocr.util.BitmapRotator
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.camera.CameraFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
class LanguagePickerTest {

    @After
    fun tearDown() = PhotoTranslateController.googleOcrEnable(true)

    private fun openPicker(screen: CameraScreen): Dialog {
        screen.click(R.id.hint_text)
        // getLatestDialog returns the last dialog shown, so the click on the hint text must open
        // the picker as a dialog.
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    private fun Dialog.wheel(id: Int): WheelView = findViewById(id)

    private fun WheelView.selectedTag() = data[selectedItemPosition].languageTag

    /** Drags the wheel slowly by whole items so it rests on the item with the tag. */
    private fun WheelView.dragTo(tag: String) {
        // steps is signed, so a negative value drags the other way. Example: with the selection at
        // 3 and the tag at 5, steps is 2 and each of the ten moves lifts y by 2 * 40 / 10 = 8 px
        // at density 1.
        val steps = data.indexOfFirst { it.languageTag == tag } - selectedItemPosition
        val itemHeight = 40f * resources.displayMetrics.density
        val start = SystemClock.uptimeMillis()
        var y = 500f
        dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10f, y, 0))
        for (i in 1..10) {
            y -= steps * itemHeight / 10
            // The moves are 300 ms apart, so the finger travels slowly and the wheel does not run
            // past the target.
            dispatchTouchEvent(MotionEvent.obtain(start, start + i * 300L, MotionEvent.ACTION_MOVE, 10f, y, 0))
        }
        // A last move with no travel, made 500 ms after the previous one, holds the finger still
        // before the up event, so the release is slow.
        dispatchTouchEvent(MotionEvent.obtain(start, start + 3500L, MotionEvent.ACTION_MOVE, 10f, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(start, start + 4000L, MotionEvent.ACTION_UP, 10f, y, 0))
    }

    /**
     * The file name here, and the key read from it, must match what the picker writes through
     * savePreference.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

    @Test
    fun pickingATargetIsShownStoredAndKept() {
        // The target is stored before the screen is built, so the screen starts with "fr" as the
        // saved target.
        BitmapRotator.savePreference(RuntimeEnvironment.getApplication(), "key_target_lang", "fr")
        val screen = CameraScreen(languages = false)
        val dialog = openPicker(screen)
        assertEquals("en", dialog.wheel(R.id.source_picker).selectedTag())
        val target = dialog.wheel(R.id.target_picker)
        assertEquals("fr", target.selectedTag())
        target.dragTo("es")
        assertEquals("es", target.selectedTag())
        dialog.findViewById<View>(R.id.confirm_tv).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("Spanish", screen.fragment.binding.tvTargetLanguage.text.toString())
        assertEquals("es", prefs().getString("key_target_lang", null))
        // A newly built screen shows the choice, which proves it was persisted and not only held
        // by the open fragment.
        assertEquals("Spanish", CameraScreen(languages = false).fragment.binding.tvTargetLanguage.text.toString())
    }

    @Test
    fun swapFollowsBothListsInTheDialogAndOnTheScreen() {
        // With googleOcrEnable off, the source list has no "ja", as asserted below. Turning it
        // back on at the end brings "ja" back.
        PhotoTranslateController.googleOcrEnable(false)
        val screen = CameraScreen()
        val dialog = openPicker(screen)
        val source = dialog.wheel(R.id.source_picker)
        val target = dialog.wheel(R.id.target_picker)
        assertFalse(source.data.any { it.languageTag == "ja" })
        val swap = dialog.findViewById<View>(R.id.swap_tv)
        assertTrue(swap.isEnabled)
        swap.performClick()
        // Swap exchanges the selections of both wheels, so en→es becomes es→en.
        assertEquals("es" to "en", source.selectedTag() to target.selectedTag())
        target.dragTo("ja")
        // Once the target is "ja", which the source list lacks, swap becomes disabled.
        assertFalse(swap.isEnabled)
        dialog.dismiss()

        // The labels show the swapped pair, Spanish to English, although the dialog was dismissed
        // without confirming.
        screen.click(R.id.switch_camera_button)
        assertEquals("Spanish", screen.fragment.binding.tvSourceLanguage.text.toString())
        assertEquals("English", screen.fragment.binding.tvTargetLanguage.text.toString())

        PhotoTranslateController.googleOcrEnable(true)
        assertTrue(openPicker(screen).wheel(R.id.source_picker).data.any { it.languageTag == "ja" })
    }

    @Test
    fun changingTheLanguagesOfAShownResultTranslatesItAgain() {
        val screen = CameraScreen()
        screen.click(R.id.capture_button)
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, screen.awaitResult())
        val first = screen.fragment.mCompleteResult!!

        openPicker(screen).run {
            wheel(R.id.target_picker).dragTo("ca")
            findViewById<View>(R.id.confirm_tv).performClick()
        }
        // The wait needs both a new result object and a status in 400..403. The success status is
        // then asserted, so a different state in that range fails the test instead of passing.
        TestSupport.idleUntil(60) { screen.fragment.mCompleteResult !== first && screen.fragment.currentStatus in 400..403 }
        val retarget = screen.fragment.mCompleteResult!!
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, screen.fragment.currentStatus)
        assertEquals("ca", retarget.targetLanguage)
        // Changing only the target reuses the same OCR result object. Changing the source below
        // produces a new one.
        assertSame(first.ocrResult, retarget.ocrResult)

        openPicker(screen).run {
            wheel(R.id.source_picker).dragTo("es")
            wheel(R.id.target_picker).dragTo("en")
            findViewById<View>(R.id.confirm_tv).performClick()
        }
        TestSupport.idleUntil(60) { screen.fragment.mCompleteResult !== retarget && screen.fragment.currentStatus in 400..403 }
        assertEquals("es", screen.fragment.mCompleteResult!!.sourceLanguage)
        assertNotSame(first.ocrResult, screen.fragment.mCompleteResult!!.ocrResult)

        // Offline, confirming the picker again must show "Network unavailable" within two seconds.
        screen.online(false)
        openPicker(screen).findViewById<View>(R.id.confirm_tv).performClick()
        TestSupport.idleUntil(2) { screen.shownText("Network unavailable") }
        assertTrue(screen.shownText("Network unavailable"))
    }
}
