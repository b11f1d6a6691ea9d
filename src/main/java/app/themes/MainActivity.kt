/*
 * Sets up the theme screen: decides whether to prompt for a rating, wires up the featured banner
 * and the menu, and starts ThemeLoader on a background thread.
 */
package app.themes

import android.app.Activity
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.PopupMenu

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prompt for a rating when never rated and not prompted in the last day.
        val prefs = getSharedPreferences("FILE_PREFERENCES", MODE_PRIVATE)
        // A missing popup timestamp reads as 0, so the elapsed time is far over a day and the
        // prompt shows, unless a rate timestamp exists.
        ThemeState.showRatePrompt = !prefs.contains("KEY_rate_timestamp") &&
            System.currentTimeMillis() - prefs.getLong("KEY_popup_timestamp", 0) > DateUtils.DAY_IN_MILLIS
        findViewById<View>(R.id.featured).setOnClickListener {
            val pkg = ThemeState.featuredPackage
            // The banner does nothing until a featured package is known.
            if (!pkg.isNullOrEmpty()) ThemeState.openStore(this, pkg)
        }
        findViewById<View>(R.id.menu_button).setOnClickListener { button ->
            val popup = PopupMenu(this, button)
            popup.menuInflater.inflate(R.menu.main, popup.menu)
            popup.setOnMenuItemClickListener(MenuClickListener(R.id.rate, this, R.id.policy))
            popup.show()
        }
        Thread(ThemeLoader(MainActivityHolder(this))).start()
    }
}
