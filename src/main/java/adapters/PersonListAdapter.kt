/*
 * Shows Recipient items in an ObservableListAdapter ordered by the given comparator, and passes
 * taps on to a PersonActionListener. createItemViewHolder inflates a PeoplePickerPersonBinding for
 * each row and wraps it in a PersonViewHolder. The holder binds the model, picks row and text
 * colours from the expanded flag and the app's dark theme state, and routes clicks. In
 * single-selection mode the icon button is hidden and has no click handler, so only row taps reach
 * the listener.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

import app.list.ObservableListAdapter
import app.roster.Recipient
import app.ui.binding.PeoplePickerPersonBinding

import java.util.Comparator

class PersonListAdapter(
        context: Context,
        comparator: Comparator<Recipient>,
        private val mListener: PersonActionListener,
        val isSingleSelection: Boolean
) : ObservableListAdapter<Recipient>(context, Recipient::class.java, comparator) {

    class PersonViewHolder(
            private val mBinding: PeoplePickerPersonBinding,
            private val mAdapter: PersonListAdapter,
            isSingleSelection: Boolean
    ) : ObservableListAdapter.ObservableViewHolder<Recipient>(mBinding.root), View.OnClickListener {

        /**
         * Looked up once per holder; the cast to View makes a layout without sectionLine fail when
         * the holder is built, not later when a row is bound.
         */
        private var lineSection: View? = itemView.findViewById<View>(R.id.sectionLine) as View

        init {
            itemView.setOnClickListener(this)

            val btnIcon = itemView.findViewById<ImageButton>(R.id.select_all_ic)

            // The holder handles both row and icon clicks itself, and onClick tells them apart by
            // view id.
            if (isSingleSelection) {
                btnIcon.visibility = View.GONE
            } else {
                btnIcon.setOnClickListener(this)
                btnIcon.visibility = View.VISIBLE
            }

        }

        /**
         * Each branch sets the background and the name colour, so a reused holder never keeps the
         * look of the row it showed before. Expanded rows also hide the section line.
         */
        override fun bindItem(person: Recipient) {
            mBinding.model = person
            lineSection?.visibility = if (person.isExpanded) View.GONE else View.VISIBLE

            val isDarkThemeActive = QuabeRoApplication.getInstance().isDarkThemeActive

            if (person.isExpanded) {
                itemView.setBackgroundColor(ContextCompat.getColor(QuabeRoApplication.appContext,
                        if (isDarkThemeActive)
                            R.color.grayDark2
                        else
                            R.color.whiteMain))
                val itemName = itemView.findViewById<TextView>(R.id.team_name_tv)
                // Expanded rows use grayLighter text in both themes; only their background follows
                // the theme.
                itemName.setTextColor(ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayLighter))
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(QuabeRoApplication.appContext,
                        if (isDarkThemeActive)
                            R.color.grayDark3
                        else
                            R.color.grayLighter6))
                val itemName = itemView.findViewById<TextView>(R.id.team_name_tv)
                itemName.setTextColor(ContextCompat.getColor(QuabeRoApplication.appContext,
                        if (isDarkThemeActive)
                            R.color.grayLighter
                        else
                            R.color.grayLighter3))
            }
        }

        /**
         * Both branches read the model that bindItem stored in the binding, so a click needs a
         * bound row or the !! assertion throws.
         */
        override fun onClick(view: View) {
            if (view.id == R.id.select_all_ic) {
                mAdapter.mListener.onIconClicked(view, mBinding.model!!)
            } else {
                mAdapter.mListener.onRowClicked(mBinding.model!!)
            }
        }
    }

    override fun createItemViewHolder(
            inflater: LayoutInflater,
            parent: ViewGroup,
            viewType: Int
    ): ObservableListAdapter.ObservableViewHolder<out Recipient> {
        val binding = PeoplePickerPersonBinding.inflate(inflater, parent, false)
        return PersonViewHolder(binding, this, isSingleSelection)
    }


    /**
     * onIconClicked also gets the tapped view, and it can only fire when isSingleSelection is
     * false, because the icon has no handler otherwise.
     */
    interface PersonActionListener {
        fun onIconClicked(view: View, person: Recipient)
        fun onRowClicked(person: Recipient)
    }
}
