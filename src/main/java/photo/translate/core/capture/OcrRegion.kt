/*
 * Carries a region index, an optional bitmap and an optional list of rectangles through a Parcel.
 * writeToParcel and CREATOR must use the same field order: index, bitmap, a presence flag, then
 * the rect count and each rect in turn.
 */
package photo.translate.core.capture

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

class OcrRegion(var index: Int = 0, var bitmap: Bitmap? = null, var rects: List<Rect>? = null) :
  Parcelable {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<OcrRegion> = object : Parcelable.Creator<OcrRegion> {
      override fun createFromParcel(source: Parcel): OcrRegion {
        val index = source.readInt()
        val bitmap = source.readParcelable<Bitmap>(Bitmap::class.java.classLoader)
        val rects: MutableList<Rect>?
        if (source.readInt() != 0) {
          val size = source.readInt()
          rects = ArrayList(size)
          for (i in 0 until size) {
            // Each rect was written with Rect.writeToParcel without a null marker, so it is read
            // back directly through Rect.CREATOR in its original order.
            rects.add(Rect.CREATOR.createFromParcel(source))
          }
        } else {
          rects = null
        }
        return OcrRegion(index, bitmap, rects)
      }

      override fun newArray(size: Int): Array<OcrRegion?> {
        return arrayOfNulls(size)
      }
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(index)
    dest.writeParcelable(bitmap, flags)
    rects?.let {
      dest.writeInt(1)
      dest.writeInt(it.size)
      for (rect in it) {
        rect.writeToParcel(dest, flags)
      }
    } ?: run {
      dest.writeInt(0)
    }
  }
}
