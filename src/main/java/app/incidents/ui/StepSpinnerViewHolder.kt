/*
 * Holds the views of one spinner-based step row. The step count, separator, steps layout, time
 * label and builder-items ids match those of the step-builder row.
 */
package app.incidents.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.quabero.androidclient.R
import androidx.recyclerview.widget.RecyclerView

class StepSpinnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Private fields are still resolved at construction, so text_container_ll and
     * first_sub_spinner must exist in the inflated layout.
     */
    private val textContainer: LinearLayout = view.findViewById(R.id.text_container_ll)
    val stepCount: TextView = view.findViewById(R.id.step_count_tv)
    val separatorLine: LinearLayout= view.findViewById(R.id.separator_line_view)
    val stepsLayout: LinearLayout= view.findViewById(R.id.steps_ll)
    val timeLabel: TextView= view.findViewById(R.id.time_lbl)
    val builderItemsLayout: LinearLayout= view.findViewById(R.id.builder_items_ll)
    private val firstSubSpinner: Spinner = view.findViewById(R.id.first_sub_spinner)
}
