/*
 * Lets the user pick a company from a list dialog, then reports the chosen id and name to a
 * listener and dismisses. The rows come from the list passed to newInstance, sorted by name. When
 * no list is held, they come instead from a CursorLoader over the companies content provider,
 * which leaves out the company saved in FilterPrefs. A separate progress dialog is shown in
 * onCreate and dismissed when the view is built, when the loader delivers or when the view is
 * destroyed. onItemClick reads the selection from whichever source backs the list.
 */
package app.dialogs

import android.app.Activity
import android.database.Cursor
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.settings.FilterPrefs
import app.utils.getColorFromAttr
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Company
import java.util.Collections

class CompanyListDialog : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Set only through newInstance. When it is non-null and non-empty, it backs both the adapter
     * and onItemClick; otherwise the cursor does.
     */
    private var companies: ArrayList<Company>? = null
    private var cursorAdapter: SimpleCursorAdapter? = null
    private var loadingDialog: ProgressDialogFragment? = null
    private var listener: OnCompanySelectedListener? = null
    /**
     * Passed to setCanceledOnTouchOutside in onCreateView; defaults to false.
     */
    private var cancelable = false

    private fun storeCompanies(companyList: ArrayList<Company>) {
        companies = companyList
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadingDialog?.dismiss()
    }

    interface OnCompanySelectedListener {
        fun onCompanySelected(id: String, name: String)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        val company: String
        val companyId: String

        // The list path indexes companies directly. This matches the visible row because
        // CompanyAdapter sorted this same list object in place before display.
        if (companies != null && !companies!!.isEmpty()) {
            companyId = companies!![pos].COMPANY_ID
            company = companies!![pos].NAME
        } else {
            // The cursor path moves to the clicked row and reads the company_id and company_name
            // columns; company_name is also the column the adapter shows.
            cursorAdapter!!.cursor.moveToPosition(pos)
            companyId = cursorAdapter!!.cursor.getString(cursorAdapter!!.cursor.getColumnIndex("company_id"))
            company = cursorAdapter!!.cursor.getString(cursorAdapter!!.cursor.getColumnIndex("company_name"))
        }
        listener?.onCompanySelected(companyId, company)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shown from onCreate, before any view exists, using the activity's fragment manager. With
        // no attached activity, it is created but not shown.
        loadingDialog = ProgressDialogFragment(getString(R.string.message_getting_orgs))
        activity?.let { loadingDialog?.show(it.supportFragmentManager,"ORG_LIST_LOADING_DIALOG") }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // A null or empty result clears the adapter, so the list shows no rows instead of stale
        // data.
        if (cursor == null || !cursor.moveToFirst()) {
            if (!loadingDialog!!.isShowing()) {
                loadingDialog?.dismiss()
            }
            cursorAdapter!!.changeCursor(null)
            return
        }
        // changeCursor swaps in the new cursor and closes the previous one.
        cursorAdapter!!.changeCursor(cursor)
        loadingDialog?.dismiss()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Dropping the cursor here stops the adapter from using data the loader is releasing.
        cursorAdapter!!.changeCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?):Loader<Cursor> {
        // For example, a saved id X gives the selection company_id != ? with argument X, so the
        // current company is left out. A null or empty id gives no selection, and every row loads.
        val companyId = FilterPrefs.getCompanyId()
        val selection: String?
        val selectionArgs: Array<String>?

        if (companyId.isNullOrEmpty()) {
            selection = null
            selectionArgs = null
        } else {
            selection = "company_id != ?"
            selectionArgs = arrayOf(companyId)
        }
        return CursorLoader(QuabeRoApplication.appContext, DataContract.Companies.CONTENT_URI, null,
                selection, selectionArgs, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setCanceledOnTouchOutside(cancelable)
        val dark = QuabeRoApplication.getInstance().isDarkThemeActive
        val context = context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(ContextCompat.getColor(QuabeRoApplication.appContext, if (dark) R.color.grayDark2 else R.color.whiteMain))
        val titleView = TextView(context)
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(requireContext().getColorFromAttr(R.attr.accentBlue))
        titleView.textSize = 20f
        titleView.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.splunk_data_sans))
        // setPadding takes raw pixels, so the 16 here is in pixels.
        titleView.setPadding(0, 16, 0, 16)
        titleView.text = getString(R.string.dialog_title_select_org)

        val listView = ListView(activity)
        listView.divider = null
        listView.dividerHeight = 0
        listView.onItemClickListener = this

        // A held list is shown at once. Otherwise the loader starts, and a cursor adapter with no
        // cursor yet maps company_name to the row text until onLoadFinished supplies one.
        if (companies != null) {
            val adapter = CompanyAdapter(requireActivity(), R.layout.list_item_company_dialog, R.id.company_tv, companies!!)
            listView.adapter = adapter
        } else {
            loaderManager.initLoader(0, null, this)
            val cursorFrom = arrayOf("company_name")
            val cursorTo = intArrayOf(R.id.company_tv)
            cursorAdapter = SimpleCursorAdapter(activity, R.layout.list_item_company_dialog, null, cursorFrom, cursorTo, 0)
            listView.adapter = cursorAdapter
        }
        layout.addView(titleView)
        layout.addView(listView)

        // Close the loading dialog once the list is in place
        loadingDialog?.dismiss()

        return layout
    }

    /**
     * Caches the row label so that recycled views skip findViewById.
     */
    class CompanyViewHolder {
        var label: TextView? = null
    }

    inner class CompanyAdapter (private val activity: Activity, private val layoutResource: Int, private val textViewResourceId: Int,
                                private val companyList: ArrayList<Company>) : ArrayAdapter<Company>(activity, layoutResource, textViewResourceId, companyList) {

        init {
            // Sorts in place with the name comparator, giving the order in which rows are shown.
            Collections.sort(companyList, Company.CompanyNameComparator())
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val viewHolder: CompanyViewHolder
            // A fresh view is inflated and tagged with a new holder; a recycled view reuses the
            // holder from its tag.
            if (view == null) {
                val inflater = activity.layoutInflater
                view = inflater.inflate(layoutResource, parent, false)
                viewHolder = CompanyViewHolder()
                viewHolder.label = view.findViewById<View>(textViewResourceId) as TextView
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as CompanyViewHolder
            }
            val company = companyList[position]
            viewHolder.label!!.text = company.NAME

            return view
        }
    }

    companion object FACTORY {
        fun newInstance(listener: OnCompanySelectedListener, companyList: ArrayList<Company>, cancelable: Boolean): CompanyListDialog? {
            // An empty list yields null rather than a dialog, so callers must handle a missing
            // fragment.
            if(companyList.isEmpty()) return null
            val fragment = CompanyListDialog()
            fragment.listener = listener
            fragment.storeCompanies(companyList)
            fragment.cancelable = cancelable
            return fragment
        }
    }
}
