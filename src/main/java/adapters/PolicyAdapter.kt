/*
 * Shows policies as Assignee rows in an ObservableListAdapter sorted by the given comparator, each
 * inflated through a data-binding layout. A PolicyViewHolder stores the bound Assignee and sends
 * taps to the PolicyListener. A tap on the row becomes onPolicyClick, and a tap on the
 * select_all_ic button becomes onPolicyAction.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import app.list.ObservableListAdapter
import app.roster.Assignee
import app.ui.binding.PoliciesPickerPolicyBinding
import com.quabero.androidclient.R
import java.util.Comparator

class PolicyAdapter(
        context: Context,
        comparator: Comparator<Assignee>,
        private val mListener: PolicyListener
) : ObservableListAdapter<Assignee>(context, Assignee::class.java, comparator) {

    override fun createItemViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): ObservableListAdapter.ObservableViewHolder<Assignee> {
        val binding = PoliciesPickerPolicyBinding.inflate(inflater, parent, false)
        return PolicyViewHolder(binding, this)
    }

    interface PolicyListener {
        fun onPolicyClick(policy: Assignee)
        fun onPolicyAction(view: View, policy: Assignee)
    }

    class PolicyViewHolder(
            private val mBinding: PoliciesPickerPolicyBinding,
            private val mAdapter: PolicyAdapter
    ) : ObservableListAdapter.ObservableViewHolder<Assignee>(mBinding.root), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
            // The holder listens on both the row and this button, so onClick tells them apart by
            // view id.
            val kebabButton = itemView.findViewById<ImageButton>(R.id.select_all_ic)
            kebabButton.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            when (view.id) {
                // The tapped view is passed along with the model; both branches need bindItem to
                // have set the model first, as the !! throws otherwise.
                R.id.select_all_ic -> mAdapter.mListener.onPolicyAction(view, mBinding.model!!)
                else -> mAdapter.mListener.onPolicyClick(mBinding.model!!)
            }
        }

        override fun bindItem(item: Assignee) {
            mBinding.model = item
        }
    }
}
