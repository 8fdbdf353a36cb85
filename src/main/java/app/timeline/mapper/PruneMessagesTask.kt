/*
 * Trims a room's stored messages to about the newest 3600 by message_sequence, as an AsyncTask.
 * doInBackground reads the newest sequences through the content resolver. When 3600 are present,
 * it deletes every older row in that room. Any exception is logged, and the task returns the
 * number of rows deleted, or 0.
 */
package app.timeline.mapper

import android.content.ContentResolver
import android.os.AsyncTask
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import org.slf4j.LoggerFactory

/**
 * Prunes the Messages table for messages in a particular room having message_sequence below a certain threshold.
 */
internal class PruneMessagesTask(private val roomId: String) :
    AsyncTask<Void?, Void?, Int>() {

    private val contentResolver: ContentResolver = QuabeRoApplication.appContext.contentResolver

    companion object {
        private val LOGGER = LoggerFactory.getLogger(PruneMessagesTask::class.java)
        private val ROOM_WHERE = "room_id = ?"
        private val PRUNE_WHERE = ROOM_WHERE + " AND message_sequence < ?"
        private val PRUNE_COLUMNS = arrayOf("message_sequence")
    }

    override fun doInBackground(vararg params: Void?): Int {
        var deletedRows = 0
        try {
            val cursor = contentResolver.query(
                DataContract.Messages.CONTENT_URI,
                PRUNE_COLUMNS,
                ROOM_WHERE,
                arrayOf(roomId),
                "message_sequence DESC LIMIT 3600"
            )
            if (cursor != null) {
                cursor.use {
                    // Because of the LIMIT, this passes only when the room holds at least 3600
                    // messages, and the last row holds the 3600th-newest sequence. Example:
                    // sequences 1 to 4000 put 401 last, so the delete removes 1 to 400.
                    if (it.count >= 3600 && cursor.moveToLast()) {
                        val earliestSequence = cursor.getString(cursor.getColumnIndex("message_sequence"))
                        deletedRows =
                            contentResolver.delete(
                                DataContract.Messages.CONTENT_URI,
                                PRUNE_WHERE,
                                arrayOf(roomId, earliestSequence)
                            )
                        LOGGER.debug(
                            "Pruned $deletedRows rows from Messages table; roomId = $roomId, earliestSequence = $earliestSequence"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            LOGGER.error("Failed to prune Messages table; roomId = $roomId", e)
        }
        return deletedRows
    }
}
