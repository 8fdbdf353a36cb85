package app.incidents

import android.content.Context
import com.quabero.androidclient.networking.vomessage.CompanyListReplyVOMessage
import storage.CompanyStore

/**
 * Stores the companies of a COMPANY_LIST_REPLY.
 */
class CompanyListProcessor(private val context: Context) {

    fun process(message: CompanyListReplyVOMessage) {
        CompanyStore(context).saveCompanies(message.PAYLOAD.COMPANY_LIST)
    }
}
