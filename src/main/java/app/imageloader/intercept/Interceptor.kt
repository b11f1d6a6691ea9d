package app.imageloader.intercept

import app.imageloader.request.ImageRequest

/**
 * May rewrite a request before it is loaded.
 */
fun interface Interceptor {
    fun intercept(request: ImageRequest): ImageRequest
}
