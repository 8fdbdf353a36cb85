/*
 * Shows a company picker that either lists companies handed to create or, when no list is set,
 * loads them from the companies content provider through a CursorLoader while leaving out the
 * company id stored in FilterPrefs. A tapped row or the OK button reports an id and name to a
 * CompanySelectionListener and dismisses the dialog. The listener is set by create, or looked up
 * in onCreate from the parent fragment and then the activity. A progress fragment is built in
 * onCreate and dismissed by onLoadFinished or by onDestroyView when selectionMade is still false.
 */
package app.dialogs

import android.app.Activity
import android.app.Dialog
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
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
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Company
import java.util.Collections
import com.google.common.base.Strings

class CompanySelectDialogFragment : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    companion object Factory {
        /**
         * Returns null for an empty list, so callers must check the result before showing it. The
         * listener and list go straight into fields rather than into fragment arguments.
         */
        fun create(listener: CompanySelectDialogFragment.CompanySelectionListener, companyList: ArrayList<Company>): CompanySelectDialogFragment? {
            if (companyList.isEmpty()) {
                return null
            }
            val dialog = CompanySelectDialogFragment()
            dialog.listener = listener
            dialog.setCompanies(companyList)
            return dialog
        }
    }

    private fun setCompanies(list: ArrayList<Company>) {
        this.companies = list
    }

    private var listener: CompanySelectionListener? = null
    /**
     * A non-null list picks list mode in onCreateView and onItemClick; null picks the loader and
     * cursor mode.
     */
    private var companies: ArrayList<Company>? = null
    /**
     * Built only in cursor mode, and the non-null assertions in onItemClick, onLoadFinished and
     * onLoaderReset depend on that.
     */
    private var cursorAdapter: SimpleCursorAdapter? = null
    private var selectionMade = false
    private var progressFragment: ProgressDialogFragment? = null

    @Suppress("UNUSED_PARAMETER")
    private fun onTextInputConfirm(textInput: EditText, view: View) {
        // The typed text is used as both id and name, so typing "acme" reports ("acme", "acme").
        val id = textInput.text.toString()
        val name = textInput.text.toString()
        // The listener is called only when Strings.isNullOrEmpty(id) is false. selectionMade is set and the
        // dialog closes either way.
        if (!Strings.isNullOrEmpty(id)) {
            listener?.onCompanySelected(id, name)
        }
        // Keeps onDestroyView from dismissing the progress fragment. onItemClick does not set this
        // flag, so after a list pick onDestroyView still dismisses it.
        selectionMade = true
        dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClick(view: View) {
        dismiss()
    }

    override fun onDestroyView() {
        if (!selectionMade) progressFragment?.dismiss()
        super.onDestroyView()
    }

    /**
     * In list mode, position indexes companies directly. That works because CompanyAdapter sorted
     * that same list object in place, so list rows and indices line up.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val orgId: String
        val orgName: String

        if (companies != null) {
            orgId = companies!![position].COMPANY_ID
            orgName = companies!![position].NAME
        } else {
            // Moves the shared adapter cursor to the tapped row before reading the company_id and
            // company_name columns by name.
            cursorAdapter!!.cursor.moveToPosition(position)
            val c = cursorAdapter!!.cursor
            orgId = c.getString(c.getColumnIndex("company_id"))
            orgName = c.getString(c.getColumnIndex("company_name"))
        }
        listener?.onCompanySelected(orgId, orgName)
        dismiss()
    }

    /**
     * A null or empty cursor clears the adapter so the list shows no rows. Otherwise the new
     * cursor replaces the old one, which changeCursor closes, and the progress fragment is
     * dismissed.
     */
    override fun onLoadFinished(loader: Loader<Cursor?>, data: Cursor?) {
        if (data == null || !data.moveToFirst()) {
            if (!progressFragment!!.isShowing()) progressFragment?.dismiss()
            cursorAdapter!!.changeCursor(null)
        } else {
            cursorAdapter!!.changeCursor(data)
            progressFragment?.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressFragment = ProgressDialogFragment(getString(R.string.message_getting_orgs))
        if (listener == null) {
            // parentFragment is tried before activity. If neither implements the interface,
            // listener stays null and every listener?. call does nothing.
            listener = parentFragment as? CompanySelectionListener ?: activity as? CompanySelectionListener
        }
    }

    /**
     * If FilterPrefs holds "42", the query asks for rows where company_id != '42'. An empty id
     * leaves selection and args null, so every company is returned. The projection and sort order
     * are null, so all columns come back in provider order.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor?> {
        // We don't want to show the current company.
        val currentCompanyId = FilterPrefs.getCompanyId()
        val whereClause: String?
        val whereArgs: Array<String>?
        if (!TextUtils.isEmpty(currentCompanyId)) {
            whereClause = "company_id != ?"
            whereArgs = arrayOf(currentCompanyId)
        } else {
            whereClause = null
            whereArgs = null
        }
        return CursorLoader(QuabeRoApplication.appContext,
            DataContract.CompaniesColumns.CONTENT_URI,
            null,
            whereClause,
            whereArgs,
            null)
    }

    /**
     * Builds the whole layout in code, top to bottom: header, text field, a row with Cancel and
     * then OK, and the list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val d: Dialog? = dialog
        d?.setCanceledOnTouchOutside(false)
        val app = QuabeRoApplication.getInstance()
        val isDarkMode = app.isDarkThemeActive
        val rootLayout = LinearLayout(context)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.setBackgroundColor(ContextCompat.getColor(QuabeRoApplication.appContext, if (isDarkMode) R.color.grayDark2 else R.color.whiteMain))

        val buttonLayout = LinearLayout(context)
        buttonLayout.orientation = LinearLayout.HORIZONTAL

        // Prepare dialog UI elements
        val textInput = EditText(context)

        val buttonOk = Button(context)
        buttonOk.text = getString(R.string.dialog_positive_ok)
        buttonOk.setOnClickListener { view -> onTextInputConfirm(textInput, view) }

        val buttonCancel=Button(context)
        buttonCancel.text = getString(R.string.cancel)
        buttonCancel.setOnClickListener(::onCancelClick)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(10,0,0,0)
        buttonCancel.layoutParams=params

        buttonLayout.addView(buttonCancel)
        buttonLayout.addView(buttonOk)

        val headerText = TextView(context)
        headerText.gravity = Gravity.CENTER
        headerText.setTextColor(ContextCompat.getColor(context!!, R.color.tealMain))
        headerText.textSize = 20F
        headerText.typeface = ResourcesCompat.getFont(context!!, R.font.splunk_data_sans)
        headerText.setPadding(0,16,0,16)
        headerText.text = getString(R.string.dialog_title_select_org)

        val listView = ListView(activity)
        listView.divider = null
        listView.dividerHeight = 0
        listView.onItemClickListener = this

        // We have the array of companies already and won't be displaying any search results
        if (companies != null) {
            listView.adapter = CompanyAdapter(activity!!, R.layout.list_item_company_dialog, R.id.company_tv, companies!!)
        } else { // search local db
            // Loader id 0 reports back to this fragment's callbacks. The adapter below starts with
            // no cursor until onLoadFinished supplies one.
            loaderManager.initLoader(0, null, this)
            // Binds only the company_name column to the row's company_tv text view.
            val cols = arrayOf("company_name")
            val views = intArrayOf(R.id.company_tv)
            cursorAdapter = SimpleCursorAdapter(activity,
                R.layout.list_item_company_dialog, null, cols, views, 0)
            listView.adapter = cursorAdapter
        }

        // Setup view hierarchy
        rootLayout.addView(headerText)
        rootLayout.addView(textInput)
        rootLayout.addView(buttonLayout)
        rootLayout.addView(listView)

        return rootLayout
    }

    /**
     * Drops the cursor reference so the adapter stops reading from a cursor the loader is
     * releasing.
     */
    override fun onLoaderReset(loader: Loader<Cursor?>) {
        cursorAdapter!!.changeCursor(null)
    }

    /**
     * Held in each row's tag so recycled rows can reuse their TextView without calling
     * findViewById again.
     */
    class ViewHolder {
        var nameView: TextView? = null
    }

    inner class CompanyAdapter(private val context: Activity, private val resource: Int, private val textViewResourceId: Int, private val companyList: ArrayList<Company>) :
        ArrayAdapter<Company>(context, resource, textViewResourceId, companyList) {

        /**
         * Sorting happens in place, so the caller's list (the fragment's companies) is reordered
         * too.
         */
        init {
            // Sort this list
            Collections.sort(companyList, Company.CompanyNameComparator())
        }

        /**
         * Inflates a row only when there is no recycled view. In both cases it sets the text from
         * companyList at the same position the base adapter uses.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val layout: View
            val holder: ViewHolder
            if (convertView == null) {
                val inflater = context.layoutInflater
                layout = inflater.inflate(resource, parent, false)
                holder = ViewHolder()
                holder.nameView = layout.findViewById<View>(textViewResourceId) as TextView
                layout.tag = holder
            } else {
                layout = convertView
                holder = convertView.tag as ViewHolder
            }
            holder.nameView!!.text = companyList[position].NAME
            return layout
        }
    }

    interface CompanySelectionListener {
        fun onCompanySelected(companyId: String, companyName: String)
    }
}
