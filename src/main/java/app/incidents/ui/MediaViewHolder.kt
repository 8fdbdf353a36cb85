/*
 * Abstract base that looks up the image placeholder and content image views for chat rows. Its
 * initializers run before a subclass's, so every subclass layout must contain these ids.
 */
package app.incidents.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quabero.androidclient.R

abstract class MediaViewHolder(view: View): BaseViewHolder(view) {
    val placeholderImage: ImageView = view.findViewById<ImageView>(R.id.image_placeholder_iv)
    val imageTitle: TextView = view.findViewById<TextView>(R.id.image_title_tv)
    val imageDetails: TextView = view.findViewById<TextView>(R.id.image_details_tv)
    val placeholderLayout: LinearLayout = view.findViewById<LinearLayout>(R.id.image_placeholder_ll)
    val contentImage: ImageView = view.findViewById<ImageView>(R.id.content_iv)
}
