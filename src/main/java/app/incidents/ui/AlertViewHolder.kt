/*
 * Holds references to the child views of one alert row, each looked up by id once when the holder
 * is built, so binding code can set text and visibility without searching the view tree again. The
 * property initializers run top to bottom after the BaseViewHolder constructor, and every lookup
 * is made on the view passed in. The last five properties use the same ids and types as the header
 * fields of ChatTextViewHolder and IntegrationViewHolder, so one header layout can serve all three
 * row kinds.
 */
package app.incidents.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R

/**
 * Each property has a non-null type. If the layout lacks one of these ids, the lookup gives null
 * and construction throws at once instead of failing later at bind time.
 */
class AlertViewHolder(view: View): BaseViewHolder(view) {
    val textContainer: RelativeLayout = view.findViewById<RelativeLayout>(R.id.text_container_rl)

    val integrationLogo: ImageView = view.findViewById<ImageView>(R.id.integration_logo_iv)

    val alertTitle: TextView = view.findViewById<TextView>(R.id.alert_title_tv)
    val fuzzyTime: TextView = view.findViewById<TextView>(R.id.fuzzy_time_tv)

    val alertLevel: TextView = view.findViewById<TextView>(R.id.alert_level_tv)
    val alertDescription: TextView = view.findViewById<TextView>(R.id.alert_description_tv)
    val alertMessage: TextView = view.findViewById<TextView>(R.id.alert_message_tv)
    val alertIncidentNumber: TextView = view.findViewById<TextView>(R.id.alert_incident_number_tv)

    val slash: TextView = view.findViewById<TextView>(R.id.slash_tv)
    val alertAnnotations: TextView = view.findViewById<TextView>(R.id.alert_annotations_tv)
    val alertAnnotationSection: LinearLayout = view.findViewById<LinearLayout>(R.id.alert_annotation_section)

    /**
     * The three numbered slots each pair a container with a label and a text, giving room for
     * exactly three extra messages. Showing a fourth needs new ids in the layout and new
     * properties here.
     */
    val extraMessageContainer1: LinearLayout = view.findViewById(R.id.alert_extra_message_container_1_ll)
    val extraMessageLabel1: TextView = view.findViewById(R.id.alert_extra_message_label_1_tv)
    val extraMessageText1: TextView = view.findViewById(R.id.alert_extra_message_text_1_tv)

    val extraMessageContainer2: LinearLayout = view.findViewById(R.id.alert_extra_message_container_2_ll)
    val extraMessageLabel2: TextView = view.findViewById(R.id.alert_extra_message_label_2_tv)
    val extraMessageText2: TextView = view.findViewById(R.id.alert_extra_message_text_2_tv)

    val extraMessageContainer3: LinearLayout = view.findViewById(R.id.alert_extra_message_container_3_ll)
    val extraMessageLabel3: TextView = view.findViewById(R.id.alert_extra_message_label_3_tv)
    val extraMessageText3: TextView = view.findViewById(R.id.alert_extra_message_text_3_tv)

    val extraUrlContainer: LinearLayout = view.findViewById(R.id.alert_extra_url_container_ll)
    val extraUrlText: TextView = view.findViewById(R.id.alert_extra_url_tv)

    val debugSection: LinearLayout = view.findViewById<LinearLayout>(R.id.alert_debug_section)
    val debugRoomSection: LinearLayout = view.findViewById<LinearLayout>(R.id.alert_debug_room_section)

    val debugText: TextView = view.findViewById<TextView>(R.id.alert_debug_tv)

    val headerContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.header_container_ll)
    val skipHeaderContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.skip_header_container_ll)
    val skippedCountText: TextView = view.findViewById<TextView>(R.id.skipped_count_text)
    val dateHeaderContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.date_header_container_ll)
    val dateHeaderText: TextView = view.findViewById<TextView>(R.id.date_header_tv)
}
