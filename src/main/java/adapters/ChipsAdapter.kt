/*
 * Shows each Assignee as a row of chips, one per step, in a list that ObservableListAdapter keeps
 * ordered with the given comparator. createItemViewHolder inflates the data-binding layout and
 * returns a ChipsViewHolder. That holder's bindItem stores the model, builds chip views through
 * ChipViewFactory and swaps them into the row's layout. Tapping a row sends its Assignee to the
 * ChipListener given at construction.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.common.ChipViewFactory
import app.list.ObservableListAdapter
import app.roster.Assignee
import app.ui.binding.ChipsItemBinding
import com.quabero.androidclient.R
import java.util.Comparator
import text.StringCompare

class ChipsAdapter(
        val context: Context,
        comparator: Comparator<Assignee>,
        private val mListener: ChipListener
) : ObservableListAdapter<Assignee>(context, Assignee::class.java, comparator) {

    override fun createItemViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): ObservableListAdapter.ObservableViewHolder<Assignee> {
        val binding = ChipsItemBinding.inflate(inflater, parent, false)
        return ChipsViewHolder(binding, this)
    }

    interface ChipListener {
        fun onChipClicked(chip: Assignee)
    }

    class ChipsViewHolder(
            private val mBinding: ChipsItemBinding,
            private val mAdapter: ChipsAdapter
    ) : ObservableListAdapter.ObservableViewHolder<Assignee>(mBinding.root), View.OnClickListener {
        /**
         * Looked up once per holder; because holders are recycled, addChips empties it before each
         * new set of chips.
         */
        private val chipsLayout = itemView.findViewById<View>(R.id.chips_ll) as LinearLayout
        init {
            itemView.setOnClickListener(this)
        }

        private fun addChips(parentView: LinearLayout , views: ArrayList<View>) {
            parentView.removeAllViews()
            for (view in views)  {
                parentView.addView(view)
            }
        }

        override fun bindItem(item: Assignee) {
            mBinding.model = item
            val views = ArrayList<View>()
            if (mBinding.model != null) {
                var stepCount = 0
                // Steps left after the first two, used as the count on the summary chip: 5 steps
                // give "3 more...", while with 2 steps the loop ends before a summary chip is
                // added.
                var diff = mBinding.model!!.steps.size - 2
                for (step in mBinding.model!!.steps) {
                    // Only the first two steps get their own chip; the rest are summarised
                    if (stepCount == 2) {
                        views.add(ChipViewFactory
                                .inflateChip(
                                        mAdapter.context,
                                        diff.toString() + " more...",
                                        ChipViewFactory.ChipStyle.CS_EMAIL))
                        break
                    }
                    // diff is -1 only when there is exactly one step, so an "unknown" step is
                    // dropped only when it is the sole step; the chip text is the step type and
                    // its style comes from the step value.
                    if (!StringCompare.equalsIgnoreCase(step.type, "unknown") || diff != -1) {
                        views.add(ChipViewFactory
                                .inflateChip(
                                        mAdapter.context,
                                        step.type,
                                        ChipViewFactory.styleForKind(step.value)))
                    }
                    stepCount = stepCount + 1
                }
                addChips(chipsLayout, views)
            }
        }

        /**
         * Needs bindItem to have set the model first, as the !! throws otherwise.
         */
        override fun onClick(v: View) {
            mAdapter.mListener.onChipClicked(mBinding.model!!)
        }
    }
}
