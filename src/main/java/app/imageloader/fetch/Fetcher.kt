/*
 * Fetches data as bytes for a decoder; HttpUrlFetcher makes a blocking OkHttp call on the loader's
 * worker thread.
 */
package app.imageloader.fetch

import app.imageloader.decode.DecodeOptions
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

fun interface Fetcher<T> {
    fun fetch(data: T, options: DecodeOptions): FetchResult
}

class FetchResult(val bytes: ByteArray, val mimeType: String?, val fromDiskCache: Boolean)

class HttpUrlFetcher(private val client: Lazy<OkHttpClient>) : Fetcher<HttpUrl> {
    override fun fetch(data: HttpUrl, options: DecodeOptions): FetchResult {
        client.value.newCall(Request.Builder().url(data).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $data")
            val body = response.body!!
            // networkResponse is null when OkHttp answered from its cache without using the
            // network; the whole body is read into memory.
            return FetchResult(body.bytes(), body.contentType()?.toString(), response.networkResponse == null)
        }
    }
}
