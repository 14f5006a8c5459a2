package com.cylerex.translate.ocr.result

import android.os.Binder
import com.cylerex.translate.ocr.datasource.CompleteResult

/**
 * Carries a result between screens of this process inside a Bundle, without parcelling its bitmap.
 */
class CompleteTransfer(val completeResult: CompleteResult?) : Binder()
