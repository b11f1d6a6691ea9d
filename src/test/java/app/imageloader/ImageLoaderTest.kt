/*
 * Tests the loader against a MockWebServer under Robolectric: the event order, error and cancel
 * reporting, how ImageLoaderHolder picks its loader, cache sizing and the registry builder. Events
 * from the shared listener and from each request's callbacks go into one list, with the callbacks'
 * names prefixed by the request index.
 */
package app.imageloader

import android.app.Application
import android.graphics.Bitmap
import android.widget.ImageView
import app.imageloader.map.HttpUrlMapper
import app.imageloader.request.ImageRequest
import app.imageloader.request.RequestCallbacks
import app.themes.idleUntil
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * Records the loader it makes, so a test can check that the holder used the application's factory.
 */
class FactoryApp : Application(), ImageLoaderFactory {
    override fun newImageLoader() = ImageLoader.create(this).also { made = it }
    companion object { var made: ImageLoader? = null }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Matches only prefixed per-request ends such as 0:onSuccess, never the shared listener's
     * plain names.
     */
    private val end = Regex("\\d:on(Success|Error|Cancel)")

    @After fun stop() = server.shutdown()

    /** Records each event's name after [prefix]. */
    private inline fun <reified T> recorder(prefix: String) = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> events += prefix + method.name; null } as T

    /** Loads one image per HTTP [codes] entry into one view, request i reporting as "i:". */
    private fun load(vararg codes: Int): ImageView {
        val loader = ImageLoader.create(context, SingleListenerFactory(recorder("")))
        val view = ImageView(context)
        // Builds one 2x2 PNG body; each response gets a copy because sending drains a Buffer.
        val png = Buffer().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        codes.forEachIndexed { i, code ->
            server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "image/png").setBody(png.copy()))
            loader.enqueue(ImageRequest(server.url("/$i").toString(), view, recorder<RequestCallbacks>("$i:")))
        }
        // Waits until every request has reported one end.
        idleUntil { events.count(end::matches) == codes.size }
        return view
    }

    @Test fun loadsIntoViewWithEventsInOrder() {
        assertNotNull(load(200).drawable)
        assertEquals(("onStart 0:onStart onDispatch onPrepare onResolveSizeStart onSizeResolved onMapStart onMapSuccess " +
            "onFetchStart onFetchSuccess onDecodeStart onDecodeSuccess onSuccess 0:onSuccess").split(" "), events)
    }

    @Test fun failingUrlReportsError() {
        assertNull(load(404).drawable)
        assertEquals(listOf("onError", "0:onError"), events.takeLast(2))
    }

    @Test fun newerRequestForViewCancelsOlder() {
        // Both requests fill the same view, so the second cancels the first and sets the image.
        assertNotNull(load(200, 200).drawable)
        assertEquals(listOf("0:onCancel", "1:onSuccess"), events.filter(end::matches))
    }

    /**
     * Clears the holder's static instance by reflection, so each test starts with none.
     */
    private fun resetHolder() = ImageLoaderHolder::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    @Test @Config(application = FactoryApp::class)
    fun holderTakesExplicitFactoryThenApplication() {
        resetHolder()
        val explicit = ImageLoader.create(context)
        ImageLoaderHolder.setImageLoaderFactory { explicit }
        assertSame(explicit, ImageLoaderHolder.getImageLoader(context))
        // With no explicit factory, the holder falls back to the FactoryApp application.
        resetHolder()
        assertSame(ImageLoaderHolder.getImageLoader(context), FactoryApp.made)
    }

    @Test fun holderMakesOneDefaultLoader() {
        resetHolder()
        assertSame(ImageLoaderHolder.getImageLoader(context), ImageLoaderHolder.getImageLoader(context))
    }

    @Test fun cacheIsTwoPercentOfVolumeWithinBounds() {
        // With 4096-byte blocks, 1,000 blocks give 2% of 4,096,000 bytes, which is raised to the
        // 10 MiB floor; 1,000,000 blocks give exactly 81,920,000; 10,000,000 blocks give about 819
        // MB, which is cut to the 250 MiB cap.
        for ((blocks, size) in listOf(1_000 to (10L shl 20), 1_000_000 to 81_920_000L, 10_000_000 to (250L shl 20))) {
            ShadowStatFs.registerStats(File(context.cacheDir, "image_cache"), blocks, 0, 0)
            assertEquals(size, ImageCacheFactory(context)().cache!!.maxSize())
        }
    }

    @Test fun builderLeavesSourceUnchanged() {
        val source = ComponentRegistry()
        val built = ComponentRegistry.Builder(source).addMapper(HttpUrlMapper(), String::class.java).build()
        // The source registry stays empty, while the built one has the mapper.
        assertEquals(0 to 1, source.mappers.size to built.mappers.size)
    }
}
