/*
 * Runs the app end to end under Robolectric: starts MainActivity, waits until every visible row
 * has a thumbnail, prints the count, the banner and the rows, and saves a screenshot of the
 * window.
 */
package app.themes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start (README): launches MainActivity, lets the feed and thumbnails load, prints the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.themes)
        // A lambda, so that the rows are read again on each check as the list fills in.
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        val thumbSet = { row: View -> row.findViewById<ImageView>(R.id.thumb).drawable != null }
        // After ten seconds idleUntil returns anyway, so the prints show whatever had loaded by
        // then.
        idleUntil { rows().isNotEmpty() && rows().all(thumbSet) }
        val banner = activity.findViewById<TextView>(R.id.featured)
        println("Downloads: " + activity.findViewById<TextView>(R.id.count).text)
        println("Banner: " + banner.text + if (banner.visibility == View.VISIBLE) " (visible)" else " (hidden)")
        for (row in rows()) {
            println("Theme: " + row.findViewById<TextView>(R.id.title).text + ", thumbnail " + if (thumbSet(row)) "set" else "not set")
        }
        val view = activity.window.decorView
        // Draws the laid-out window at its own size; the file path is relative to the working
        // directory.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
