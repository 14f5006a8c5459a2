/*
 * Routes a recognition result into the camera fragment. A successful result is kept as the
 * fragment's complete result, and its render output goes to the success handler. A failed one
 * passes its exception to the failure handler. Afterwards the photo state always shows the result.
 */
package com.cylerex.translate.camera

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.Observer
import com.cylerex.translate.ocr.datasource.CompleteResult
import app.camera.translator.ocr.util.LanguageItem
import kotlin.Result

internal class RecognitionResultObserverVariant(
    resource: Bitmap,
    val state: CameraFragment.PhotoState,
    sourceItem: LanguageItem?,
    targetItem: LanguageItem?,
    ctx: Context
) : Observer<Result<CompleteResult?>?> {
    override fun onChanged(result: Result<CompleteResult?>?) {
        if (result!!.isSuccess) {
            state.fragment.mCompleteResult = result.getOrNull()

            // A null complete result yields a null render result here.
            val ocrRender = state.fragment.mCompleteResult?.renderResult
            state.fragment.recognitionSuccess(ocrRender)
        } else {
            state.fragment.recognitionFailure(result.exceptionOrNull())
        }
        state.showResult(result.isSuccess)
    }

}
