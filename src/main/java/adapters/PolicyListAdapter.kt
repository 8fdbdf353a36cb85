/*
 * Shows personal paging policies in a RecyclerView, where each row can be swiped from its right
 * edge to reveal a delete area. Binding stores each row's slug and name as view tags. A tap on the
 * row reads those tags back to open the config activity, and a tap on the revealed area asks for
 * confirmation before the policy is deleted on the server. moveItem reorders the items list
 * locally, then sends the whole ranked order to the server, with the primary policy pinned at rank
 * 0.
 */
package adapters

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import app.activation.PersonalPagingPolicies

import com.quabero.androidclient.PagingPolicyConfigActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.networking.rest.PersonalPagingPoliciesService
import com.quabero.androidclient.widgets.VOSwipeLayout

class PolicyListAdapter(dataSet: MutableList<AdapterPolicy>, private val activity: Activity, private val userId: String) : RecyclerView.Adapter<PolicyListAdapter.PolicyViewHolder>(), ReorderableAdapter {
    /**
     * The list is held by reference. getItems hands out that same list, and setItems replaces it
     * without calling any notify method, so the shown rows change only on the next notify call.
     */
    private var items: MutableList<AdapterPolicy> = dataSet

    fun getItems(): MutableList<AdapterPolicy> {
        return items
    }

    fun setItems(items: MutableList<AdapterPolicy>) {
        this.items = items
    }

    private fun openPolicy(view: View) {
        // Both tags are set on itemContainer in onBindViewHolder; the casts throw if the clicked
        // view was not bound there.
        val policySlug = view.getTag(R.id.item_container_ll) as String
        val policyName = view.getTag(R.id.name_tv) as String

        val intent = Intent(activity, PagingPolicyConfigActivity::class.java)
        intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.POLICY_SLUG", policySlug)
        intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.POLICY_NAME", policyName)
        intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.SHOULD_SHOW_INFO", false)
        intent.putExtra("com.quabero.androidclient.PagingPolicyConfigActivity.CAN_DELETE_POLCIY", true)
        intent.putExtra("com.quabero.androidclient.fragments.PagingPolicyConfigActivity.USER_ID_KEY", userId)
        activity.startActivity(intent)
    }

    private fun onDeleteClicked(adapterPolicy: AdapterPolicy, holder: PolicyViewHolder, view: View) {
        // The tag is "<slug>:<position>"; the position is looked up again from the item
        val policyTag = view.getTag(R.id.delete_btn) as String
        val tagSplit = policyTag.split(":")
        val policyId = tagSplit[0]

        // indexOf relies on AdapterPolicy equality. The position is only passed through to
        // deletePolicy, which ignores it and finds the row by slug instead.
        confirmDelete(policyId, items.indexOf(adapterPolicy), holder)
    }

    fun confirmDelete(policyId: String, position: Int, viewHolder: PolicyViewHolder) {
        // The theme follows the app's dark-theme flag, read each time a dialog opens. Yes goes to
        // deletePolicy and no closes the row's swipe layout.
        val themeId = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        ThemedAlertBuilder(activity, themeId)
                .setMessage(activity.getString(R.string.delete_policy_message))
                .setTitle(activity.getString(R.string.delete_policy))
                .setPositiveButton(android.R.string.yes) { dialog, i -> deletePolicy(policyId, position, viewHolder, dialog, i) }
                .setNegativeButton(android.R.string.no) { dialog, i -> cancelDelete(viewHolder, dialog, i) }
                .create().show()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PolicyViewHolder {
        // attachToRoot is false because RecyclerView attaches each row itself.
        val view = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_ppp, parent, false)
        // The activity is passed as context so the holder can pick the name color.
        return PolicyViewHolder(view, activity)
    }

    override fun onBindViewHolder(holder: PolicyViewHolder, position: Int) {
        val adapterPolicy = items[position]
        holder.nameView.text = adapterPolicy.name
        holder.itemContainer.setTag(R.id.name_tv, adapterPolicy.name)
        holder.itemContainer.setTag(R.id.item_container_ll, adapterPolicy.slug)
        holder.itemContainer.setOnClickListener { view -> openPolicy(view) }
        // Slug "team-a" at position 2 gives "team-a:2". Only the slug part is read later, since
        // the position part goes stale once rows move without being rebound.
        holder.bottomWrapper.setTag(R.id.delete_btn, adapterPolicy.slug + ":" + position)
        // Listeners are set again on every bind, so a recycled holder always acts on the item it
        // currently shows. The lambda captures the item, not its position.
        holder.bottomWrapper.setOnClickListener { view -> onDeleteClicked(adapterPolicy, holder, view) }
    }

    override fun moveItem(from: Int, to: Int) {
        // For [A,B,C,D], moveItem(0,2) gives [B,C,A,D]; notifyItemMoved animates the change
        // without rebinding.
        val item = items.removeAt(from)
        items.add(to, item)
        notifyItemMoved(from, to)

        // For items [B,C,A] the ranks are (0, primary slug), (1,B), (2,C), (3,A). Every item is
        // sent, in its current local order.
        val ranks = mutableListOf<PersonalPagingPoliciesService.Rank>()
        //If the order is 0, then it's the default policy, so we add it manually at the top
        ranks.add(PersonalPagingPoliciesService.Rank(0, activity.getString(R.string.primary_paging_policy_slug)))
        var i = 1
        items.forEach { policy ->
            ranks.add(PersonalPagingPoliciesService.Rank(i, policy.slug))
            i++
        }
        val order = PersonalPagingPoliciesService.PolicyOrder(ranks.toTypedArray())

        // On success all rows are rebound, which refreshes the slug:position tags. On failure only
        // a toast shows and the local order stays moved.
        PersonalPagingPolicies.reorderPolicies(order, activity, userId, { call, response ->
            notifyDataSetChanged()
        }, { call, t -> ToastHelper.makeToast(activity, activity.getString(R.string.failed_to_reorder), 0).show() })
    }

    private fun deletePolicy(policyId: String, position: Int, viewHolder: PolicyViewHolder, dialog: DialogInterface, i: Int) {
        // The row is removed only after the server confirms, at the index its slug has when the
        // reply arrives.
        PersonalPagingPolicies.deletePolicy(policyId, activity, userId, { call, response ->
            val index = items.indexOfFirst { it.slug == policyId }
            if (index != -1) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
            // The swipe layout is closed with animation only on success; on failure it stays open
            // and a toast shows.
            viewHolder.swipeLayout.close(true)
        }, { call, t -> ToastHelper.makeToast(activity, activity.getString(R.string.failed_to_delete_policy), 0).show() })
    }

    private fun cancelDelete(viewHolder: PolicyViewHolder, dialog: DialogInterface, i: Int) {
        viewHolder.swipeLayout.close(true)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class PolicyViewHolder(view: View, context: Context) : RecyclerView.ViewHolder(view) {
        val itemContainer: LinearLayout
        val bottomWrapper: LinearLayout
        val swipeLayout: SwipeLayout
        val nameView: TextView

        init {
            bottomWrapper = view.findViewById(R.id.bottom_wrapper_right) as LinearLayout
            // The field is typed SwipeLayout, so VOSwipeLayout is assigned through that type.
            swipeLayout = view.findViewById(R.id.paging_policy_list_swipe) as VOSwipeLayout
            swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
            // In LayDown mode the right-hand wrapper lies beneath the row and is uncovered by
            // dragging from the right edge.
            swipeLayout.addDrag(SwipeLayout.SwipeEdge.Right, view.findViewById(R.id.bottom_wrapper_right) as View)
            // Every callback is empty, so swipe events trigger nothing beyond the layout's own
            // behaviour.
            swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
                override fun onOpen(layout: SwipeLayout) {}
                override fun onStartOpen(layout: SwipeLayout) {}
                override fun onStartClose(layout: SwipeLayout) {
                }

                override fun onUpdate(layout: SwipeLayout, topx: Int, sensitivity: Int) {}
                override fun onClose(layout: SwipeLayout) {}
                override fun onHandRelease(layout: SwipeLayout, x: Float, y: Float) {}
            })
            // The color is chosen once when the holder is created, so holders made before a theme
            // switch keep the old color.
            val nameTextColor: Int = if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                ContextCompat.getColor(context, R.color.grayLighter2)
            } else {
                ContextCompat.getColor(context, R.color.quabero_black)
            }
            nameView = view.findViewById(R.id.name_tv) as TextView
            itemContainer = view.findViewById(R.id.item_container_ll) as LinearLayout
            nameView.setTextColor(nameTextColor)
        }
    }
}
