package app.imageloader

import android.content.Context

object ImageLoaderHolder {
    private var instance: ImageLoader? = null
    private var factory: ImageLoaderFactory? = null

    /**
     * Sets the explicit factory, asked before the application when the loader is first made.
     */
    @Synchronized
    fun setImageLoaderFactory(factory: ImageLoaderFactory) {
        this.factory = factory
    }

    /**
     * Synchronized so concurrent first calls create a single loader.
     */
    @Synchronized
    fun getImageLoader(context: Context): ImageLoader {
        instance?.let { return it }
        // Explicit factory first, then the application, then the default loader
        val loader = factory?.newImageLoader()
            ?: (context.applicationContext as? ImageLoaderFactory)?.newImageLoader()
            ?: ImageLoader.create(context)
        // The factory is used at most once; after that, every call returns the stored instance.
        factory = null
        instance = loader
        return loader
    }
}
