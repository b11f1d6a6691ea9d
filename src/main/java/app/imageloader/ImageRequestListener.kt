/*
 * Defines request lifecycle callbacks that all default to doing nothing, so an implementer
 * overrides only the events it needs. Four callbacks come from RequestCallbacks; the rest cover
 * dispatch, size resolution, mapping, fetching, decoding and transforming. NONE overrides nothing.
 * ListenerFactory produces a listener for each request, and DEFAULT_FACTORY hands out NONE.
 */
package app.imageloader

import android.graphics.Bitmap
import app.imageloader.decode.DecodeOptions
import app.imageloader.decode.DecodeResult
import app.imageloader.decode.Decoder
import app.imageloader.fetch.FetchResult
import app.imageloader.fetch.Fetcher
import app.imageloader.request.ImageMetadata
import app.imageloader.request.ImageRequest
import app.imageloader.request.RequestCallbacks
import app.imageloader.size.Size

interface ImageRequestListener : RequestCallbacks {
    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, throwable: Throwable) {}
    override fun onSuccess(request: ImageRequest, metadata: ImageMetadata) {}
    fun onDispatch(request: ImageRequest) {}
    fun onResolveSizeStart(request: ImageRequest) {}
    fun onPrepare(request: ImageRequest) {}
    fun onSizeResolved(request: ImageRequest, size: Size) {}
    fun onMapStart(request: ImageRequest, input: Any) {}
    fun onMapSuccess(request: ImageRequest, output: Any) {}
    fun onFetchStart(request: ImageRequest, fetcher: Fetcher<*>, options: DecodeOptions) {}
    fun onFetchSuccess(request: ImageRequest, fetcher: Fetcher<*>, options: DecodeOptions, result: FetchResult) {}
    fun onDecodeStart(request: ImageRequest, decoder: Decoder, options: DecodeOptions) {}
    fun onDecodeSuccess(request: ImageRequest, decoder: Decoder, options: DecodeOptions, result: DecodeResult) {}
    fun onTransformStart(request: ImageRequest, input: Bitmap) {}
    fun onTransformSuccess(request: ImageRequest, output: Bitmap) {}

    companion object {
        val NONE: ImageRequestListener = object : ImageRequestListener {}
    }

    /**
     * Because this is a fun interface, a lambda that takes the request can serve as a factory.
     */
    fun interface ListenerFactory {
        fun createListener(request: ImageRequest): ImageRequestListener

        companion object {
            /**
             * SingleListenerFactory ignores the request, so every request shares the same NONE
             * instance.
             */
            val DEFAULT_FACTORY: ListenerFactory = SingleListenerFactory(NONE)
        }
    }
}
