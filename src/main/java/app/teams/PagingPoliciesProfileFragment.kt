/*
 * Shows a user's paging policies in two lists: the steps of the policy with the smallest rank in
 * the primary list, and every other policy in the custom list. Each resume fetches the policies
 * for the user id held in the arguments, then fetches that user's contact methods, and builds both
 * adapters from the two results. One error text view serves both sections, so later messages are
 * written only when they would not hide an earlier one. The two edit links open the config and
 * list activities with the same user id.
 */
package app.teams

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PagingPolicyAdapter2
import adapters.PolicyAdapter2
import app.activation.PersonalPagingPolicies
import app.activation.QuabeRoContacts
import app.settings.Feature
import app.settings.FilterPrefs
import com.quabero.androidclient.PagingPolicyConfigActivity
import com.quabero.androidclient.PagingPolicyListActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.json.Policy
import com.quabero.androidclient.networking.rest.json.Step

class PagingPoliciesProfileFragment : BaseCursorFragment() {

    private lateinit var progressSpinner: ProgressBar
    private lateinit var primaryRecycler: RecyclerView
    private lateinit var customRecycler: RecyclerView
    private lateinit var errorText: TextView
    private lateinit var userId: String
    private lateinit var primaryHeader: RelativeLayout
    private lateinit var customHeader: RelativeLayout
    private lateinit var separatorLine: LinearLayout
    private lateinit var primaryEdit: TextView
    private lateinit var customEdit: TextView
    private lateinit var primaryAdapter: PagingPolicyAdapter2
    private lateinit var customAdapter: PolicyAdapter2

    companion object {

        /**
         * Bundle key under which newInstance stores the user id and onCreateView reads it back.
         */
        private val USER_ID_KEY = "com.quabero.androidclient.fragments.PagingPoliciesProfileFragment.USER_ID_KEY"

        /**
         * Passing the id through arguments, not a constructor, lets the framework restore it when
         * it recreates the fragment.
         */
        fun newInstance(userID: String): PagingPoliciesProfileFragment {
            val fragment = PagingPoliciesProfileFragment()
            val args = Bundle()
            args.putString(USER_ID_KEY, userID)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, after onCreateView has set userId and the views, so returning from
        // an edit screen reloads the lists.
        PersonalPagingPolicies.fetchPolicies(activity, userId, { call, policiesResponse ->
            if (!isAdded) return@fetchPolicies
            // A null body changes nothing beyond hiding the spinner, so the screen is left without
            // a list or a message.
            val policies = policiesResponse.body()
            progressSpinner.visibility = View.GONE
            if (policies != null) {
                if (policies.isNotEmpty()) {
                    // The custom list is shown only if more than one policy exists, because the
                    // first one after sorting goes to the primary list.
                    customRecycler.visibility = if (policies.size > 1) View.VISIBLE else View.GONE
                    primaryRecycler.visibility = View.VISIBLE
                    // Called only with a non-empty array, which loadContactMethods relies on when
                    // it reads index 0.
                    loadContactMethods(policies)
                } else {
                    progressSpinner.visibility = View.GONE
                    errorText.visibility = View.VISIBLE
                    errorText.text = getString(R.string.no_paging_policies)
                }
            }
        }, { call, t ->
            activity?.run {
                // Views are touched only while the fragment still has an activity.
                progressSpinner.visibility = View.GONE
                errorText.visibility = View.VISIBLE
                errorText.text = getString(R.string.error_retrieving_paging_policies)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile_pp, container, false)
        primaryRecycler = view.findViewById(R.id.primary_pp_list)
        primaryRecycler.layoutManager = LinearLayoutManager(this.context)
        customRecycler = view.findViewById(R.id.custom_pp_list)
        customRecycler.layoutManager = LinearLayoutManager(this.context)
        this.progressSpinner = view.findViewById(R.id.progressBar)
        this.errorText = view.findViewById(R.id.error_tv)
        this.primaryHeader = view.findViewById(R.id.primary_pp_header)
        this.primaryEdit = view.findViewById(R.id.primary_edit)
        this.customHeader = view.findViewById(R.id.custom_pp_header)
        this.customEdit = view.findViewById(R.id.custom_edit)
        this.separatorLine = view.findViewById(R.id.separator_line_view)

        // Always opens the config for the default primary slug, whichever policy sorts first.
        primaryEdit.setOnClickListener({
            val intent = Intent(context, PagingPolicyConfigActivity::class.java)
            intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.POLICY_SLUG", getString(R.string.primary_paging_policy_slug))
            intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.POLICY_NAME", QuabeRoApplication.appContext.getString(R.string.default_ppp))
            intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.SHOULD_SHOW_INFO", true)
            intent.putExtra("com.quabero.androidclient.fragments.PagingPolicyConfigActivity.USER_ID_KEY", userId)
            context?.startActivity(intent)
        })

        customEdit.setOnClickListener({
            val intent = Intent(context, PagingPolicyListActivity::class.java)
            intent.putExtra("com.quabero.androidclient.fragments.PagingPolicyListActivity.USER_ID_KEY", userId)
            startActivity(intent)
        })

        // A missing argument becomes an empty string rather than an exception; the click listeners
        // above read userId only when tapped, so setting it last is enough.
        userId = requireArguments().getString(USER_ID_KEY).orEmpty()

        return view
    }

    private fun loadContactMethods(policies: Array<Policy>) {
        activity?.run {
            // The result drives both lists, so neither adapter exists until this call succeeds.
            QuabeRoContacts.getContactMethods2(activity, this@PagingPoliciesProfileFragment.userId, { call, mdResponse ->
                val contactMethods = mdResponse.body()
                // Maps are keyed by contact method id and keep the server's order; a repeated id
                // keeps the last value.
                val phoneContactMethods: MutableMap<Int, String> = LinkedHashMap()
                val emailContactMethods: MutableMap<Int, String> = LinkedHashMap()
                contactMethods?.let {
                    for (method in it) {
                        // Type matching ignores case, and methods of any other type are dropped.
                        if (method.type.equals("phone", true)) {
                            phoneContactMethods[method.id] = method.value!!
                        } else if (method.type.equals("email", true)) {
                            emailContactMethods[method.id] = method.value!!
                        }
                    }
                }
                if (policies.size > 1) {
                    // Sorts the shared array in place by ascending rank, e.g. ranks 3, 1, 2 become
                    // 1, 2, 3 and the rank-1 policy becomes primary.
                    policies.sortWith(Comparator { a: Policy, b: Policy -> compareValues(a.rank, b.rank) })
                }
                val primaryPolicy = policies[0]
                val primaryPolicySteps = primaryPolicy.steps
                // Null steps skip the primary section entirely, leaving its header hidden.
                primaryPolicySteps?.let {
                    if (primaryPolicySteps.isEmpty()) {
                        errorText.visibility = View.VISIBLE
                        errorText.text = getString(R.string.policy_no_steps)
                    } else {
                        // Copied into a mutable list so an extra step can be appended without
                        // changing the policy's own steps.
                        val intermediateSteps = primaryPolicySteps.toCollection(ArrayList<Step>())
                        // With the time-based feature on and a primary policy other than the
                        // default slug, one extra Step with flags true and false is appended after
                        // the real steps.
                        if (FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.timebasedpagingpolicies.name)
                                && !primaryPolicy.slug.equals(getString(R.string.primary_paging_policy_slug), true)
                        ) {
                            intermediateSteps.add(Step(true, false))
                        }
                        primaryHeader.visibility = View.VISIBLE
                        primaryAdapter = PagingPolicyAdapter2(this, intermediateSteps, primaryPolicy,
                                phoneContactMethods, emailContactMethods,
                                primaryPolicy.slug.equals(getString(R.string.primary_paging_policy_slug), true))
                        primaryRecycler.adapter = primaryAdapter
                    }
                }
                // The custom header stays visible even with no custom policies, so its edit link
                // can offer to add one.
                customHeader.visibility = View.VISIBLE
                separatorLine.visibility = View.VISIBLE
                if (policies.size > 1) {
                    // All policies after the primary, e.g. four policies give indices 1 to 3.
                    val customPolicies = policies.copyOfRange(1, policies.size)
                    customAdapter = PolicyAdapter2(context, customPolicies,
                            phoneContactMethods, emailContactMethods)
                    customRecycler.adapter = customAdapter
                    customRecycler.visibility = View.VISIBLE
                    // errorText is shared with the primary section, so this branch and the one
                    // below keep a no-steps message set above in place.
                    if (primaryPolicySteps?.isEmpty() != true) errorText.visibility = View.GONE
                    customEdit.text = getString(R.string.edit)
                } else {
                    customRecycler.visibility = View.GONE
                    if (primaryPolicySteps?.isEmpty() != true) {
                        errorText.visibility = View.VISIBLE
                        errorText.text = getString(R.string.no_custom_paging_policies)
                    }
                    // With no custom policies the link reads as an add action instead of edit.
                    customEdit.text = getString(R.string.add_lc)
                }
            }, { call, t ->
                errorText.visibility = View.VISIBLE
                // Any contact-method failure leaves both lists unbuilt and shows this message.
                errorText.text = getString(R.string.failed_get_contact_methods)
            })
        }
    }
}
