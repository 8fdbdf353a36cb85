/*
 * Caches the views of one integration event row, each looked up by id once when the holder is
 * built. The header fields at the end match those of AlertViewHolder and ChatTextViewHolder by id
 * and type, so a shared header layout fits all three.
 */
package app.incidents.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quabero.androidclient.R

class IntegrationViewHolder(view: View): BaseViewHolder(view) {
    val messageText: TextView = view.findViewById<TextView>(R.id.message_text)
    val titleText: TextView = view.findViewById<TextView>(R.id.title_tv)
    val fuzzyTime: TextView = view.findViewById<TextView>(R.id.fuzzy_time_tv)
    /**
     * integrationLogo and integrationLogoView both look up integration_logo_iv, so they refer to
     * the same ImageView. A change made through either one shows on that single view.
     */
    val integrationLogo: ImageView = view.findViewById<ImageView>(R.id.integration_logo_iv)
    val moreInfoButton: TextView = view.findViewById<TextView>(R.id.more_info_btn)
    val integrationLogoFrame: FrameLayout = view.findViewById<FrameLayout>(R.id.integration_logo_frame)
    val integrationLogoContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.integration_logo_container_ll)
    val integrationCreatedIcon: ImageView = view.findViewById<ImageView>(R.id.integration_created_iv)
    val integrationFailedIcon: ImageView = view.findViewById<ImageView>(R.id.integration_failed_iv)
    val integrationLogoView: ImageView = view.findViewById<ImageView>(R.id.integration_logo_iv)
    val prText: TextView = view.findViewById<TextView>(R.id.pr_text)

    val headerContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.header_container_ll)

    val skipHeaderContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.skip_header_container_ll)
    val skippedCountText: TextView = view.findViewById<TextView>(R.id.skipped_count_text)

    val dateHeaderContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.date_header_container_ll)
    val dateHeaderText: TextView = view.findViewById<TextView>(R.id.date_header_tv)
}
