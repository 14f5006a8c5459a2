/*
 * Bundles both languages with the OCR, translation and rendered-image results of one request into
 * a Parcelable.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.ocr.text.TextRotation

import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class CompleteResult(
        var sourceLanguage: String,
        var targetLanguage: String,
        var ocrResult: OcrResult? = null,
        var transResponse: TransResponse? = null,
        var renderResult: Bitmap? = null
) : Parcelable {

    /**
     * Declared outside the constructor, so it is left out of the parcel, Java serialization,
     * equals, hashCode and copy, and it is null after unparceling.
     */
    @Transient
    @IgnoredOnParcel
    var textRotation: TextRotation? = null
}
