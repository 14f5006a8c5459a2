package com.cylerex.translate.ocr.result

import java.io.Serializable

/**
 * The blocks of text one OCR pass found. A pass that failed has success false and its error in
 * throws (which is not read from or written to JSON).
 */
class OcrResult(val blocks: List<Block>) : Serializable {
    var success = true
    /**
     * The field is also skipped by Java serialization, so a deserialized failure keeps success
     * false but has no error.
     */
    @Transient
    var throws: Throwable? = null
}
