/*
 * Converts request data into the type a fetcher takes; toHttpUrl throws on a malformed URL string.
 */
package app.imageloader.map

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

fun interface Mapper<T, R> {
    fun map(data: T): R
}

class HttpUrlMapper : Mapper<String, HttpUrl> {
    override fun map(data: String): HttpUrl = data.toHttpUrl()
}
