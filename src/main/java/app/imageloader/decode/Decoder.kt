/*
 * Turns fetched bytes into a Bitmap, downsampling by powers of two toward the target size.
 */
package app.imageloader.decode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.imageloader.fetch.FetchResult
import app.imageloader.size.Size

fun interface Decoder {
    /** Null when the data is not this decoder's kind. */
    fun decode(result: FetchResult, options: DecodeOptions): DecodeResult?
}

data class DecodeOptions(val size: Size)

class DecodeResult(val bitmap: Bitmap)

/** Halves the image while it stays at least the resolved size. */
class BitmapDecoder : Decoder {
    override fun decode(result: FetchResult, options: DecodeOptions): DecodeResult? {
        val bytes = result.bytes
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bounds of zero or less mean BitmapFactory cannot read the bytes, so the loader goes on
        // to try the next decoder.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val (width, height) = options.size
        var sample = 1
        // Example: a 1000x800 image for a 200x150 view doubles the sample to 2, then to 4, since
        // 250x200 still covers the view, and stops before 8 (125 px wide); a zero size keeps the
        // sample at 1.
        while (width > 0 && height > 0 &&
            bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height
        ) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        return bitmap?.let { DecodeResult(it) }
    }
}
