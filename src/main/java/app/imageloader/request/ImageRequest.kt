/*
 * Describes one load: its data, the optional view to fill and optional callbacks, which get
 * onStart and then exactly one of cancel, error or success.
 */
package app.imageloader.request

import android.widget.ImageView

data class ImageRequest(val data: Any, val target: ImageView?, val listener: RequestCallbacks?)

/** The fetched MIME type, and whether OkHttp answered from its disk cache. */
data class ImageMetadata(val mimeType: String?, val fromDiskCache: Boolean)

interface RequestCallbacks {
    fun onStart(request: ImageRequest)
    fun onCancel(request: ImageRequest)
    fun onError(request: ImageRequest, throwable: Throwable)
    fun onSuccess(request: ImageRequest, metadata: ImageMetadata)
}
