/*
 * Handles popup menu clicks by comparing the item id with the two ids given at construction. One
 * id opens this app's store page, and the other opens a policy page in a browser.
 */
package app.themes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.PopupMenu

class MenuClickListener(val rateItemId: Int, val activity: Activity, val policyItemId: Int) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item == null) return false
        val itemId = item.itemId
        if (itemId == rateItemId) {
            // Rate app: open own Play Store page
            ThemeState.openStore(activity, activity.packageName)
        } else if (itemId == policyItemId) {
            // Open privacy policy webpage
            try {
                val url = "https://themes.example/policy.htm"
                val browseIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                activity.startActivity(browseIntent)
            } catch (ignored: Exception) { }
        }
        // Returns true for any non-null item, even one that matches neither id, and even when
        // starting the browser threw.
        return true
    }
}
