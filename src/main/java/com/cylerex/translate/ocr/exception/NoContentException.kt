package com.cylerex.translate.ocr.exception

/**
 * Nothing to recognise or translate was found; the message is shown to the user.
 */
class NoContentException(message: String? = null) : Exception(message)
