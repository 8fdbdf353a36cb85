/*
 * Reads the highest or lowest message_sequence value from the messages store with a single
 * aggregate query. The all-rooms maximum goes through the content resolver, while the per-room
 * queries use the readable database filtered by room_id. Each aggregate is aliased back to
 * message_sequence, so all three methods look up the result the same way.
 */
package app.incidents

import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.data.SqliteDatabase
import app.timeline.mapper.DatabaseManager

/**
 * Reads the highest and lowest stored message_sequence values, either across
 * all rooms or for a single room.
 */
object SequenceQueries {

    /** Max message_sequence across all rooms. */
    fun getMaxMessageSequence(): Long {
        val cursor = QuabeRoApplication.getInstance().contentResolver.query(
            DataContract.MessagesColumns.MESSAGES_URI,
            maxSeqColumnProjection,
            null, null, null
        )
        // The resolver may return null, so the safe call skips reading, and use closes the cursor
        // even on the early return inside it.
        cursor?.use {
            if (it.moveToFirst()) {
                return it.getLong(it.getColumnIndex("message_sequence"))
            }
        }
        // Reached when no cursor or no first row is available.
        return 0
    }

    /** Max message_sequence for a specific room. */
    fun getMaxMessageSequenceForRoom(roomId: String): Long {
        // The room id is bound as an argument rather than joined into the text.
        val selection = "room_id = ?"
        val cursor = DatabaseManager.readableDatabase.queryWithoutLimit(
            SqliteDatabase.Tables.messages,
            maxSeqColumnProjection,
            selection, arrayOf(roomId),
            null, null, null
        )
        cursor.use {
            if (it.moveToFirst()) {
                return it.getLong(it.getColumnIndex("message_sequence"))
            }
        }
        return 0
    }

    /** Min message_sequence for a specific room (0 if no rows). */
    fun getMinMessageSequenceForRoom(roomId: String): Long {
        val selection = "room_id = ?"
        val cursor = DatabaseManager.readableDatabase.queryWithoutLimit(
            SqliteDatabase.Tables.messages,
            minSeqColumnProjection,
            selection, arrayOf(roomId),
            null, null, null
        )
        cursor.use {
            if (it.moveToFirst()) {
                return it.getLong(it.getColumnIndex("message_sequence"))
            }
        }
        return 0
    }

    /**
     * The alias keeps the result column named message_sequence, so getColumnIndex finds it; lazy
     * builds the array once, on first use.
     */
    private val maxSeqColumnProjection: Array<String> by lazy {
        arrayOf("MAX(message_sequence) AS message_sequence")
    }

    private val minSeqColumnProjection: Array<String> by lazy {
        arrayOf("MIN(message_sequence) AS message_sequence")
    }
}
