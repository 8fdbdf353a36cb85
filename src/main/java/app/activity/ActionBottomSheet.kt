/*
 * Shows a bottom sheet with a title and a caller-filled list of actions, plus factory helpers that
 * build the rows to put in it. A caller builds the sheet through newInstance with a title and a
 * configuration block. When the view is created, the sheet sets the title and hands the actions
 * container to that block. The block fills the container with views made by createAction,
 * createSectionHeader and createStateAction.
 */
package app.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.VOBottomSheetAction
import java.lang.ref.WeakReference

internal class ActionBottomSheet: BottomSheetDialogFragment() {

    private var title : String? = null
    /**
     * Set only through newInstance and read once in onCreateView, so it must be set before the
     * fragment's view is created.
     */
    private var configurationBlock : ((LinearLayout?, WeakReference<ActionBottomSheet>) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so layout params from the layout's root element are not
        // applied.
        val view = inflater.inflate(R.layout.bottom_sheet_with_title, null)

        val titleTv = view?.findViewById<TextView>(R.id.sheet_title_view)
        titleTv?.text = title

        // The container may be null if the layout lacks that id. The sheet is passed as a weak
        // reference, so the block can reach it, for example to dismiss it, without holding a
        // strong reference.
        configurationBlock?.invoke(view?.findViewById(R.id.actions_container_layout), WeakReference(this))

        return view
    }

    override fun dismiss() {
        // Swallows the IllegalStateException that DialogFragment.dismiss can throw, for example
        // after the host has saved its state.
        try {
            super.dismiss()
        } catch (e: java.lang.IllegalStateException) { }
    }

    companion object Factory {

        fun newInstance(
                title: String,
                configurationBlock : (LinearLayout?, WeakReference<ActionBottomSheet>) -> Unit
        ): ActionBottomSheet {
            return ActionBottomSheet().apply {
                this.configurationBlock = configurationBlock
                this.title = title
            }
        }

        fun createAction(context: Context
                         , title: String
                         , subtitle: String
                         , displayImage: Int?
                         , isEnabled: Boolean = true
        ): VOBottomSheetAction {
            return VOBottomSheetAction(context, title, subtitle, displayImage, isEnabled)
        }

        fun createSectionHeader(context: Context, title: String): TextView {
            val inflater = LayoutInflater.from(context)
            val sectionHeaderView = inflater.inflate(R.layout.bottom_sheet_section, null)
            // The root of bottom_sheet_section must itself be a TextView, otherwise this cast
            // throws ClassCastException.
            val titleView = sectionHeaderView as TextView
            titleView.text = title
            return titleView
        }

        fun createStateAction(context: Context, title: String, isChecked: Boolean): View {
            val inflater = LayoutInflater.from(context)
            val stateActionView = inflater.inflate(R.layout.bottom_sheet_state_action, null)
            // The lookups are nullable, so a missing title or checkbox id leaves that part unset
            // instead of throwing.
            stateActionView.findViewById<TextView?>(R.id.action_title_text_view)?.run {
                text = title
            }

            stateActionView.findViewById<CheckBox?>(R.id.check_box)?.run {
                this.isChecked = isChecked
            }
            return stateActionView
        }
    }
}
