/*
 * Loads images into ImageViews: each request passes through the registry's interceptors, mappers,
 * fetchers and decoders, and every stage is reported to a listener. enqueue records a Job as its
 * view's current one, cancels that view's older job, and hands the new job to a two-thread pool.
 * The job runs its stages off the main thread and posts its end to the main looper. An atomic flag
 * lets each job end only once, so a cancelled job never sets its bitmap.
 */
package app.imageloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.imageloader.decode.BitmapDecoder
import app.imageloader.decode.DecodeOptions
import app.imageloader.decode.DecodeResult
import app.imageloader.fetch.Fetcher
import app.imageloader.fetch.HttpUrlFetcher
import app.imageloader.map.HttpUrlMapper
import app.imageloader.map.Mapper
import app.imageloader.request.ImageMetadata
import app.imageloader.request.ImageRequest
import app.imageloader.size.Size
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl

/**
 * Builds a loader on demand; the tests show ImageLoaderHolder using one passed to
 * setImageLoaderFactory, or else an Application that implements it.
 */
fun interface ImageLoaderFactory {
    fun newImageLoader(): ImageLoader
}

/** A newer request for the same view cancels the older one, which then never touches the view. */
class ImageLoader internal constructor(
    private val registry: ComponentRegistry,
    private val listenerFactory: ImageRequestListener.ListenerFactory
) {
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the latest job per view; weak keys keep the map from holding views alive.
     */
    private val jobs = WeakHashMap<ImageView, Job>()

    fun enqueue(request: ImageRequest) {
        val job = Job(request, listenerFactory.createListener(request))
        job.listener.onStart(request)
        request.listener?.onStart(request)
        // put returns the view's previous job, or null on a view's first request; requests without
        // a target are never recorded, so nothing cancels them.
        val older = request.target?.let { synchronized(jobs) { jobs.put(it, job) } }
        // The cancel events run on the enqueueing thread, and do nothing if the older job already
        // ended. The older job still runs its stages, but its own end is then dropped.
        older?.finish { older.listener.onCancel(older.request); older.request.listener?.onCancel(older.request) }
        executor.execute(job)
    }

    private inner class Job(var request: ImageRequest, val listener: ImageRequestListener) : Runnable {
        private val done = AtomicBoolean(false)

        /** Runs [event], the job's end, unless the job has already ended. */
        fun finish(event: () -> Unit) {
            if (done.compareAndSet(false, true)) event()
        }

        override fun run() {
            try {
                load()
            } catch (e: Throwable) {
                // A failure in any stage, such as a 404 from the fetcher or a malformed URL from
                // the mapper, is reported on the main thread unless the job was already cancelled.
                mainHandler.post { finish { listener.onError(request, e); request.listener?.onError(request, e) } }
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun load() {
            listener.onDispatch(request)
            listener.onPrepare(request)
            for (interceptor in registry.interceptors) request = interceptor.intercept(request)
            listener.onResolveSizeStart(request)
            // The size is 0 by 0 when there is no target or it is not laid out yet, which turns
            // off downsampling.
            val size = Size(request.target?.width ?: 0, request.target?.height ?: 0)
            listener.onSizeResolved(request, size)
            listener.onMapStart(request, request.data)
            // Picks the first mapper whose registered class accepts the data; with none, the data
            // passes on unchanged.
            val mapper = registry.mappers.firstOrNull { it.second.isInstance(request.data) }?.first
            val data = (mapper as Mapper<Any, Any>?)?.map(request.data) ?: request.data
            listener.onMapSuccess(request, data)
            val options = DecodeOptions(size)
            val fetcher = registry.fetchers.firstOrNull { it.second.isInstance(data) }?.first as Fetcher<Any>?
                ?: throw IllegalStateException("No fetcher for ${data.javaClass.name}")
            listener.onFetchStart(request, fetcher, options)
            val fetched = fetcher.fetch(data, options)
            listener.onFetchSuccess(request, fetcher, options, fetched)
            var result: DecodeResult? = null
            // Decoders are tried in order, each try reported by onDecodeStart; the first non-null
            // result wins and stays in result, which is why result is non-null below.
            val decoder = registry.decoders.firstOrNull {
                listener.onDecodeStart(request, it, options)
                result = it.decode(fetched, options)
                result != null
            } ?: throw IllegalStateException("No decoder for ${fetched.mimeType}")
            listener.onDecodeSuccess(request, decoder, options, result!!)
            val metadata = ImageMetadata(fetched.mimeType, fetched.fromDiskCache)
            // Posted so that the view is touched on the main thread; if the view got a newer
            // request meanwhile, finish skips all of this.
            mainHandler.post {
                finish {
                    request.target?.setImageBitmap(result!!.bitmap)
                    listener.onSuccess(request, metadata)
                    request.listener?.onSuccess(request, metadata)
                }
            }
        }
    }

    companion object {
        fun create(
            context: Context,
            listenerFactory: ImageRequestListener.ListenerFactory = ImageRequestListener.ListenerFactory.DEFAULT_FACTORY
        ): ImageLoader {
            // The OkHttp client and its cache are built only on the first fetch.
            val client = lazy { ImageCacheFactory(context.applicationContext)() }
            val registry = ComponentRegistry.Builder(ComponentRegistry())
                .addMapper(HttpUrlMapper(), String::class.java)
                .addFetcher(HttpUrlFetcher(client), HttpUrl::class.java)
                .apply { decoders.add(BitmapDecoder()) }
                .build()
            return ImageLoader(registry, listenerFactory)
        }
    }
}
