/*
 * Lets a registered step replace each request before it is sized and mapped.
 */
package app.imageloader.intercept

import app.imageloader.request.ImageRequest

fun interface Interceptor {
    fun intercept(request: ImageRequest): ImageRequest
}
