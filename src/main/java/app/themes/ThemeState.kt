/*
 * Process-wide state for the theme screen. ThemeLoader fills it from the feed, and UiUpdater reads
 * it on the main thread. postUpdate links the two by queuing a UiUpdater on the main looper. Both
 * classes lock on the themes list itself.
 */
package app.themes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

object ThemeState {
    var downloadCount = 500
    var featuredTitle: String? = ""
    var featuredPackage: String? = ""
    val themes = mutableListOf<ThemeItem>()
    var showRatePrompt = false

    fun postUpdate(state: ThemeState, host: MainActivityHolder) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(UiUpdater(host))
    }

    /**
     * Falls back to the web store URL only when launching the market URI throws.
     */
    fun openStore(activity: Activity, pkgName: String) {
        try {
            val uri = Uri.parse("market://details?id=$pkgName")
            val marketIntent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(marketIntent)
        } catch (e: Exception) {
            val url = "https://play.google.com/store/apps/details?id=$pkgName"
            val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(fallback)
        }
    }
}
