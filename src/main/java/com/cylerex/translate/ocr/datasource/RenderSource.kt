package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap

/**
 * The picture to draw translations on, with the text colour of each block.
 */
class RenderSource(val bitmap: Bitmap?, val colors: IntArray)
