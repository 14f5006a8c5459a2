/*
 * Takes screenshots through a bound recording service and turns touch gestures into choosing a
 * text area to recognize and translate. onProjectionResult binds the service with the
 * screen-capture grant. onServiceConnected then stores the binder, registers callback and sets
 * state to 3. In onTouchEvent, an integer state field drives each step. A slow drag captures the
 * screen with createCapture, where mergeAreas joins nearby text rectangles. A slow move over a
 * rectangle then starts a coroutine to recognize it. Touch handlers and coroutines share session,
 * state and the two jobs, and coroutines write session and state only on Main.
 */
package photo.translate.core.capture

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.IBinder
import android.view.MotionEvent
import android.view.VelocityTracker

import androidx.annotation.RestrictTo

import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.ScreenRecordActivity
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.service.RecordService

import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import photo.translate.core.model.capture.CaptureMetadata
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import photo.translate.core.translation.HiServiceOcrEngine
import app.photo.translate.render.params.TransParams

/**
 * 截屏 服务管理以及绑定
 */

class ScreenAreaController (context: Context) : ServiceConnection,
    ScreenTextRecognizer {
    /**
     * Keeps the application context so the controller does not hold an Activity. The same context
     * is used to unbind the service in release.
     */
    val context: Context = context.applicationContext
    /**
     * Obtained lazily on the first touch event and recycled on ACTION_UP. Between those, the
     * states 5 and 8 to 10 read velocities from it.
     */
    var velocityTracker: VelocityTracker? = null

    /**
     * Null until onServiceConnected runs and again after release or a service disconnect. Most
     * gesture branches check it to decide whether capture is possible.
     */
    var recordService: RecordServiceInterface? = null
    /**
     * Gesture state shared by onTouchEvent, setOrientation and onServiceConnected. ACTION_DOWN
     * resets it to 3 while connected, and the move branches advance it to 4, 5 and 6.
     */
    var state: Int = 0
    var listener: PhotoTranslateController.TextRecognizeListener? = null
    /**
     * Holds the current capture and its per-index OCR and translation maps. The move-capture job
     * replaces it on Main, and ACTION_UP in state 10 clears it.
     */
    var session: CaptureTransResult? = null
    /**
     * Raw screen coordinates of the last ACTION_DOWN. The move branches measure drag distance from
     * these.
     */
    var downX = 0f
    var downY = 0f

    var recognizeJob: Job? = null // 识别任务
    var moveJob: Job? = null // 移动框选任务

    /**
     * Forwards the service's record event to the listener, so the caller learns when the service
     * can serve captures.
     */
    val callback = object : RecordListener.RecordListenerStub() {
        override fun onRecordEvent() {
            listener?.onRecognizeServiceReady()
        }
    }

    override fun setTextRecognizeListener(listener: PhotoTranslateController.TextRecognizeListener) {
        this.listener = listener
    }

    /**
     * 设置当前触摸状态
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    override fun setOrientation(orientation: Int) {
        // Stores the value straight into the gesture state, so the caller can force any state.
        state = orientation
    }

    /**
     * 截屏  服务未连接时打开录屏授权页面
     */
    override fun createCapture(context: Context): OcrRegion {
        // With no bound service, the user is first sent to the authorization page. The new-task
        // flag is needed because the context may not be an Activity.
        if (recordService == null) {
            val startScreenIntent = Intent(context, ScreenRecordActivity::class.java)
            startScreenIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(startScreenIntent)
            return OcrRegion(0)
        }

        // Any exception from the binder call leaves region null, which leads to the fallback
        // return below.
        var region: OcrRegion? = null
        try {
            region = recordService!!.getRecordInfo()
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
        if(region!=null){
            // 合并相交的文字区域
            mergeAreas(region)
            return region
        }

        // Reached when the service is bound but returned no region or threw.
        return OcrRegion(2)
    }

    //*****************************************************截屏*********************************************************

    /**
     * 携带录屏授权结果绑定录屏服务
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun onProjectionResult(context: Context, resultCode: Int, resultData: Intent) {
        // The projection grant travels to the service as extras. BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives through onServiceConnected.
        val projectIntent = Intent(context, RecordService::class.java)
        projectIntent.putExtra("project_intent", resultData)
        projectIntent.putExtra("project_code", resultCode)
        context.applicationContext.bindService(projectIntent, this, Context.BIND_AUTO_CREATE)
    }



    /**
     * 识别指定区域中的文字
     */
    override suspend fun recognizeText(index: Int, region: OcrRegion, sourceLanguage: String): OcrResult? {

        // The rectangle is looked up outside the try, so a bad index or null rect list is not
        // turned into a null result.
        val rect = region.rects!![index]
        val captureMetadata = CaptureMetadata(rect.width(), rect.height(), 0, Facing.BACK, PictureFormat.JPEG)
        val recognizeParams = TransParams(captureMetadata, sourceLanguage)
        // A fresh engine is made per call, configured with metadata sized to the cropped
        // rectangle.
        val screenOcr = HiServiceOcrEngine()
        screenOcr.setTransParams(recognizeParams)

        return try {
            // createBitmap throws IllegalArgumentException when the rectangle reaches past the
            // bitmap. That exception is caught below and returns null.
            val bitmap = region.bitmap!!

            var captureBitmap = Bitmap.createBitmap(
                bitmap, rect.left, rect.top, rect.width(), rect.height()
            )

            // 识别图片中的文字
            screenOcr.recognizeText(captureBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 断开连接
     */
    override fun release() {
        // Stop the service and unbind it before dropping the reference. After this, createCapture
        // opens the authorization page again.
        recordService?.stopRecordService()
        // unbindService is only called while a reference is held, since unbinding a connection
        // that was never bound throws.
        if (recordService != null) context.unbindService(this)
        recordService = null
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the reference is dropped. state is left as it is, so ACTION_UP later moves it to 0.
        recordService = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // Wraps the raw binder in the service interface. Registering the listener can fail
        // remotely, and that failure is only logged.
        recordService = RecordServiceInterface.RecordServiceStub.asInterface(service)
        try {
            recordService!!.registerListener(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Moves the gesture state machine to 3, the state where a drag starts a capture.
        state = 3
    }

    override fun onTouchEvent(e: MotionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker!!.addMovement(e)
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are used because the rectangles are tested in screen pixels.
                downX = e.rawX
                downY = e.rawY
                // A new touch cancels pending capture and recognition jobs. A cancelled move job
                // never reaches its Main block, so it cannot overwrite session.
                if (recordService != null) {
                    recognizeJob?.cancel()
                    moveJob?.cancel()
                    state = 3
                }
            }

            MotionEvent.ACTION_UP -> {
                if (recordService != null) {
                    // States 4, 7 and 8 all end at 11. State 10 returns to 3 and discards the
                    // session, and other states are left unchanged.
                    when (state) {
                        4 -> state = 11

                        7, 8 -> state = 11

                        10 -> {
                            state = 3
                            session = null
                        }
                    }
                } else {
                    state = 0
                }
                // The tracker is recycled per gesture, and the next event obtains a new one.
                velocityTracker?.recycle()
                velocityTracker = null
            }

            MotionEvent.ACTION_MOVE -> {
                when (state) {
                    0 -> {
                        // Example: a move of 9 px right and 12 px down gives a distance of 15,
                        // which is not above the threshold. A move of 12 by 12 gives about 16.97
                        // and triggers.
                        val offsetX = abs(e.rawX - downX)
                        val offsetY = abs(e.rawY - downY)
                        val distance = sqrt((offsetX * offsetX + offsetY * offsetY).toDouble())
                            .toFloat()
                        val threshold = 15
                        if (distance > threshold) {
                            // Without a bound service this only opens the authorization page. The
                            // state then becomes 1, which no move branch handles.
                            createCapture(context)
                            state = 1
                        }
                    }

                    /**
                     * 滚动框选执行
                     */
                    3 -> {
                        val offsetX = abs(e.rawX - downX)
                        val offsetY = abs(e.rawY - downY)
                        val distance = sqrt((offsetX * offsetX + offsetY * offsetY).toDouble())
                            .toFloat()
                        val threshold = 15
                        // State 4 marks a capture in progress, so further moves do nothing until
                        // the job sets state 5.
                        if (distance > threshold) {
                            state = 4
                            moveJob?.cancel()
                            // The binder call runs off the main thread, and the session is built
                            // with empty maps that later branches fill per rectangle index.
                            moveJob = CoroutineScope(Dispatchers.IO).launch {
                                val captureResult: OcrRegion = createCapture(context)
                                val newSession = CaptureTransResult(captureResult, null, null)
                                newSession.ocrResultMap = HashMap()
                                newSession.transMap = HashMap()
                                // Set on Main, and not at all once a new touch cancelled this job.
                                withContext(Dispatchers.Main) {
                                    session = newSession
                                    state = 5
                                }
                            }
                        }
                    }

                    5 -> {
                        // Velocity is computed in pixels per 300 ms, and 80 is compared against
                        // the x and y speeds in either direction. Selection only happens while the
                        // finger moves slowly.
                        velocityTracker!!.computeCurrentVelocity(300)
                        val velocityX: Float = velocityTracker!!.xVelocity
                        val velocityY: Float = velocityTracker!!.yVelocity
                        val maxVelocity = 80f
                        // Only the first rectangle containing the touch point is chosen, in list
                        // order.
                        val result = session?.captureResult
                        if (abs(velocityX) < maxVelocity && abs(velocityY) < maxVelocity && result != null) {
                            var index = -1
                            val rects = result.rects
                            if (rects != null) {
                                for (i in rects.indices) {
                                    if (rects[i].contains(
                                            e.rawX.toInt(),
                                            e.rawY.toInt()
                                        )
                                    ) {
                                        index = i
                                        break
                                    }
                                }
                            }
                            // Picking a rectangle moves the state to 6. The listener then receives
                            // the rectangle before recognition starts on Main.
                            if (index != -1) {
                                session!!.index = index
                                state = 6

                                /**
                                 * 确认请求到的位置
                                 */
                                listener?.onAreaConfirmed(rects!![index])

                                recognizeJob?.cancel()
                                recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                    recognizeAndTranslate(index, result, e)
                                }
                            }
                        }
                    }


                    8,
                    9,
                    10 -> {
                        // Returns early from onTouchEvent when no session exists, so nothing below
                        // runs.
                        val currentSession = session ?: return

                        velocityTracker!!.computeCurrentVelocity(300)
                        val velocityX: Float = velocityTracker!!.xVelocity
                        val velocityY: Float = velocityTracker!!.yVelocity
                        val maxVelocity = 80.0f
                        // 80 pixels per 300 ms is about 267 pixels per second on each axis.
                        if (abs(velocityX) < maxVelocity && abs(velocityY) < maxVelocity) {
                            val result = currentSession.captureResult
                            var index = -1
                            val rects = result!!.rects
                            if (rects != null) {
                                for (i in rects.indices) {
                                    if (rects[i].contains(
                                            e.rawX.toInt(),
                                            e.rawY.toInt()
                                        )
                                    ) {
                                        index = i
                                        break
                                    }
                                }
                            }

                            // Work restarts only when the finger reaches a different rectangle.
                            // Staying inside the current one does nothing.
                            if (index != -1 && currentSession.index != index) {
                                currentSession.index = index
                                listener?.onAreaConfirmed(result.rects!![index])

                                // Falls back to the English language code when no listener
                                // provides one.
                                val targetLanguage =
                                    listener?.transTargetLanguage ?: Locale.ENGLISH.language
                                val sourceLanguage =
                                    listener?.transSourceLanguage ?: Locale.ENGLISH.language

                                // An index already in ocrResultMap is translated from its stored
                                // OCR result. Otherwise it is recognized first. Without a map, the
                                // source-first task runs. The index goes in a mutable IntRef box
                                // that the task can read.
                                if (currentSession.ocrResultMap != null) {
                                    val ocrResult = currentSession.ocrResultMap!![index]
                                    // 如果匹配上相同的就切换 否则进行识别
                                    if (ocrResult != null) {
                                        recognizeJob?.cancel()
                                        recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                            translateBlocks(ocrResult, sourceLanguage, targetLanguage, index, currentSession, e)
                                        }
                                    } else { // 翻译并识别
                                        recognizeJob?.cancel()
                                        recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                            OcrTranslateTaskTargetFirst(Ref.IntRef().apply { element = index }, result, currentSession, this@ScreenAreaController, e).run()
                                        }
                                    }
                                } else { // 集中翻译
                                    recognizeJob?.cancel()
                                    recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                        OcrTranslateTaskSourceFirst(Ref.IntRef().apply { element = index }, result, currentSession, this@ScreenAreaController, e).run()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     *  将每个区域向外扩展后, 合并相交的区域
     */
    fun mergeAreas(region: OcrRegion) {
        // Does nothing when the bitmap or rect list is missing or empty. The copied list still
        // holds the same Rect objects, so the growing step below also changes the region's
        // original rectangles.
        val tempBitmap = region.bitmap ?: return
        val originalRects = region.rects?.toMutableList() ?: return
        if (originalRects.isEmpty()) return

        // Example: on a 100x100 bitmap, (0,0,10,10) grows to (-12,-12,22,22) and is clamped to
        // (0,0,22,22). (30,0,40,10) becomes (18,0,52,22). These intersect and merge into
        // (0,0,52,22).
        val step = 12
        for (rect in originalRects) {
            // 向外扩展 12 像素
            rect.inset(-step, -step)
            // 确保不越界
            rect.left = max(0, rect.left)
            rect.top = max(0, rect.top)
            rect.right = min(tempBitmap.width, rect.right)
            rect.bottom = min(tempBitmap.height, rect.bottom)
        }

        // 简单两两合并算法, restarting after each merge
        var i = 0
        // Setting i to -1 before the break makes i become 0 after the increment. The loop ends
        // only after a full pass with no merge.
        while (i < originalRects.size) {
            var j = i + 1
            while (j < originalRects.size) {
                val r1 = originalRects[i]
                val r2 = originalRects[j]

                if (Rect.intersects(r1, r2)) {
                    // 如果相交，合并到 r1
                    r1.union(r2)
                    // 移除 r2
                    originalRects.removeAt(j)
                    // The enlarged r1 may now meet rects already checked, so every pair is checked
                    // again from the start.
                    i = -1
                    break
                }
                j++
            }
            i++
        }
        // Replaces the list with the merged rectangles, so rectangle indexes used later refer to
        // merged areas.
        region.rects = originalRects
    }
}
