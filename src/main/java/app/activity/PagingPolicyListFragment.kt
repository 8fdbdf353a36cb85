/*
 * Lists a user's ranked paging policies, fetched on each start, and lets the user reorder them by
 * dragging. onCreateView binds the views and reads the user id, and onStart then fetches the
 * policies. The success callback either shows the empty-state message or fills the RecyclerView
 * with the policies sorted by rank. An adapter data observer switches between the list and the
 * empty message when items change. onDestroyView detaches that observer and drops the adapter, so
 * the next start builds a fresh one.
 */
package app.activity

import adapters.AdapterPolicy
import adapters.PolicyListAdapter
import adapters.ReorderCallback
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activation.PersonalPagingPolicies
import com.quabero.androidclient.R

class PagingPolicyListFragment : Fragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var separator: View
    /**
     * Created on the first successful fetch and reused after that. It is cleared in onDestroyView,
     * so a recreated view gets a new adapter bound to its new RecyclerView.
     */
    private var adapter: PolicyListAdapter? = null
    /**
     * Filled from the fragment arguments in onCreateView, which runs before onStart reads it.
     */
    private lateinit var userId: String

    private val observer = PagingPolicyObserver()

    override fun onStart() {
        super.onStart()

        PersonalPagingPolicies.fetchPolicies(activity, userId, onResponse@{ _, response ->
            val policies = response.body() ?: run {
                activity?.run {
                    errorTextView.visibility = View.VISIBLE
                    errorTextView.text = getString(R.string.no_custom_paging_policies)
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    descriptionTextView.visibility = View.GONE
                    separator.visibility = View.GONE
                }
                return@onResponse
            }

            // A single policy still counts as no custom policies. For example, a response with one
            // policy shows the empty message instead of a one-row list.
            if (policies.isEmpty() || policies.size <= 1) {
                activity?.run {
                    errorTextView.visibility = View.VISIBLE
                    errorTextView.text = getString(R.string.no_custom_paging_policies)
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    descriptionTextView.visibility = View.GONE
                    separator.visibility = View.GONE
                }
            } else {
                errorTextView.visibility = View.GONE
                progressBar.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                descriptionTextView.visibility = View.VISIBLE
                separator.visibility = View.VISIBLE

                // Rank 0 policies are left out of the list. A null slug or name throws here. For
                // example, ranks [0, 2, 1] become [2, 1] and then [1, 2] after sorting.
                val adapterPolicies = policies
                    .filter { it.rank != 0 }
                    .map { AdapterPolicy(it.slug!!, it.name!!, it.rank) }
                    .toMutableList()

                if (adapterPolicies.size > 1) {
                    adapterPolicies.sortWith(PolicyRankComparator())
                }

                // Reuses the existing adapter by replacing its items and redrawing the whole list.
                if (adapter != null) {
                    adapter?.setItems(adapterPolicies)
                    adapter?.notifyDataSetChanged()
                } else {
                    activity?.let {
                        val scopedAdapter = PolicyListAdapter(
                            adapterPolicies,
                            it,
                            userId
                        )

                        adapter = scopedAdapter

                        recyclerView.adapter = scopedAdapter
                        // Registered so that later item changes can switch between the list and
                        // the empty message.
                        recyclerView.adapter?.registerAdapterDataObserver(observer)

                        // Allows drag moves up and down only. A swipe mask of 0 turns swiping off.
                        ItemTouchHelper(ReorderCallback(scopedAdapter, ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0))
                            .attachToRecyclerView(recyclerView)
                    }
                }
            }
        }, { _, _ ->
            activity?.run {
                errorTextView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                recyclerView.visibility = View.GONE
                descriptionTextView.visibility = View.GONE
                separator.visibility = View.GONE
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ppp_list, container, false)

        progressBar = view.findViewById(R.id.progressBar)
        errorTextView = view.findViewById(R.id.error_tv)
        descriptionTextView = view.findViewById(R.id.custom_pp_tv)
        separator = view.findViewById(R.id.description_separator)

        recyclerView = view.findViewById(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Throws if the fragment was created without arguments, so use newInstance. A missing id
        // falls back to an empty string.
        userId = arguments!!.getString(USER_ID_ARG) ?: ""
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters through the RecyclerView's current adapter before the field is cleared.
        recyclerView.adapter?.unregisterAdapterDataObserver(observer)
        adapter = null
    }

    /**
     * Responds only to range-change notifications. Inserts, removals and full data-set changes do
     * not reach this code.
     */
    private inner class PagingPolicyObserver : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)

            activity?.run {
                if (recyclerView.adapter?.itemCount == 0) {
                    errorTextView.visibility = View.VISIBLE
                    errorTextView.text = getString(R.string.no_custom_paging_policies)
                    recyclerView.visibility = View.GONE
                    descriptionTextView.visibility = View.GONE
                    separator.visibility = View.GONE
                } else {
                    errorTextView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    descriptionTextView.visibility = View.VISIBLE
                    separator.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object Factory {

        private const val USER_ID_ARG = "com.quabero.androidclient.fragments.PagingPolicyListFragment.USER_ID_KEY"

        fun newInstance(userID : String): PagingPolicyListFragment {
            val fragment = PagingPolicyListFragment()
            fragment.arguments = Bundle().apply {
                putString(USER_ID_ARG, userID)
            }
            return fragment
        }
    }
}
