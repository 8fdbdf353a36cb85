package storage

import android.content.ContentValues
import android.content.Context
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Company

/**
 * Keeps the companies table equal to the list the server last sent: companies no longer listed are
 * deleted, the others are inserted or updated by company_id.
 */
class CompanyStore(private val context: Context) {

    fun saveCompanies(companies: List<Company>) {
        val resolver = context.contentResolver
        if (companies.isEmpty()) {
            resolver.delete(DataContract.CompaniesColumns.CONTENT_URI, null, null)
            return
        }
        val ids = companies.map { it.COMPANY_ID }
        // Every id is bound as an argument of the NOT IN list.
        resolver.delete(
            DataContract.CompaniesColumns.CONTENT_URI,
            "company_id NOT IN (" + ids.joinToString(",") { "?" } + ")",
            ids.toTypedArray()
        )
        val values = companies.map { company ->
            ContentValues().apply {
                put("company_id", company.COMPANY_ID)
                put("company_name", company.NAME)
                put("version", company.VERSION ?: 0)
            }
        }
        resolver.bulkInsert(DataContract.CompaniesColumns.CONTENT_URI, values.toTypedArray())
    }
}
