/*
 * Stand-in for the connection to the on-device vision service, which is not here. Text
 * recognition is done for real by Debian's Tesseract: the answer's "extra_vision_result" is the
 * JSON of an OcrResult, one block per line of text with its rectangle in the picture.
 */
package com.hiservice.connect

import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HiServiceConnection

/**
 * Reads "extra_bitmap" and "extra_source_language" (Tesseract's English data when the language
 * has none); returns null without a bitmap.
 */
suspend fun HiServiceConnection.textRecognize(request: Bundle): Bundle? = withContext(Dispatchers.IO) {
    @Suppress("DEPRECATION")
    val bitmap = request.getParcelable<Bitmap>("extra_bitmap") ?: return@withContext null
    val image = File.createTempFile("vision", ".png")
    try {
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val language = Locale(request.getString("extra_source_language") ?: "en").isO3Language
        val tsv = tesseract(image, language) ?: tesseract(image, "eng") ?: ""
        bundleOf("extra_vision_result" to Gson().toJson(mapOf("blocks" to lines(tsv))))
    } finally {
        image.delete()
    }
}

private fun tesseract(image: File, language: String): String? {
    val process = ProcessBuilder("tesseract", image.path, "stdout", "-l", language, "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = process.inputStream.bufferedReader().use { it.readText() }
    return out.takeIf { process.waitFor() == 0 }
}

/**
 * Tesseract's TSV has one row per word (level 5) with block, paragraph and line numbers; words of
 * one line are joined into one block whose rectangle holds them all.
 */
private fun lines(tsv: String): List<Map<String, Any>> {
    val lines = LinkedHashMap<String, MutableList<List<String>>>()
    tsv.lineSequence().drop(1).map { it.split("\t") }
        .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        .forEach { lines.getOrPut("${it[2]}.${it[3]}.${it[4]}") { mutableListOf() }.add(it) }
    return lines.values.map { words ->
        val left = words.minOf { it[6].toInt() }
        val top = words.minOf { it[7].toInt() }
        val right = words.maxOf { it[6].toInt() + it[8].toInt() }
        val bottom = words.maxOf { it[7].toInt() + it[9].toInt() }
        mapOf(
            "text" to words.joinToString(" ") { it[11] },
            "rect" to mapOf("left" to left, "top" to top, "right" to right, "bottom" to bottom)
        )
    }
}
