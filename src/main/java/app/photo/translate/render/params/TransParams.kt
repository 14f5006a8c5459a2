/*
 * Holds the capture metadata and the recognition language together as one immutable value.
 */
package app.photo.translate.render.params

import photo.translate.core.model.capture.CaptureMetadata

data class TransParams(
    val metaData: CaptureMetadata,
    val recognizeLanguage: String,
)
