/*
 * Holds the views of one step in a step-builder list, looked up by id at construction. It extends
 * RecyclerView.ViewHolder directly and uses plain Kotlin properties without @JvmField, so Java
 * callers read them through getters.
 */
package app.incidents.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quabero.androidclient.R
import androidx.recyclerview.widget.RecyclerView

class StepBuilderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textContainer: LinearLayout = view.findViewById(R.id.text_container_ll)
    val stepCount: TextView = view.findViewById(R.id.step_count_tv)
    val separatorLine: LinearLayout= view.findViewById(R.id.separator_line_view)
    val stepsLayout: LinearLayout= view.findViewById(R.id.steps_ll)
    val timeLabel: TextView= view.findViewById(R.id.time_lbl)
    val builderItemsLayout: LinearLayout= view.findViewById(R.id.builder_items_ll)
    /**
     * This is private, so only this class can reach it. The lookup still runs, though, so the
     * layout must contain content_wrapper.
     */
    private val contentWrapper: LinearLayout = view.findViewById(R.id.content_wrapper)
    val addStepButton: Button = view.findViewById(R.id.add_step_btn)
}
