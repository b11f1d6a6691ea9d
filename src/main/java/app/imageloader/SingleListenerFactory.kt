/*
 * Returns the same listener for every request and ignores the request itself.
 */
package app.imageloader

import app.imageloader.request.ImageRequest

class SingleListenerFactory(private val listener: ImageRequestListener) : ImageRequestListener.ListenerFactory {
    override fun createListener(request: ImageRequest): ImageRequestListener = listener
}
