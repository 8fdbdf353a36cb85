/*
 * Binds a list of contact methods into swipeable rows and handles what can be done with them:
 * calling, emailing, verifying, sending tests and deleting. onCreateViewHolder inflates each row.
 * onBindViewHolder styles the row as a header or as a push, email or phone-like row, and stores
 * the item's type and id as view tags. Click handlers later read those tags back instead of
 * looking up adapter positions. Tapping a row's text opens a bottom sheet whose buttons depend on
 * the type and on whether testing is allowed. Network calls go through QuabeRoContacts with the
 * user id, and successful deletes and failed verifications reload the list through the attached
 * activity.
 */
package adapters

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.common.InputValidator
import app.common.TimelineRenderer
import app.dialogs.CouldNotVerifyDialog
import app.dialogs.ToastHelper
import app.dialogs.VerifyContactMethodDialogFragment
import app.incidents.ui.ContactMethodViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.quabero.androidclient.BaseActivity
import com.quabero.androidclient.ContactMethodActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.networking.rest.Type
import com.quabero.androidclient.networking.rest.VerifyPayload
import com.quabero.androidclient.networking.rest.json.ContactMethod
import base.BaseListAdapter
import app.activation.PermissionHelper
import app.activation.QuabeRoContacts
import okhttp3.ResponseBody
import retrofit2.Call
import java.util.Locale

/**
 * The adapter is its own click listener. onClick dispatches on the clicked view's id, so the call
 * button, email button and text container of every row share one handler.
 */
class ContactMethodAdapter(
    userID: String,
    data: ArrayList<ContactMethod>,
    attachedActivity: ContactMethodActivity
) : BaseListAdapter<ContactMethodViewHolder>(), View.OnClickListener {

    /**
     * Sent as the first argument of every verify, test and delete request.
     */
    private val userId: String = userID
    /**
     * Backs both the row positions and the email count in deleteContactMethod, so it must stay in
     * step with what the adapter reports to the list.
     */
    private var contactMethods: ArrayList<ContactMethod> = data
    /**
     * Used to show dialogs through its fragment manager, start call and email intents, request
     * permissions and reload the list after changes.
     */
    private var activity: ContactMethodActivity = attachedActivity

    /**
     * These keys are distinct so that several values can be stored on the same view with
     * setTag(key, value) without overwriting each other.
     */
    private val typeTagKey: Int = 999999900
    private val idTagKey: Int = 999999901
    private val emailTagKey: Int = 999999902
    private val phoneTagKey: Int = 999999903
    private val canTestTagKey: Int = 999999904
    private val swipeListenerTagKey: Int = 999999905
    private val verifyTextTagKey: Int = 999999906

    /**
     * Assigned on each onCreateViewHolder call; reading it before the first view holder is created
     * throws UninitializedPropertyAccessException.
     */
    lateinit var inflater: LayoutInflater

    /**
     * Has the shape of a Retrofit failure callback. It ignores the call and the error and only
     * shows a toast through the application context, so it does not depend on the activity still
     * being shown.
     */
    private val DeleteFailureCallback = { _: Call<Array<ContactMethod>>, _: Throwable ->
        ToastHelper.makeToast(
            QuabeRoApplication.appContext, "Failed to Delete Contact", Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Passed as the failure handler of sendTest; an HTTP error response is handled separately in
     * sendTest's success lambda.
     */
    private val TestFailureCallback = { _: Call<ResponseBody>, _: Throwable ->
        ToastHelper.makeToast(
            QuabeRoApplication.appContext, "Failed to send test", Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Every row uses the same swipe layout id, whatever its position.
     */
    override fun getSwipeLayoutResourceId(position: Int): Int {
        return R.id.contact_method_view_swipe
    }

    /**
     * Rows whose type is "header" are passive section labels. All other rows get tags, click
     * handlers and swipe tracking. The dark-theme flag is read on every bind, so a theme change
     * shows up the next time a row is rebound.
     */
    override fun onBindViewHolder(viewholder: ContactMethodViewHolder, position: Int) {
        val cm = contactMethods[position]
        val vo = QuabeRoApplication.getInstance()
        val isDarkMode = vo.isDarkThemeActive
        var canTest = true
        // The type check ignores case, so "Header" and "HEADER" are also treated as headers.
        if (cm.type.equals("header", ignoreCase = true)) {
            //no swipe for this item
            viewholder.swipeLayout.removeView(viewholder.wrapperRight)

            // Header colours are the inverse of each other across themes: light text on a mid-grey
            // background in dark mode, mid-grey text on a light background otherwise.
            val textColor = if (isDarkMode) ContextCompat.getColor(
                QuabeRoApplication.appContext,
                R.color.grayLighter4
            )
            else ContextCompat.getColor(
                QuabeRoApplication.appContext,
                R.color.grayMain
            )

            val textBackgroundColor =
                if (isDarkMode) ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayMain)
                else ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayLighter4)

            viewholder.valueText.setText(cm.label)
            viewholder.valueText.setTextColor(textColor)
            viewholder.valueText.visibility = View.VISIBLE
            // Headers use 12sp text in a 12dp-high view, against 16sp and 24dp for normal rows.
            // Size and height are set on every bind because a recycled view may last have shown
            // the other kind of row.
            viewholder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            viewholder.valueText.height = TimelineRenderer.dpToPx(12)
            viewholder.valueText.setTypeface(
                ResourcesCompat.getFont(QuabeRoApplication.appContext, R.font.splunk_data_sans),
                Typeface.NORMAL
            )
            viewholder.textContainer.setBackgroundColor(textBackgroundColor)
            viewholder.methodName.visibility = View.GONE
            viewholder.callButton.visibility = View.GONE
            viewholder.emailButton.visibility = View.GONE

        } else {
            // The delete button reads these itemView tags when it is tapped, so a tap always acts
            // on the item bound most recently, not on one captured by an earlier bind.
            viewholder.itemView.setTag(typeTagKey, cm.type)
            viewholder.itemView.setTag(idTagKey, cm.id)
            val textColor = if (isDarkMode) ContextCompat.getColor(
                QuabeRoApplication.appContext,
                R.color.grayLighter
            )
            else ContextCompat.getColor(QuabeRoApplication.appContext, R.color.quabero_black)

            val textBackgroundColor =
                if (isDarkMode) ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayDark3)
                else ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayLighter6)

            viewholder.valueText.setTextColor(textColor)
            viewholder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            viewholder.valueText.height = TimelineRenderer.dpToPx(24)
            viewholder.valueText.setTypeface(
                ResourcesCompat.getFont(QuabeRoApplication.appContext, R.font.splunk_data_sans),
                Typeface.BOLD
            )
            viewholder.textContainer.setBackgroundColor(textBackgroundColor)

            // The tag marks a swipe layout that already has a listener, so recycled rows don't
            // pile up duplicate listeners each time they are rebound.
            if (viewholder.swipeLayout.getTag(swipeListenerTagKey) == null) {
            viewholder.swipeLayout.setTag(swipeListenerTagKey, true)
            viewholder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
                override fun onStartOpen(layout: SwipeLayout) {}
                // As soon as the layout reports it has opened, reset is called on it.
                override fun onOpen(layout: SwipeLayout) {
                    layout.reset()
                }

                override fun onStartClose(layout: SwipeLayout) {}
                // Closing passes the layout to itemManager so the stored swipe state matches what
                // is on screen.
                override fun onClose(layout: SwipeLayout) {
                    itemManager.updateSwipeState(layout)
                }

                override fun onUpdate(layout: SwipeLayout, x: Int, y: Int) {}
                override fun onHandRelease(
                    layout: SwipeLayout,
                    offsetX: Float,
                    offsetY: Float
                ) {
                }
            })
            }
            // Push rows show only their label in the value field. They have no call or email
            // button and no verify prompt, and canTest stays true.
            if (cm.type.equals("push", ignoreCase = true)) {
                viewholder.valueText.setText(cm.label)
                viewholder.valueText.visibility = View.VISIBLE
                viewholder.methodName.visibility = View.GONE
                viewholder.callButton.visibility = View.GONE
                viewholder.emailButton.visibility = View.GONE
                viewholder.verifyText.visibility = View.GONE

            } else {
                // For email and every other non-push type, the value (address or number) is the
                // main text and the label appears above it.
                viewholder.valueText.text = cm.value
                viewholder.methodName.text = cm.label
                viewholder.methodName.visibility = View.VISIBLE
                // Email rows never show a verify prompt. The address is stored on the email button
                // for onClick to read.
                if (cm.type.equals("email", ignoreCase = true)) {
                    viewholder.verifyText.visibility = View.GONE
                    viewholder.callButton.visibility = View.GONE
                    viewholder.emailButton.visibility = View.VISIBLE
                    viewholder.emailButton.setTag(emailTagKey, cm.value)
                    viewholder.emailButton.setOnClickListener(this)
                } else {
                    viewholder.callButton.visibility = View.VISIBLE
                    viewholder.emailButton.visibility = View.GONE
                    viewholder.callButton.setTag(phoneTagKey, cm.value)
                    viewholder.callButton.setOnClickListener(this)
                    // Any type other than header, push or email is handled as a phone number. The
                    // prompt is hidden when the verified string contains "verified" as a
                    // substring; if verified is null, the !! throws.
                    if (cm.verified!!.contains("verified")) {

                        viewholder.verifyText.visibility = View.GONE

                    } else {
                        viewholder.verifyText.visibility = View.VISIBLE
                        viewholder.verifyText.setTag(typeTagKey, cm.type)
                        viewholder.verifyText.setTag(idTagKey, cm.id)
                        // An "invalid" status swaps the prompt text for the cannot-verify message.
                        // The verifyText click handler below compares against that same string to
                        // choose which dialog to show.
                        if (cm.verified!!.contains("invalid")) {
                            viewholder.verifyText.text =
                                QuabeRoApplication.appContext.getString(R.string.cannot_verify)
                        } else {
                            // Restores the prompt text captured when the view holder was created,
                            // undoing any cannot-verify text left from an earlier bind of this
                            // recycled view.
                            viewholder.verifyText.text =
                                viewholder.verifyText.getTag(verifyTextTagKey) as CharSequence?
                        }
                        viewholder.verifyText.setOnClickListener(this)
                        // Unverified phone rows may not be tested. The flag is stored on the text
                        // container below and hides every test button in the bottom sheet.
                        canTest = false
                    }
                }

            }
            viewholder.deleteButton.setOnClickListener {
                val type = viewholder.itemView.getTag(typeTagKey) as String
                val id = viewholder.itemView.getTag(idTagKey) as Int
                this.deleteContactMethod(type, id)
            }
            viewholder.textContainer.setTag(typeTagKey, cm.type)
            viewholder.textContainer.setTag(idTagKey, cm.id)
            // The bottom sheet in onClick gets type, id and canTest only from these tags on the
            // tapped container.
            viewholder.textContainer.setTag(canTestTagKey, canTest)
            viewholder.textContainer.setOnClickListener(this)

            // This listener replaces the one set on verifyText earlier in the bind. Non-header
            // rows therefore handle verify taps here, not in onClick.
            viewholder.verifyText.setOnClickListener {
                if (viewholder.verifyText.text == activity.getString(R.string.cannot_verify)) {
                    val cannotVerifyDialog = CouldNotVerifyDialog.newInstance()
                    cannotVerifyDialog.show(activity.supportFragmentManager, null)
                } else {
                    // The tapped row's holder is stored on the activity before the verify request
                    // starts.
                    activity.helper = viewholder
                    val type = it.getTag(typeTagKey) as String
                    val id = it.getTag(idTagKey) as Int
                    this.verifyContactMethod(type, id)
                }
            }
            // Only non-header rows are registered with itemManager; headers return before this
            // point.
            itemManager.bindView(viewholder.itemView, position)
        }
    }

    override fun getItemCount(): Int {
        return contactMethods.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactMethodViewHolder {
        // The same LayoutInflater.from call is made again for inflation; the field only keeps a
        // reference for later use.
        inflater = LayoutInflater.from(parent.context)
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_method_row_layout, parent, false)
        val vh = ContactMethodViewHolder(view)
        // Keeps the prompt text from the layout as the default. Binding can then restore it after
        // a row has shown the cannot-verify text.
        vh.verifyText.setTag(verifyTextTagKey, vh.verifyText.text)
        return vh
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The phone number was stored on the button by onBindViewHolder; the call goes through
            // the permission check first.
            R.id.call_btn -> {
                val phone = v.getTag(phoneTagKey) as String

                checkCallPermissionAndCall(phone);

            }

            R.id.email_btn -> {
                val email = v.getTag(emailTagKey) as String
                sendEmail(email)
            }
            // Builds a new bottom sheet on every tap. The test buttons read type and id from v,
            // the tapped container, rather than from their own tags.
            R.id.text_container_ll -> {
                val type = v.getTag(typeTagKey) as String
                val id = v.getTag(idTagKey) as Int
                val canTest = v.getTag(canTestTagKey) as Boolean
                val sheetDialog = BottomSheetDialog(activity)
                val sheetView =
                    activity.getLayoutInflater().inflate(R.layout.bottom_sheet_contact_method, null)
                sheetDialog.setContentView(sheetView)
                val testCallBtn = sheetView.findViewById<LinearLayout>(R.id.test_call_btn)
                testCallBtn.setTag(typeTagKey, type)
                testCallBtn.setTag(idTagKey, id)
                // Call, email and push tests pass a null sendType, so sendTest uses the row's own
                // type as the test type. Example: an "Email" row sends test type "email".
                testCallBtn.setOnClickListener {
                    val type = v.getTag(typeTagKey) as String
                    val id = v.getTag(idTagKey) as Int
                    sendTest(type, id, sendType = null)
                    sheetDialog.dismiss()
                }
                val testEmailBtn = sheetView.findViewById<LinearLayout>(R.id.test_email_btn)
                testEmailBtn.setTag(typeTagKey, type)
                testEmailBtn.setTag(idTagKey, id)
                testEmailBtn.setOnClickListener {
                    val type = v.getTag(typeTagKey) as String
                    val id = v.getTag(idTagKey) as Int
                    sendTest(type, id, sendType = null)
                    sheetDialog.dismiss()
                }
                val testSmsBtn = sheetView.findViewById<LinearLayout>(R.id.test_sms_btn)
                testSmsBtn.setTag(typeTagKey, type)
                testSmsBtn.setTag(idTagKey, id)
                testSmsBtn.setOnClickListener {
                    val type = v.getTag(typeTagKey) as String
                    val id = v.getTag(idTagKey) as Int
                    // Only the SMS button overrides the test type. Example: a "Phone" row with id
                    // 7 becomes sendTest("Phone", 7, "sms"), which sends path type "phone" and
                    // test type "sms".
                    sendTest(type, id, sendType = "sms")
                    sheetDialog.dismiss()
                }
                val testPushBtn = sheetView.findViewById<LinearLayout>(R.id.test_push_btn)
                testPushBtn.setTag(typeTagKey, type)
                testPushBtn.setTag(idTagKey, id)
                testPushBtn.setOnClickListener {
                    val type = v.getTag(typeTagKey) as String
                    val id = v.getTag(idTagKey) as Int
                    sendTest(type, id, sendType = null)
                    sheetDialog.dismiss()
                }
                val deleteBtn = sheetView.findViewById<LinearLayout>(R.id.delete_btn)
                deleteBtn.setTag(typeTagKey, type)
                deleteBtn.setTag(idTagKey, id)
                val cancelBtn = sheetView.findViewById<LinearLayout>(R.id.cancel_btn)
                // Deleting from the sheet goes through the same deleteContactMethod check as the
                // swipe delete button, so the last email is protected either way.
                deleteBtn.setOnClickListener {
                    val type = it.getTag(typeTagKey) as String
                    val id = it.getTag(idTagKey) as Int
                    deleteContactMethod(type, id)
                    sheetDialog.dismiss()
                }
                cancelBtn.setOnClickListener {
                    sheetDialog.dismiss()
                }
                // Phone rows offer call and SMS tests, email rows an email test, and push rows
                // only a push test and no delete. Types not listed keep whatever visibility the
                // layout sets.
                when (type.lowercase(Locale.getDefault())) {
                    "phone" -> {
                        deleteBtn.visibility = View.VISIBLE
                        testCallBtn.visibility = View.VISIBLE
                        testEmailBtn.visibility = View.GONE
                        testSmsBtn.visibility = View.VISIBLE
                        testPushBtn.visibility = View.GONE
                    }
                    "email" -> {
                        deleteBtn.visibility = View.VISIBLE
                        testCallBtn.visibility = View.GONE
                        testEmailBtn.visibility = View.VISIBLE
                        testSmsBtn.visibility = View.GONE
                        testPushBtn.visibility = View.GONE
                    }
                    "push" -> {
                        deleteBtn.visibility = View.GONE
                        testCallBtn.visibility = View.GONE
                        testEmailBtn.visibility = View.GONE
                        testSmsBtn.visibility = View.GONE
                        testPushBtn.visibility = View.VISIBLE
                    }
                }
                // Applied after the type switch so it hides every test button, whichever ones the
                // type just turned on.
                if (!canTest) {
                    testCallBtn.visibility = View.GONE
                    testEmailBtn.visibility = View.GONE
                    testSmsBtn.visibility = View.GONE
                    testPushBtn.visibility = View.GONE
                }
                sheetDialog.show()
            }
        }
    }

    /**
     * Calls at once if CALL_PHONE is already granted. Otherwise it only asks for the permission
     * and places no call here.
     */
    private fun checkCallPermissionAndCall(phone: String) {
        val permissionHelper: PermissionHelper = PermissionHelper
        val callPerm = "android.permission.CALL_PHONE"
        if (permissionHelper.hasPermissionGranted(callPerm)) {
            this.placeCall(phone);
        } else {
            // When the rationale helper returns false, the permission is requested directly with
            // the same request code.
            if (!permissionHelper.requestPermissionWithRationale(
                    activity,
                    callPerm,
                    R.string.permission_explanation_phone_call,
                    BaseActivity.callPermissionRequestCode
                )
            ) {
                permissionHelper.requestPermissions(
                    activity,
                    arrayOf(callPerm),
                    BaseActivity.callPermissionRequestCode
                );
            }
        }
    }


    /**
     * Composes an email to the address, but only when Wi-Fi or cellular is connected. Otherwise it
     * shows a no-network toast.
     */
    private fun sendEmail(email: String) {
        val context = QuabeRoApplication.appContext
        val hasWifi = InputValidator.isWifiConnected(context)
        if (hasWifi || InputValidator.isCellularConnected(context)) {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.setData(Uri.parse("mailto:$email"))
            // Checks that some app can handle the mailto intent before starting it, and shows an
            // email-app-not-installed toast if none can.
            if (InputValidator.isIntentResolvable(context, intent)) {
                activity.startActivity(intent)
            } else {
                ToastHelper.makeToast(
                    context,
                    context.getString(R.string.email_app_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            ToastHelper.makeToast(
                context,
                context.getString(R.string.no_network_connection),
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Starts verification for the lowercased type. A response with an error body, a missing
     * attempt id or a transport failure all end in showVerifyError.
     */
    private fun verifyContactMethod(contactType: String, contactMethodId: Int) {
        val type = contactType.lowercase(Locale.getDefault())
        QuabeRoContacts.verifyContactMethod2(
            userId,
            type,
            contactMethodId,
            VerifyPayload(type),
            activity,
            { _, response ->
                if (response.errorBody() != null) {
                    showVerifyError()
                } else {
                    val attemptId = response.body()

                    // A body without attempt_id counts as a failure even though the HTTP call
                    // succeeded.
                    if (attemptId?.attempt_id != null) {
                        val verificationDialog = VerifyContactMethodDialogFragment.newInstance()
                        // The dialog can't be dismissed by back or outside taps. It receives the
                        // attempt id and the contact method id through its arguments Bundle.
                        verificationDialog.isCancelable = false
                        val args = Bundle()
                        args.putString(VerifyContactMethodDialogFragment.getAttemptIdKey(), attemptId.attempt_id)
                        args.putInt(VerifyContactMethodDialogFragment.getMethodIdKey(), contactMethodId)
                        verificationDialog.arguments = args
                        verificationDialog.show(activity.supportFragmentManager, "VERIFY_CONTACT_METHOD_DIALOG_TAG")
                    } else {
                        showVerifyError()
                    }
                }

            },
            { _, _ -> showVerifyError() }
        )

    }

    /**
     * Reloads the contact methods through the activity before showing the toast, so the list
     * reflects the server state after a failed attempt.
     */
    private fun showVerifyError() {
        activity.loadContactMethods()
        ToastHelper.makeToast(
            QuabeRoApplication.appContext,
            "Failed to Verify Contact Method",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The request path always uses the row's lowercased type, while the test type sent in the body
     * may differ (e.g. "sms" for a phone).
     */
    private fun sendTest(contactType: String, contactMethodId: Int, sendType: String?) {
        val type = contactType.lowercase(Locale.getDefault())
        // A null sendType means the test uses the row's own type. Note that sendType is not
        // lowercased, unlike type.
        val testType: String = if (sendType == null) type else sendType
        QuabeRoContacts.testContactMethod2(
            userId,
            type,
            contactMethodId,
            Type(testType),
            activity,
            { _, response ->
                if (response.errorBody() != null) {
                    ToastHelper.makeToast(
                        QuabeRoApplication.appContext,
                        "Failed to send test",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {
                    ToastHelper.makeToast(
                        QuabeRoApplication.appContext,
                        "Test sent",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            },
            TestFailureCallback
        )
    }

    /**
     * Refuses to delete an email when the list holds one or fewer email entries. Example: with two
     * email rows, count is 2 and the delete request is sent; with one, a one-email-required toast
     * appears and nothing is sent.
     */
    private fun deleteContactMethod(type: String, contactId: Int) {
        if (type.equals("email", ignoreCase = true)) {
            // Counts email entries in the whole list, ignoring case, not just the item being
            // deleted.
            var count = 0
            for (contactItem in this.contactMethods) {
                if (contactItem.type.equals("email", ignoreCase = true)) {
                    count++
                }
            }
            if (count <= 1) {
                ToastHelper.makeToast(
                    QuabeRoApplication.appContext,
                    QuabeRoApplication.appContext.getString(R.string.one_email_required),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }
        // A success callback reloads the list whatever the response holds; only a transport
        // failure shows the delete-failed toast.
        QuabeRoContacts.removeContactMethod2(
            userId, type, contactId, activity,
            { _, _ ->
                activity.loadContactMethods()
            }, DeleteFailureCallback
        )
    }

    /**
     * Starts a direct dial intent for the number. If no activity can handle it,
     * ActivityNotFoundException is caught and nothing happens.
     */
    private fun placeCall(number: String) {
        val intent = Intent(Intent.ACTION_CALL)
        intent.setData(Uri.parse("tel:$number"))
        try {

            // The permission is checked again just before starting the intent, so the call is
            // skipped if it is not granted at this point.
            val permission = PermissionHelper
                .hasPermissionGranted(Manifest.permission.CALL_PHONE)
            if (permission) {
                activity.startActivity(intent)
            }

        } catch (ignore: ActivityNotFoundException) {
        }
    }


}
