/*
 * Covers text recognition on the screen. A drag while no recording service is bound starts
 * ScreenRecordActivity to ask for consent. Granting it binds RecordService, whose frames then
 * supply the text regions. Touches go in through PhotoTranslateController.delegateRecTouchEvent,
 * and the listener records each callback as a string in events, so tests compare one ordered list.
 * tearDown destroys the recognize service whenever a capture manager exists, so the next test
 * starts without one.
 */
package com.photo.translation

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.ScreenRecordActivity
import com.cylerex.translate.ocr.OcrController
import com.cylerex.translate.service.RecordService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import photo.translate.core.capture.CaptureTransResult
import photo.translate.core.capture.OcrRegion
import photo.translate.core.capture.RecordListener
import photo.translate.core.capture.RecordServiceInterface

@RunWith(RobolectricTestRunner::class)
class ScreenRecognitionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Each callback appends one string. onRecognized appends the translated texts of the transMap
     * entry at the given index.
     */
    private val listener = object : PhotoTranslateController.TextRecognizeListener {
        override val transTargetLanguage = "es"
        override val transSourceLanguage = "en"
        override fun onRecognizeServiceReady() { events += "ready" }
        override fun onAreaConfirmed(rect: Rect) { events += "area" }
        override fun onRecognized(index: Int, result: CaptureTransResult) {
            events += "recognized " + result.transMap!![index]!!.result.texts.joinToString()
        }
        override fun onRecognizedFail(rect: Rect) { events += "fail" }
    }
    /**
     * Each touch gets an event time 1000 ms after the previous one, so event times strictly
     * increase.
     */
    private var time = 0L

    private fun touch(action: Int, x: Float, y: Float) {
        time += 1000
        PhotoTranslateController.delegateRecTouchEvent(app, MotionEvent.obtain(0, time, action, x, y, 0))
    }

    /** The service bound for the consent of the screen-record activity's result. */
    private fun consent(binder: android.os.IBinder) {
        // Robolectric hands back this binder when anything binds RecordService, so the test
        // chooses which service the controller talks to.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordService::class.java), binder)
        val activity = Robolectric.buildActivity(ScreenRecordActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.overlay_start).performClick()
        // The start button asks for a result from another activity. Answering RESULT_OK grants
        // consent, and the activity must then finish.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertTrue(activity.isFinishing)
        // Idling the main looper delivers the bind callback, so the service can report ready
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        if (PhotoTranslateController.captureManager != null) PhotoTranslateController.destroyRecognizeService()
    }

    @Test
    fun dragWithoutServiceAsksForConsentAndTheBoundServiceGetsReadyAndStops() {
        TestSupport.startServer()
        PhotoTranslateController.setTextRecognizeListener(listener)
        // A down and a move while no service is bound make the controller launch
        // ScreenRecordActivity.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 40f, 40f)
        assertEquals(ScreenRecordActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The consent result reaches the service through the extras project_code and
        // project_intent.
        val consentIntent = Intent(app, RecordService::class.java).putExtra("project_code", Activity.RESULT_OK)
            .putExtra("project_intent", Intent())
        val service = Robolectric.buildService(RecordService::class.java, consentIntent).create()
        consent(service.get().onBind(consentIntent))
        assertEquals(listOf("ready"), events)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // The projection delivers no frame under Robolectric: the service answers no region.
        assertEquals(2, PhotoTranslateController.captureFrameSync(app).index)
        PhotoTranslateController.destroyRecognizeService()
        // Destroying the recognize service makes the bound RecordService stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun touchRecognisesAndTranslatesTheAreaUnderTheFinger() {
        TestSupport.startServer()
        val screen = TestSupport.textPicture("Good morning", "The house is red")
        val detector = OcrController()
        // The service reports an event as soon as a listener registers. Each frame request detects
        // lines in a fixed picture, so the rects are known in advance.
        val service = object : RecordServiceInterface.RecordServiceStub() {
            override fun registerListener(listener: RecordListener?) { listener?.onRecordEvent() }
            override fun getRecordInfo() = detector.run { setBitmap(screen); OcrRegion(1, screen, getRects()) }
            override fun stopRecordService() {}
        }
        PhotoTranslateController.setTextRecognizeListener(listener)
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 40f, 40f)
        consent(service)

        val region = PhotoTranslateController.captureFrameSync(app)
        assertEquals(2, region.rects!!.size)
        // The centre of the second rect lies on the line "The house is red".
        val inside = region.rects!![1].let { Point(it.centerX(), it.centerY()) }
        val text = runBlocking { PhotoTranslateController.doTextRecognize(inside, region, "en") }
        assertEquals(listOf("The house is red"), text!!.blocks.map { it.text })
        // (850, 380) lies outside both lines, so recognition there gives null.
        assertNull(runBlocking { PhotoTranslateController.doTextRecognize(Point(850, 380), region, "en") })

        events.clear()
        // The drag starts in empty space. The test waits until the capture manager is a
        // ScreenAreaController in state 5 before moving the finger onto the line.
        touch(MotionEvent.ACTION_DOWN, 850f, 300f)
        touch(MotionEvent.ACTION_MOVE, 850f, 360f)
        TestSupport.idleUntil(20) { PhotoTranslateController.captureManager.let { it is photo.translate.core.capture.ScreenAreaController && it.state == 5 } }
        touch(MotionEvent.ACTION_MOVE, inside.x.toFloat(), inside.y.toFloat())
        touch(MotionEvent.ACTION_MOVE, inside.x.toFloat(), inside.y.toFloat())
        TestSupport.idleUntil(60) { events.any { it.startsWith("recognized") } }
        // events was cleared before this gesture, so only its own callbacks remain: one area
        // confirmation, then the translation.
        assertEquals(listOf("area", "recognized La casa es roja"), events)
    }

    @Test
    fun dismissingThePromptOrCancellingConsentClosesTheActivity() {
        // Dismissing the prompt finishes the activity, and so does answering the consent request
        // with RESULT_CANCELED.
        val dismissed = Robolectric.buildActivity(ScreenRecordActivity::class.java).setup().get()
        dismissed.findViewById<View>(R.id.overlay_dismiss).performClick()
        assertTrue(dismissed.isFinishing)
        val cancelled = Robolectric.buildActivity(ScreenRecordActivity::class.java).setup().get()
        cancelled.findViewById<View>(R.id.overlay_start).performClick()
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
    }
}
