/*
 * Creates an OkHttpClient whose HTTP cache lives in an image_cache folder under the app cache
 * directory. Each call to invoke sizes the cache from the storage volume that holds that folder.
 */
package app.imageloader

import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

class ImageCacheFactory(private val context: Context) : () -> OkHttpClient {

    override fun invoke(): OkHttpClient {
        val cacheDir = File(context.cacheDir, "image_cache"); cacheDir.mkdirs()
        // Cache size: 2% of the volume, kept between 10 MB and 250 MB
        var cacheSize = 10L * 1024 * 1024
        try {
            val stat = StatFs(cacheDir.absolutePath)
            val blockCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.blockCountLong
            } else {
                stat.blockCount.toLong()
            }
            val blockSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.blockSizeLong
            } else {
                stat.blockSize.toLong()
            }
            // Example: 1,000,000 blocks of 4096 bytes give 81,920,000 bytes. A result below the 10
            // MB floor keeps the default, and a result above 250 MB is capped.
            val target = (blockCount.toDouble() * 0.02 * blockSize.toDouble()).toLong()
            if (target >= cacheSize) {
                cacheSize = if (target > 250L * 1024 * 1024) 250L * 1024 * 1024 else target
            }
        } catch (ignored: Exception) {}
        return OkHttpClient.Builder()
            .cache(Cache(cacheDir, cacheSize))
            .build()
    }
}
