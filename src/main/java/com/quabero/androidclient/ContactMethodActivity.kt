/*
 * Lists the contact methods of one user and offers a floating button that opens a dialog for
 * adding one. The user id comes from the intent, falling back to the signed-in user.
 * loadContactMethods hides the keyboard and the list, shows progress, and requests the methods
 * through QuabeRoContacts. A successful response is reordered so that non-push methods come first,
 * then a header row, then push methods, and a new ContactMethodAdapter is built from that list. An
 * unsuccessful response and the failure callback both show the same error text.
 */
package com.quabero.androidclient

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.ContactMethodAdapter
import app.common.KeyboardVisibility
import app.dialogs.ContactMethodDialogFragment
import app.incidents.ui.ContactMethodViewHolder
import app.roster.UserPrefs
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quabero.androidclient.networking.rest.json.ContactMethod
import app.activation.QuabeRoContacts

class ContactMethodActivity : VOBaseActivity() {
    lateinit var progressBar: ProgressBar
    lateinit var contact_methods_rv : RecyclerView
    lateinit var mAdapterContactMethods: ContactMethodAdapter
    lateinit var errorTV : TextView
    private lateinit var addContactMethod_btn : FloatingActionButton
    /**
     * The user whose methods are shown. It is passed to both the request and the adapter.
     */
    lateinit var viewingUserID : String
    var helper : ContactMethodViewHolder? = null
    private val dialogTag = "CONTACT_METHOD_DIALOG_TAG"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_methods)
        val titleToolbar = findViewById<Toolbar>(R.id.title_toolbar)
        titleToolbar.title = getString(R.string.contact_methods)
        setSupportActionBar(titleToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        contact_methods_rv = findViewById(R.id.contact_methods_rv)
        contact_methods_rv.layoutManager = LinearLayoutManager(this)
        progressBar = findViewById(R.id.progressBar)
        errorTV = findViewById(R.id.error_tv)
        viewingUserID =
            intent.getStringExtra("com.quabero.androidclient.ContactMethodActivity.USER_ID_KEY") ?: UserPrefs.username
        addContactMethod_btn = findViewById(R.id.add_fab)
        addContactMethod_btn.setOnClickListener { _ ->
            val dialog = ContactMethodDialogFragment.create()
            // Not cancelable, so back presses and outside touches do not dismiss it; it closes
            // only through its own controls.
            dialog.isCancelable = false;
            dialog?.show(supportFragmentManager, dialogTag)
        }
        loadContactMethods()
    }

    /**
     * Public, and builds a new adapter on every call, so calling it again reloads the list.
     */
    fun loadContactMethods() {
        // Hide keyboard in case it's open
        KeyboardVisibility.hideKeyboard(this)
        progressBar.visibility = View.VISIBLE
        contact_methods_rv.visibility = View.GONE
        // The first callback receives a response of any status. The second handles calls that
        // produced no response.
        QuabeRoContacts.getContactMethods2(this, viewingUserID, { _, response ->
            if (response.isSuccessful) {
                val contactMethods = response.body()

                // Split into push and non push
                val nonPush = ArrayList<ContactMethod>()
                val push = ArrayList<ContactMethod>()
                contactMethods?.let {
                    for (method in it) {
                        // The split is by a case-sensitive "Push" prefix on type. A null type
                        // makes the !! throw.
                        if (method.type!!.startsWith("Push")) {
                            push.add(method)
                        } else {
                            nonPush.add(method)
                        }
                    }
                }

                // Create a header for push, if push exists
                if (push.isNotEmpty()) {
                    // A header item is added only when push methods exist, so an empty group never
                    // gets a header. For example, two non-push methods and one push method become:
                    // non-push, non-push, header, push.
                    val headerMethod = ContactMethod()
                    headerMethod.label = getString(R.string.devices)
                    headerMethod.type = getString(R.string.header)
                    nonPush.add(headerMethod)
                    nonPush.addAll(push)
                }

                mAdapterContactMethods = ContactMethodAdapter(viewingUserID, nonPush, this)
                contact_methods_rv.adapter = mAdapterContactMethods
                contact_methods_rv.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                errorTV.visibility = View.GONE
            } else {
                // The list keeps the GONE state set at the start of the load, so any earlier list
                // stays hidden behind the error.
                errorTV.visibility = View.VISIBLE
                errorTV.text = getString(R.string.failed_get_contact_methods)
                progressBar.visibility = View.GONE
            }
        }, { _, _ ->
            errorTV.visibility = View.VISIBLE
            errorTV.text = getString(R.string.failed_get_contact_methods)
            progressBar.visibility = View.GONE
        } )
    }
}
