/*
 * Refreshes the theme screen on the main thread from ThemeState, and runs when
 * ThemeState.postUpdate posts it. It submits the theme list to the adapter and shows a pending
 * rate prompt once, but only if themes exist. It also formats the download count and shows or
 * hides the featured banner.
 */
package app.themes

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import app.util.IoUtils

class UiUpdater(val host: MainActivityHolder) : Runnable {
    override fun run() {
        // Update theme list display
        synchronized(ThemeState.themes) { host.themeAdapter.value.submitList(ThemeState.themes) }
        if (ThemeState.themes.isNotEmpty()) {
            val activity = host.activity
            // Show rate dialog if pending
            if (ThemeState.showRatePrompt) {
                // The flag is cleared before the dialog is built, so later updates do not show it
                // again.
                ThemeState.showRatePrompt = false
                // Record when the prompt was shown
                activity.getSharedPreferences("FILE_PREFERENCES", Context.MODE_PRIVATE)
                    .edit().putLong("KEY_popup_timestamp", System.currentTimeMillis()).apply()
                // Show dialog
                AlertDialog.Builder(activity)
                    .setTitle("How much do you rate?")
                    .setMessage("Please write about how you feel about this theme with higher ratings, It won't take more than a minute.\n Thanks a lot")
                    .setPositiveButton("Rate Now", RateDialogListener(activity))
                    .setNegativeButton("Ask Later", null)
                    .create().show()
            }
        }
        // Update featured app banner visibility and data
        val featuredView = host.featuredView.value
        val countView = host.countView.value
        // Update download count text (e.g. 2.3 M+)
        run {
            // Both casts assume the views are TextViews; any other view type throws
            // ClassCastException here.
            val countText = countView as TextView
            val dl = ThemeState.downloadCount
            // Examples: 2,345,678 gives "2.3 M+", 1,500 gives "1.5 k+" and 999 gives "999+". %.1f
            // uses the default locale, so the decimal separator can differ.
            val text = if (dl >= 1_000_000) {
                String.format("%.1f", dl / 1_000_000f) + " M+"
            } else if (dl >= 1_000) {
                String.format("%.1f", dl / 1_000f) + " k+"
            } else {
                "$dl+"
            }
            countText.text = text
        }
        // Show featured banner; hide it if the featured app is already installed
        (featuredView as TextView).visibility = View.VISIBLE
        featuredView.text = ThemeState.featuredTitle
        // A null or empty package leaves the banner visible, even when the title is empty.
        if (!ThemeState.featuredPackage.isNullOrEmpty()) {
            if (IoUtils.isInstalled(host.activity, ThemeState.featuredPackage!!)) {
                featuredView.visibility = View.GONE
            }
        }
    }
}
