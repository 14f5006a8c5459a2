/*
 * Pairs a recognized text string with its rectangle; the rect's serializer is resolved
 * contextually at runtime.
 */
package com.cylerex.translate.ocr.result

import androidx.annotation.Keep
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class Block(
    val text: String,
    @Contextual val rect: SerializableRect,
){
    companion object
}
