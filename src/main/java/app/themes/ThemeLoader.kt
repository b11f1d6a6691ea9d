package app.themes

import android.util.Base64
import app.util.IoUtils
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Runs off the main thread; every path ends in ThemeState.postUpdate,
 * so the UI is refreshed even when no new data arrives.
 */
class ThemeLoader(val host: MainActivityHolder) : Runnable {

    override fun run() {
        val cacheFile = File(host.activity.cacheDir, "cplao.txt")
        // Fetch from the network only when it is available
        var json: String = if (IoUtils.isNetworkAvailable(host.activity)) {
            try {
                val url = System.getProperty("themes.feed", "https://themes.example/cplao.json")
                URL(url).readText(Charsets.UTF_8)
            } catch (ignored: Exception) { "" }
        } else ""
        val fetched = json

        // Offline and any fetch exception both leave an empty string here, which sends the code to
        // the cache; with no cache file, the current state is shown unchanged.
        if (json.isNullOrEmpty()) {
            if (!cacheFile.exists()) {
                ThemeState.postUpdate(ThemeState, host); return
            }
            // fallback to cache
            json = cacheFile.readText(Charsets.UTF_8)
        }
        // The cache file itself may be empty.
        if (json.isNullOrEmpty()) { ThemeState.postUpdate(ThemeState, host); return }

        // Parse JSON and update state
        val activity = host.activity
        val data = try { JSONObject(json) } catch (_: Exception) { ThemeState.postUpdate(ThemeState, host); return }
        if (json == fetched) cacheFile.writeText(json, Charsets.UTF_8)
        // Parse featured app (Base64-encoded pair separated by "^")
        try {
            val encoded = data.optString("cplao", "")
            val decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            val parts = decoded.split("^")
            // Only an exact two-part value is used; otherwise the previous featured title and
            // package stay.
            if (parts.size == 2) {
                ThemeState.featuredTitle = parts[0]
                ThemeState.featuredPackage = parts[1]
            }
        } catch (_: Exception) { }
        // Parse theme list
        val arr = data.optJSONArray("themes"); val themesList = ArrayList<ThemeItem>()
        val ownPkg = activity.packageName
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val item = ThemeItem(
                    obj.optString("title"), obj.optString("pack"),
                    obj.optString("thumb"), obj.optLong("time")
                )
                // The entry for this app's own package only supplies the download count and is
                // never listed; already installed themes are left out too.
                if (item.packageName == ownPkg) {
                    ThemeState.downloadCount = obj.optInt("dl_count")
                } else if (!IoUtils.isInstalled(activity, item.packageName)) {
                    themesList.add(item)
                }
            }
            // Sort themes
            if (themesList.size > 1) themesList.sortWith(ThemeItemComparator())
            // The shared list is replaced only when a "themes" array exists; without one, the
            // previous list stays.
            synchronized(ThemeState.themes) { ThemeState.themes.clear(); ThemeState.themes.addAll(themesList) }
        }
        // Schedule UI update on main thread
        ThemeState.postUpdate(ThemeState, host)
    }
}
