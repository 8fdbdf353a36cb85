/*
 * Holds the title, subtitle and icon views looked up once from a RelativeLayout row, so binding
 * code can reuse them.
 */
package adapters

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quabero.androidclient.R

class TitleSubtitleViewHolder(view: RelativeLayout) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title_tv)
    val subtitleView: TextView = view.findViewById(R.id.subtitle_tv)
    val iconView: ImageView = view.findViewById(R.id.icon_image)
}
