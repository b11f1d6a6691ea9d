/*
 * Gives background code lazy access to the activity's views, and feeds the theme list through
 * ThemeAdapter, whose rows load their thumbnails with the shared ImageLoader.
 */
package app.themes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.imageloader.ImageLoaderHolder
import app.imageloader.request.ImageRequest

class MainActivityHolder(val activity: Activity) {
    /**
     * The first access builds the adapter and attaches it to the list, so the list has no adapter
     * before then.
     */
    val themeAdapter = lazy {
        ThemeAdapter(activity).also { activity.findViewById<ListView>(R.id.themes).adapter = it }
    }
    val featuredView = lazy<View> { activity.findViewById(R.id.featured) }
    val countView = lazy<View> { activity.findViewById(R.id.count) }
}

/** A row shows the title and the thumbnail; a tap opens the theme's store page. */
class ThemeAdapter(private val activity: Activity) : BaseAdapter() {
    private var items = emptyList<ThemeItem>()

    fun submitList(list: List<ThemeItem>) {
        // Copied so that later changes to the caller's list do not reach the adapter.
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_theme, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.title).text = item.title
        val thumb = view.findViewById<ImageView>(R.id.thumb)
        // Cleared first so that a recycled row never shows the previous item's thumbnail; the new
        // request for the same view also cancels the older load.
        thumb.setImageDrawable(null)
        ImageLoaderHolder.getImageLoader(activity).enqueue(ImageRequest(item.thumb, thumb, null))
        view.setOnClickListener { ThemeState.openStore(activity, item.packageName) }
        return view
    }
}
