package app.photo.translate.render.params

import app.photo.translate.common.model.CaptureMetadata

/**
 * Groups capture metadata with the language the text was recognized in.
 */
data class TransParams(
    val metaData: CaptureMetadata,
    val recognizeLanguage: String,
)
