/*
 * Tests the theme screen against a MockWebServer feed: filtering and ordering of the list, offline
 * use of the cached feed, the forms of the download count, the featured banner, the rate prompt
 * and the menu. Each start serves one feed response and builds a fresh MainActivity; ThemeState is
 * shared, and only its theme list is cleared before each test.
 */
package app.themes

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Runs the main looper until [done] holds, for at most ten seconds. */
fun idleUntil(done: () -> Boolean) {
    // Idling and sleeping in turns lets background threads post work that the main looper then
    // runs; after ten seconds the loop returns without failing.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class ThemesTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before fun reset() {
        ThemeState.themes.clear()
        // Points the feed URL setting at the mock server.
        System.setProperty("themes.feed", server.url("/cplao.json").toString())
    }

    @After fun stop() = server.shutdown()

    /**
     * A feed entry whose title and package are both pack, with an empty thumb and 7 downloads.
     */
    private fun entry(pack: String, time: Long = 0) =
        """{"title":"$pack","pack":"$pack","thumb":"","time":$time,"dl_count":7}"""

    /**
     * cplao holds the featured entry in the form the app reads; with the default value, the tests
     * below expect the banner Title and the package p.f.
     */
    private fun feed(vararg entries: String, cplao: String = "VGl0bGVecC5m") =
        """{"cplao":"$cplao","themes":[${entries.joinToString(",")}]}"""

    /** Starts MainActivity on the feed [body] and waits for the loader's update; gives the rows' titles. */
    private fun start(body: String = "{}"): List<String> {
        server.enqueue(MockResponse().setBody(body))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.themes)
        // The adapter appears once the loader's UI update first touches it, so this waits until
        // the feed has been handled.
        idleUntil { list.adapter != null }
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as ThemeItem).title }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun started() = shadowOf(activity).nextStartedActivity?.data.toString()
    private fun install(pkg: String) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    @Test fun startListsFeedNewestFirstWithoutOwnAndInstalled() {
        install("p.installed")
        // The app's own package app.themes and the installed p.installed are dropped; the rest
        // sort newest first, p.new (2) before p.old (1).
        assertEquals(listOf("p.new", "p.old"),
            start(feed(entry("app.themes"), entry("p.old", 1), entry("p.installed", 3), entry("p.new", 2))))
        val list = activity.findViewById<ListView>(R.id.themes)
        list.adapter.getView(0, null, list).performClick()
        assertEquals("market://details?id=p.new", started())
    }

    @Test fun offlineReadsCacheAndFeedWithoutThemesKeepsList() {
        start(feed(entry("p.a")))
        // A feed that cannot be read leaves the list from the previous start.
        assertEquals(listOf("p.a"), start("x"))
        ThemeState.themes.clear()
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Offline, the list comes back from cplao.txt in the cache directory, written by the
        // earlier online load.
        assertEquals(listOf("p.a"), start())
        File(activity.cacheDir, "cplao.txt").writeText("{}")
        // A cached feed with no themes leaves the list as it was.
        assertEquals(listOf("p.a"), start())
    }

    @Test fun countForms() {
        start(feed(entry("app.themes")))
        assertEquals("7+", text(R.id.count))
        // 2,345,678 shows one decimal in millions and 1,500 one decimal in thousands, while a
        // small count such as 7 shows as it is, each with a plus.
        for ((count, shown) in listOf(2_345_678 to "2.3 M+", 1_500 to "1.5 k+")) {
            ThemeState.downloadCount = count
            UiUpdater(MainActivityHolder(activity)).run()
            assertEquals(shown, text(R.id.count))
        }
    }

    @Test fun featuredBannerShowsOpensAndHides() {
        start(feed(entry("p.a")))
        assertEquals("Title", text(R.id.featured))
        activity.findViewById<View>(R.id.featured).performClick()
        assertEquals("market://details?id=p.f", started())
        install("p.f")
        // Once p.f is installed, a feed with another cplao value leaves the banner hidden.
        start(feed(entry("p.a"), cplao = "YV5iXmM="))
        assertEquals("Title", text(R.id.featured))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.featured).visibility)
    }

    @Test fun ratePromptOnceAndRateNowWithWebFallback() {
        start(feed(entry("p.a")))
        val prefs = activity.getSharedPreferences("FILE_PREFERENCES", Context.MODE_PRIVATE)
        // The first start showed the prompt and stored when it did so.
        assertTrue(prefs.contains("KEY_popup_timestamp"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ShadowAlertDialog.reset()
        start()
        // A second start within a day shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=app.themes", started())
        assertTrue(prefs.contains("KEY_rate_timestamp"))
        // Even with the popup time removed, the stored rate timestamp keeps the prompt away.
        prefs.edit().remove("KEY_popup_timestamp").commit()
        start(feed(entry("p.a")))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val web = "https://play.google.com/store/apps/details?id=app.themes"
        // With activity checks on and only the web page resolvable, the rate action falls back to
        // the Play Store web address.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), ResolveInfo())
        RateDialogListener(activity).onClick(null, 0)
        assertEquals(web, started())
    }

    @Test fun menuHasRateAndPolicy() {
        start()
        activity.findViewById<View>(R.id.menu_button).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(2, popup.menu.size())
        // A null item is not handled, so the listener returns false.
        assertFalse(MenuClickListener(R.id.rate, activity, R.id.policy).onMenuItemClick(null))
        // Picking the policy item opens the policy page.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.policy))
        assertEquals("https://themes.example/policy.htm", started())
    }
}
