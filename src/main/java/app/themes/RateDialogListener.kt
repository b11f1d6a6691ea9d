/*
 * On a button click, opens this app's store page through the market scheme and records the time in
 * FILE_PREFERENCES. If either step throws, it opens the web store page instead.
 */
package app.themes

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

class RateDialogListener(val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        try {
            // Open Play Store page for this app
            val marketUri = Uri.parse("market://details?id=" + activity.packageName)
            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
            // The timestamp is saved only after startActivity returns, so a failed market launch
            // records nothing.
            activity.startActivity(marketIntent)
            // Record the rating timestamp
            activity.getSharedPreferences("FILE_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putLong("KEY_rate_timestamp", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            // Fallback to web URL
            val webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
            val webIntent = Intent(Intent.ACTION_VIEW, webUri)
            activity.startActivity(webIntent)
        }
    }
}
