/*
 * Translates a batch of texts through a lazily created, process-wide BitmapTextRenderer and
 * reports the outcome as a single Result. Upstream exceptions are caught and emitted as
 * Result.failure, so collectors receive one element rather than an error.
 */
package app.translate.core.ui.contrast

import android.content.Context
import com.cylerex.translate.network.TransResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import photo.translate.core.translation.BitmapTextRenderer

fun translateFlow(context: Context, fromLanguage: String, toLanguage: String, texts: List<String>): Flow<Result<TransResponse?>> = flow {
    // Create the shared instance on first use
    if (BitmapTextRenderer.instance == null) {
        synchronized(BitmapTextRenderer::class.java) {
            // The second check inside the lock stops two threads from both creating an instance.
            if (BitmapTextRenderer.instance == null) {
                // The application context keeps the shared instance from holding on to an
                // activity.
                BitmapTextRenderer.instance = BitmapTextRenderer(context.applicationContext)
            }
        }
    }

    val result = BitmapTextRenderer.instance!!.translate(fromLanguage, toLanguage, texts)
    emit(Result.success(result))
}.catch { e -> emit(Result.failure(e)) }
