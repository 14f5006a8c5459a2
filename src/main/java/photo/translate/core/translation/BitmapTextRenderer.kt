package photo.translate.core.translation

import android.content.Context
import android.util.Log
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.network.TransResponse
import com.google.gson.Gson
import photo.translate.core.capture.bitmapTextRenderer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The module's client of its translation server, at the address of R.string.translate_server_url.
 * It sends the texts with the host app's credentials (PhotoTranslateController.serverAppKey and
 * serverAppSecret) and reads back one translation per text, in order.
 */
class BitmapTextRenderer(context: Context) {
    private val serverUrl = context.getString(R.string.translate_server_url)

    /**
     * Blocks until the server answers; an error answer (a pair it lacks, wrong credentials) gives
     * null, and a server out of reach throws IOException.
     */
    fun translate(from: String, to: String, texts: List<String>): TransResponse? {
        // One text field per string, in list order: from en, to fr and texts [a b, c] give
        // from=en&to=fr&text=a+b&text=c.
        val body = (listOf("from" to from, "to" to to) + texts.map { "text" to it })
            .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            // A missing key or secret goes out as an empty header rather than no header.
            connection.setRequestProperty("X-App-Key", PhotoTranslateController.serverAppKey.orEmpty())
            connection.setRequestProperty("X-App-Secret", PhotoTranslateController.serverAppSecret.orEmpty())
            // toByteArray encodes UTF-8, matching the charset named in Content-Type.
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode sends the request and waits; any status other than 200, even
            // another 2xx, returns null.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // errorStream is null when the server sent no body.
                Log.w("translate", "translation failed (${connection.responseCode}): ${connection.errorStream?.bufferedReader()?.use { it.readText() }}")
                return null
            }
            // Gson returns null for an empty body, so a 200 with nothing in it also gives null.
            return connection.inputStream.bufferedReader().use { Gson().fromJson(it, TransResponse::class.java) }
        } finally {
            // Runs on every path, including the early null return and thrown exceptions.
            connection.disconnect()
        }
    }

    companion object {
        @Volatile
        var instance: BitmapTextRenderer? = null

        /**
         * The shared instance, made once by the capture package's bitmapTextRenderer.
         */
        fun getInstance(context: Context): BitmapTextRenderer = bitmapTextRenderer(context)
    }
}
