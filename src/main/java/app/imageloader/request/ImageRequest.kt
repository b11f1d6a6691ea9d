package app.imageloader.request

import android.widget.ImageView

/**
 * Loads `data` into `target`; `listener` gets the request's start and its end.
 */
data class ImageRequest(val data: Any, val target: ImageView?, val listener: RequestCallbacks?)

/**
 * What a successful load tells: the fetched MIME type, and whether OkHttp answered from its disk cache.
 */
data class ImageMetadata(val mimeType: String?, val fromDiskCache: Boolean)

interface RequestCallbacks {
    fun onStart(request: ImageRequest)
    fun onCancel(request: ImageRequest)
    fun onError(request: ImageRequest, throwable: Throwable)
    fun onSuccess(request: ImageRequest, metadata: ImageMetadata)
}
