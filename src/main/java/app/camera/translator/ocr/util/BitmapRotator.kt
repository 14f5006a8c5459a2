/*
 * Collects static helpers for the camera translator: click debouncing, preference and clipboard
 * writes, a connectivity check, locale ordering, text sizing, GL and float-buffer setup, camera
 * size and action selection, cropping and bitmap rotation. Most methods are thin wrappers over
 * Android or camera-library calls and share no state. The debouncer keeps its only state in a tag
 * on each view. Locale ordering goes through the file-level toSupportedLanguageTags extension.
 */
package app.camera.translator.ocr.util

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import androidx.annotation.IntRange
import androidx.core.os.LocaleListCompat
import com.google.mlkit.common.MlKitException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import com.otaliastudios.cameraview.engine.action.Actions
import com.otaliastudios.cameraview.engine.action.BaseAction
import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelector
import com.otaliastudios.cameraview.size.SizeSelectors
import com.otaliastudios.opengl.core.GlBindable

object BitmapRotator {

    /**
     * Debounces with a 1000 ms window during a monkey test run and 500 ms otherwise, via
     * isFastClickWithin.
     */
    @JvmStatic
    fun isFastClick(view: View): Boolean {
        return isFastClickWithin(
            view,
            if (ActivityManager.isUserAMonkey()) 1000L else 500L,
        )
    }

    /**
     * The view's debounce tag holds the time of the last accepted click. The first click is always
     * accepted, and only accepted clicks refresh the tag, so rapid taps cannot keep extending the
     * window. With interval 500: accepted at 0, a tap at 300 returns true, and a tap at 600
     * returns false and stores 600. Anything other than a Long in that tag makes the cast throw.
     */
    @JvmStatic
    fun isFastClickWithin(view: View, @IntRange(from = 0) interval: Long): Boolean {
        val current = System.currentTimeMillis()
        val last = view.getTag(R.id.view_tag_debounce)
        if (last == null) {
            view.setTag(R.id.view_tag_debounce, current)
            return false
        }
        val fast = current - (last as Long) < interval
        if (!fast) {
            view.setTag(R.id.view_tag_debounce, current)
        }
        return fast
    }

    // Failures are only classified here; no branch reports anything.
    @JvmStatic
    fun reportFailure(id: String, status: Int, error: Throwable?) {
        // Only statuses 402 and 403 are matched; any other status falls through with no branch
        // taken.
        when (status) {
            402 -> {
                when (error) {
                    is MlKitException -> {
                    }

                    is IOException -> {
                    }

                    else -> {
                    }
                }
            }

            403 -> {
                when (error) {
                    is MlKitException -> {
                    }
                    is IOException -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }

    @JvmStatic
    fun logEventWithCode(eventName: String, fromLang: String?, toLang: String?, status: Int) {
    }

    @JvmStatic
    fun logEventWithParams(eventName: String, map: Any? = null) {

    }

    /**
     * Writes into the private "prefer_camera" preferences file; apply() updates the in-memory copy
     * at once and persists asynchronously, so a failed disk write is not reported to the caller.
     */
    @JvmStatic
    fun savePreference(context: Context, preferKey: String, value: String) {
        context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
            .edit()
            .putString(preferKey, value)
            .apply()
    }

    /**
     * From API 23 the active network must exist, have capabilities and use Wi-Fi, cellular,
     * Ethernet or Bluetooth transport; earlier versions use the deprecated NetworkInfo check. A
     * missing network yields false in both paths.
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        } else {
            return cm.activeNetworkInfo?.isConnected == true
        }
    }

    /**
     * Joins the tags with a trailing comma, so "en" and "fr" become "en,fr,".
     * toSupportedLanguageTags then drops the empty entry and moves the device's default language
     * to the front; with default "fr" the list is "fr,en".
     */
    @JvmStatic
    fun buildLocaleList(vararg languages: String): LocaleListCompat {
        val languageList = buildString {
            languages.forEach {
                append(it)
                append(",")
            }
        }

        val language = Locale.getDefault().language
        return LocaleListCompat.forLanguageTags(language.toSupportedLanguageTags(languageList))
    }

    /**
     * Lays the text out at rect's width and shrinks it one sp at a time until its height fits
     * rect's height or the size reaches 4 sp. Returns the size in sp, while paint keeps the
     * matching pixel size; a maxSize of 20 that first fits at 17 returns 17. With maxSize 4 or
     * less no shrinking happens.
     */
    @JvmStatic
    fun fitTextSize(text: String, paint: TextPaint, rect: Rect, maxSize: Int, context: Context): Int {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            maxSize.toFloat(),
            displayMetrics,
        )
        var size = maxSize
        @Suppress("DEPRECATION")
        var staticLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1F, 0F, true)
        while (staticLayout.height > rect.height() && size > 4) {
            size -= 1
            paint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                size.toFloat(),
                displayMetrics,
            )

            @Suppress("DEPRECATION")
            staticLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1F, 0F, true)
        }
        return size
    }

    /**
     * The clip label is the package name plus "_" and the given label; any exception while copying
     * is printed and swallowed, so callers get no signal of failure.
     */
    @JvmStatic
    fun copyToClipboard(context: Context, label: CharSequence, text: CharSequence) {
        try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("${context.packageName}_$label", text)
            clipboardManager.setPrimaryClip(clip)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both conversions use the system display metrics from Resources.getSystem(), not those of any
     * particular Context.
     */
    @JvmStatic
    fun Float.dpToPx(): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
    }

    @JvmStatic
    fun Float.spToPx(): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics);
    }

    @JvmStatic
    fun use(target: GlBindable, block: () -> Unit) {
        // bind() runs before block, and unbind() runs only if block returns normally.
        target.bind()
        block()
        target.unbind()
    }

    /**
     * Copies the floats into a direct buffer in native byte order at 4 bytes each, so three floats
     * take 12 bytes; flip() sets position 0 and limit 3, so readers such as GL see exactly the
     * written values.
     */
    @JvmStatic
    fun toFloatBuffer(vararg elements: Float): FloatBuffer {
        return ByteBuffer.allocateDirect(elements.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(elements).also {
                it.flip()
            }
    }

    /**
     * Returns an empty direct native-order buffer holding size floats, with position 0 and limit
     * at capacity, ready to be written from the start.
     */
    @JvmStatic
    fun allocateFloatBuffer(size: Int): FloatBuffer {
        return ByteBuffer.allocateDirect(size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().also { it.limit(it.capacity()) }
    }

    /**
     * These three only forward to the camera library's Actions factories.
     */
    @JvmStatic
    fun togetherActions(vararg actions: BaseAction): BaseAction {
        return Actions.together(*actions)
    }

    @JvmStatic
    fun sequenceActions(vararg actions: BaseAction): BaseAction {
        return Actions.sequence(*actions)
    }

    @JvmStatic
    fun timeoutAction(timeoutMillis: Long, action: BaseAction): BaseAction {
        return Actions.timeout(timeoutMillis, action)
    }

    /**
     * Centres a crop of size to the wanted aspectRatio; outputAspectRatio here is the frame's own
     * width over height. Within 0.0005 the whole frame is kept; a wider frame is trimmed on both
     * sides, a taller one at top and bottom. 1920x1080 to 4:3 gives width round(1080*1.333)=1440
     * and offset 240, so Rect(240, 0, 1680, 1080). 1080x1920 to 4:3 gives height 810 and offset
     * 555, so Rect(0, 555, 1080, 1365).
     */
    @JvmStatic
    fun calculateCropRect(size: Size, aspectRatio: AspectRatio): Rect {
        val inputWidth = size.width
        val inputHeight = size.height
        val inputAspectRatio = aspectRatio.toFloat()
        val outputAspectRatio = inputWidth.toFloat() / inputHeight
        val result = if (abs(inputAspectRatio - outputAspectRatio) <= 0.0005F) {
            Rect(0, 0, inputWidth, inputHeight)
        } else {
            if (AspectRatio.of(inputWidth, inputHeight).toFloat() > inputAspectRatio) {
                val outputWidth = Math.round(inputHeight * inputAspectRatio)
                val xOffset = Math.round((inputWidth - outputWidth) / 2f)
                Rect(xOffset, 0, xOffset + outputWidth, inputHeight)
            } else {
                val outputHeight = Math.round(inputWidth / inputAspectRatio)
                val yOffset = Math.round((inputHeight - outputHeight) / 2f)
                Rect(0, yOffset, inputWidth, yOffset + outputHeight)
            }
        }
        return result
    }

    /**
     * The selector helpers only forward to the camera library's SizeSelectors factories.
     */
    @JvmStatic
    fun maxWidthSelector(width: Int): SizeSelector {
        return SizeSelectors.maxWidth(width)
    }

    @JvmStatic
    fun minWidthSelector(width: Int): SizeSelector {
        return SizeSelectors.minWidth(width)
    }

    @JvmStatic
    fun maxHeightSelector(height: Int): SizeSelector {
        return SizeSelectors.maxHeight(height)
    }

    @JvmStatic
    fun minHeightSelector(height: Int): SizeSelector {
        return SizeSelectors.minHeight(height)
    }

    @JvmStatic
    fun aspectRatioSelector(ratio: AspectRatio, delta: Float): SizeSelector {
        return SizeSelectors.aspectRatio(ratio, delta)
    }

    @JvmStatic
    fun largestSelector(): SizeSelector {
        return SizeSelectors.biggest()
    }

    @JvmStatic
    fun smallestSelector(): SizeSelector {
        return SizeSelectors.smallest()
    }

    @JvmStatic
    fun maxAreaSelector(area: Int): SizeSelector {
        return SizeSelectors.maxArea(area)
    }

    @JvmStatic
    fun minAreaSelector(area: Int): SizeSelector {
        return SizeSelectors.minArea(area)
    }

    /**
     * Combines through SizeSelectors.and, so a size must pass every given selector.
     */
    @JvmStatic
    fun combineSelectors(vararg selectors: SizeSelector): SizeSelector {
        return SizeSelectors.and(*selectors)
    }

    /**
     * Rotates the whole bitmap with filtering on, and createBitmap fits the result to the rotated
     * bounds, so 90 or 270 degrees turns 640x480 into 480x640. The source bitmap is not recycled
     * here.
     */
    @JvmStatic
    fun rotateBitmap(degrees: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}

/**
 * The tags of a comma-separated list, without empty entries, with this language first when it is
 * one of them: "fr".toSupportedLanguageTags("en,fr,") gives "fr,en".
 */
internal fun String.toSupportedLanguageTags(languageList: String): String {
    val tags = languageList.split(",").filter { it.isNotBlank() }
    // Otherwise keeps the input order and any duplicates; a receiver not in the list leaves the
    // order unchanged, so "de" with "en,fr," gives "en,fr".
    return (tags.filter { it == this } + tags.filter { it != this }).joinToString(",")
}
