/*
 * Keeps a single device contact for the paging service and wraps the REST calls that manage a
 * user's contact methods. addOrUpdateContact checks both contacts permissions. It then calls
 * removeExistingContacts, which deletes earlier copies, and insertContact, which creates a fresh
 * raw contact and fills it through one batch of rows from the create*Operation builders. Extra
 * paging numbers are added according to the network country. Results go back through one
 * completion callback carrying a flag and a message. Each REST helper builds a
 * ContactMethodsService, passes the user credentials and FilterPrefs.companyId, and enqueues the
 * call; the duplicate-check variant routes responses through ContactMethodCallback.
 */
package app.activation

import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.util.Log
import app.settings.FilterPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.ContactMethodsService
import com.quabero.androidclient.networking.rest.Method
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.Type
import com.quabero.androidclient.networking.rest.VerifyContactMethodResponse
import com.quabero.androidclient.networking.rest.VerifyPayload
import com.quabero.androidclient.networking.rest.VerifyPayloadCode
import com.quabero.androidclient.networking.rest.VerifyPayloadCodeResponse
import com.quabero.androidclient.networking.rest.json.ContactMethod
import java.io.ByteArrayOutputStream
import okhttp3.ResponseBody
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object QuabeRoContacts {

    private fun removeExistingContacts(completion: (success: Boolean, message: String) -> Unit ) {
        // Check that VO Contact exists and delete if found
        val PROJECTION : Array<String> = arrayOf(ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
        // Phone.DATA is the generic first data column, which for name rows holds the display name.
        // This selection therefore matches any data row whose first column is one of the two
        // literal names, not only phone rows.
        val SELECTION:String =
            ContactsContract.CommonDataKinds.Phone.DATA + " IN "+ "(" + "'Relay Pager','Beacon Alerts'" + ")"

        // A null resolver or a null query result lands in the else branch below, which still goes
        // on to insert a new contact.
        val nums: Cursor? = QuabeRoApplication.appContext.contentResolver?.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, null, null)

        if (nums != null) {
            // Each matched row triggers a delete of every raw contact whose display name equals
            // that row's value.
            if (nums.moveToFirst()) {
                while (!nums.isAfterLast) {
                    val name = nums.getString(0)
                    QuabeRoApplication.appContext.contentResolver?.delete(ContactsContract.RawContacts.CONTENT_URI,  ContactsContract.PhoneLookup.DISPLAY_NAME + " = ?", arrayOf(name))
                    nums.moveToNext()
                }
                // Insertion runs only after all deletions, so the new contact is not removed by
                // the loop above.
                insertContact(completion)
            } else if (nums.count == 0) {
                insertContact(completion)
            }
        } else {
            insertContact(completion)
        }

        // The cursor is closed only after insertContact has returned, so completion has already
        // run by then on every inserting path.
        nums?.close()
    }

    private fun insertContact(completion: (success: Boolean, message: String) -> Unit )
    {
        val operations = arrayListOf<ContentProviderOperation>()
        val rawContactInsertIndex: Long
        // An empty raw contact is inserted first, outside the batch, so its id is known before the
        // data rows are built; every row then names it through RAW_CONTACT_ID.
        val rawContactUri: Uri? = QuabeRoApplication.appContext.contentResolver?.insert(
            ContactsContract.RawContacts.CONTENT_URI,
            ContentValues()
        )
        if (rawContactUri != null) {
            // parseId reads the trailing numeric id of the returned URI, e.g. a URI ending in
            // /raw_contacts/42 gives 42.
            rawContactInsertIndex = ContentUris.parseId(rawContactUri)

            // On an AU network this batch holds 16 phone rows plus support phone, website, email,
            // photo and name rows, 21 operations in all; on a CN network it holds 59 phone rows,
            // 64 operations.
            operations.addAll(createPhoneOperations(rawContactInsertIndex))
            operations.add(createSupportPhoneOperation(rawContactInsertIndex))
            operations.add(createWebsiteOperation(rawContactInsertIndex))
            operations.add(createEmailOperation(rawContactInsertIndex))
            operations.add(createPhotoOperation(rawContactInsertIndex))
            operations.add(createNameOperation(rawContactInsertIndex))

            // applyBatch runs every operation under the contacts authority; if it throws, the
            // exception reaches the catch in addOrUpdateContact.
            var res: Array<ContentProviderResult>? =
                QuabeRoApplication.appContext.contentResolver?.applyBatch(
                    ContactsContract.AUTHORITY, operations
                )

            // Exactly one of these two blocks calls completion: success when the resolver returned
            // a result array, failure when it was null.
            res?.let {
                completion(true, "Successfully added Beacon Alerts contact")
            }

            res ?: run {
                completion(false, "Failed to add Beacon Alerts contact")
            }

        } else {
            // Reached when the raw contact insert returned null, so no data rows are written.
            completion(false, "Failed to add Beacon Alerts contact")
        }
    }

    /**
     * TYPE_CUSTOM makes the contacts app show the LABEL text instead of a standard email type.
     */
    private fun createEmailOperation(rawContactInsertIndex: Long): ContentProviderOperation {
        val contentValues = ContentValues()
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        )
        contentValues.put(ContactsContract.CommonDataKinds.Email.LABEL, "Beacon Alerts Support")
        contentValues.put(ContactsContract.CommonDataKinds.Email.DATA, "support@beacon-alerts.example")
        contentValues.put(
            ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds
                .Email.TYPE_CUSTOM
        )
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValues(contentValues).build()
    }

    /**
     * Writes the same text as display and given name; DISPLAY_NAME shares the first data column,
     * which is what the search in removeExistingContacts matches on a later run.
     */
    private fun createNameOperation(rawContactInsertIndex: Long): ContentProviderOperation {
        val contentValues = ContentValues()
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        )
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Beacon Alerts")
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Beacon Alerts")
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValues(contentValues).build()
    }

    /**
     * Decodes the drawable resource and re-encodes it as PNG bytes for the photo row; the quality
     * argument of 100 has no effect on PNG, which is lossless.
     */
    private fun createPhotoOperation(rawContactInsertIndex: Long): ContentProviderOperation {
        val stream = ByteArrayOutputStream()
        BitmapFactory.decodeResource(
            QuabeRoApplication.appContext.resources,
            R.mipmap.ic_stat_quabero_prod
        )
                .compress(Bitmap.CompressFormat.PNG, 100, stream)

        val contentValues = ContentValues()
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        )
        contentValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())

        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValues(contentValues).build()
    }

    /**
     * Uses the country of the registered mobile network, not the locale; a missing
     * TelephonyManager or a null ISO code yields false. "AU" matches because case is ignored.
     */
    private fun isInAustralia(): Boolean {
        val tm =
            QuabeRoApplication.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val countryCodeValue: String? = tm?.networkCountryIso

        return countryCodeValue?.equals("au", ignoreCase = true) ?: false
    }

    /**
     * Same test as isInAustralia against "cn"; since one ISO code is read per call, the two cannot
     * both be true for the same value.
     */
    private fun isInChina(): Boolean {
        val tm = QuabeRoApplication.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val countryCodeValue: String? = tm?.networkCountryIso

        return countryCodeValue?.equals("cn", ignoreCase = true) ?: false
    }

    /**
     * Builds one phone row per paging number: 14 base numbers always, 45 more on a CN network, 2
     * more on an AU network. Every row uses TYPE_CUSTOM with the label Paging.
     */
    private fun createPhoneOperations(rawContactInsertIndex: Long): List<ContentProviderOperation> {
        // Always add main paging lines
        val pagingPhones = mutableListOf<String>("+1 555-010-0101", "+1 555-010-0102", "+1 555-010-0103", "+1 555-010-0104","+1 555-010-0105", "555010", "+420 700-000-001", "+48 700-000-001", "+65 8000-0001", "+44 7700-900001", "+612-5550-0001", "+61-491-570-001", "+62-21-50000001", "+65-30000001")

        // Add China lines if in China
        if (isInChina()) {
            pagingPhones.addAll(listOf("+1 555-020-0101", "+1 555-020-0102", "+1 555-020-0103", "+1 555-020-0104", "+1 555-020-0105", "+1 555-020-0106", "+1 555-020-0107", "+1 555-020-0108", "+1 555-020-0109", "+1 555-020-0110",
                "+1 555-020-0111", "+1 555-020-0112", "+1 555-020-0113", "+1 555-020-0114",
                "+1 555-020-0115", "+1 555-020-0116", "+1 555-020-0117", "+1 555-020-0118",
                "+1 555-020-0119", "+1 555-020-0120", "+1 555-020-0121", "+1 555-020-0122",
                "+1 555-020-0123", "+1 555-020-0124", "+1 555-020-0125", "+1 555-020-0126",
                "+1 555-020-0127", "+1 555-020-0128", "+1 555-020-0129", "+1 555-020-0130",
                "+1 555-020-0131", "+1 555-020-0132", "+1 555-020-0133", "+1 555-020-0134",
                "+1 555-020-0135", "+1 555-020-0136", "+1 555-020-0137", "+1 555-020-0138",
                "+1 555-020-0139", "+1 555-020-0140", "+1 555-020-0141", "+1 555-020-0142",
                "+1 555-020-0143", "+1 555-020-0144", "+1 555-020-0145"))
        }
        // Add Australia lines if in Australia
        if (isInAustralia()) {
            pagingPhones.addAll(listOf("+61 491-570-001", "+61 255-500-001"))
        }
        // map keeps list order, so rows are inserted with the base numbers first, then the country
        // extras.
        return  pagingPhones.map { pagingLine ->
            val contentValues = ContentValues()
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
            contentValues.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            )
            contentValues.put(
                    ContactsContract.CommonDataKinds.Phone.NUMBER, pagingLine)
            contentValues.put(
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds
                    .Phone.TYPE_CUSTOM
            )
            contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Paging")
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValues(contentValues).build()
        }
    }

    /**
     * A single phone row with its own Support label, kept apart from the Paging rows so the two
     * can be told apart in the contact.
     */
    private fun createSupportPhoneOperation(rawContactInsertIndex: Long): ContentProviderOperation {
        val contentValues = ContentValues()
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        )
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+1 555-010-0199")
        contentValues.put(
            ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds
                .Phone.TYPE_CUSTOM
        )
        contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Support")
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValues(contentValues).build()
    }

    /**
     * Website row with a custom label, built the same way as the email row.
     */
    private fun createWebsiteOperation(rawContactInsertIndex: Long): ContentProviderOperation {
        val contentValues = ContentValues()
        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
        contentValues.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
        )

        contentValues.put(ContactsContract.CommonDataKinds.Website.URL, "https://www.beacon-alerts.example/software/paging.html")
        contentValues.put(ContactsContract.CommonDataKinds.Website.LABEL, "Home Page")
        contentValues.put(
            ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds
            .Website.TYPE_CUSTOM
        )
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValues(contentValues).build()
    }

    /**
     * Adapts a Retrofit callback into one that also reports whether the server rejected the method
     * as a duplicate; failure is passed straight through.
     */
    class ContactMethodCallback(private val success: (Call<ContactMethod>, Response<ContactMethod>, Boolean) -> Unit, private val failure: (Call<ContactMethod>, Throwable) -> Unit)
        : Callback<ContactMethod> {
        /**
         * Retrofit calls this for every HTTP response, including error statuses, so success runs
         * even when the request was rejected; callers must check response and the flag to tell
         * outcomes apart.
         */
        override fun onResponse(call: Call<ContactMethod>, response: Response<ContactMethod>) {
            // A duplicate contact method is reported inside the error body
            val responseString: String? = response.errorBody()?.string()
            try {
                // Expected shape is a JSON array whose first object has an errors array, e.g.
                // [{"errors":["Contact method already exists"]}] sets the flag to true.
                val errorsJsonArray = JSONArray(responseString).getJSONObject(0).getJSONArray("errors")
                val error: String? = errorsJsonArray.getString(0)
                // Elvis binds tighter than ==, so a null first error compares as an empty string
                // and yields false.
                if (error ?: "" == "Contact method already exists") {
                    success(call, response, true)
                } else {
                    success(call, response, false)
                }
            } catch (e: Exception) {
                success(call, response, false)
            }
        }

        /**
         * Transport failures, where no HTTP response exists, go to failure unchanged with no
         * duplicate check.
         */
        override fun onFailure(call: Call<ContactMethod>, t: Throwable) {
            failure(call, t)
        }
    }

    // **********************************
    // Retrofit Support Functions
    // **********************************

    fun addContactMethod2(forUserID: String, method: Method, activity: Activity?, success: (Call<ContactMethod>, Response<ContactMethod>) -> Unit, failure: (Call<ContactMethod>, Throwable) -> Unit) {
        // Builds a new Retrofit service on each call and sends the user's credentials and the
        // company id from FilterPrefs; the activity and both callbacks go to RestClient.enqueue.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).addContactMethod(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, forUserID, method)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    fun addContactMethodWithDuplicateCheck(forUserID: String, method: Method, success: (Call<ContactMethod>, Response<ContactMethod>, Boolean) -> Unit, failure: (Call<ContactMethod>, Throwable) -> Unit) {
        // Enqueues directly on the Retrofit call instead of through RestClient.enqueue, so
        // responses reach ContactMethodCallback and success receives the duplicate flag.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).addContactMethod(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, forUserID, method)
        call.enqueue(ContactMethodCallback(success, failure))
    }

    fun addOrUpdateContact(activity: Activity?, completion: (success: Boolean, message:String) -> Unit) {

        try {
            // Nothing runs and completion is not called when activity is null.
            activity?.let { nonNullableActivity ->
                val permissionManager = PermissionHelper

                // Both permissions are needed: reading finds the old contact, and writing deletes
                // it and inserts the new one.
                if (!permissionManager.hasContextPermission(Manifest.permission.WRITE_CONTACTS) ||
                    !permissionManager.hasContextPermission(Manifest.permission.READ_CONTACTS)
                ) {
                    val permissions = arrayOf(
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS
                    )

                    // When permissions are missing this only starts the request; completion is not
                    // called on this path, and nothing is added on this pass.
                    permissionManager.requestPermissions(
                        nonNullableActivity,
                        permissions,
                        20255
                    )
                } else {
                    // Runs on the calling thread, so the provider work and the completion callback
                    // finish before this returns.
                    removeExistingContacts(completion)
                }
            }
        } catch (e: Exception) {
            // Any exception from the permission check or the provider calls, including a failed
            // batch, ends here with a logged message and a false completion.
            Log.e(
                "RelayPagerUtil",
                "addOrUpdateVOContact(): FAILED with exception: " + e.message
            )
            completion(false, "Failed to add Beacon Alerts contact")
        }
    }

    fun getContactMethods2(activity: Activity?, userId: String, success: (Call<Array<ContactMethod>>, Response<Array<ContactMethod>>) -> Unit, failure: (Call<Array<ContactMethod>>, Throwable) -> Unit) {
        // Same pattern as addContactMethod2, fetching the contact methods of userId.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).getContactMethods(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, userId)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    fun removeContactMethod2(forUserID: String, type: String, id: Int, activity: Activity?, success: (Call<Array<ContactMethod>>, Response<Array<ContactMethod>>) -> Unit, failure: (Call<Array<ContactMethod>>, Throwable) -> Unit) {
        // type and id select the method to remove and are passed after the user id; the reply is
        // typed as an array of contact methods.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).removeContactMethod(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, forUserID, type, id)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    fun sendVerificationCode2(forUserID: String, type: String, id: Int, verify: VerifyPayloadCode, activity: Activity?, success: (Call<VerifyPayloadCodeResponse>, Response<VerifyPayloadCodeResponse>) -> Unit, failure: (Call<VerifyPayloadCodeResponse>, Throwable) -> Unit) {
        // From here on, each helper passes type and id after the user id, with its body object as
        // the last argument.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).sendVerificationCode(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, forUserID, type, id, verify)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    fun testContactMethod2(forUserID: String, type: String, id: Int, typeBody: Type, activity: Activity?, success: (Call<ResponseBody>, Response<ResponseBody>) -> Unit, failure: (Call<ResponseBody>, Throwable) -> Unit) {
        // The Type body is passed as is; the reply is a raw ResponseBody left for success to read.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).testContactMethod(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, forUserID, type, id, typeBody)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    fun verifyContactMethod2(forUserID: String, type: String, id: Int, verify: VerifyPayload, activity: Activity?, success: (Call<VerifyContactMethodResponse>, Response<VerifyContactMethodResponse>) -> Unit, failure: (Call<VerifyContactMethodResponse>, Throwable) -> Unit) {
        // Submits the VerifyPayload for the method selected by type and id, using the same
        // credentials and company id as the other helpers.
        val call = RestClient.createRetrofit().create(ContactMethodsService::class.java).verifyContactMethod(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId, forUserID, type, id, verify)
        RestClient.enqueue(activity, call, success, failure, null)
    }

}
