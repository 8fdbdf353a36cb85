/*
 * Opens a per-account plain SQLite file through SQLiteOpenHelper at schema version 328, and
 * exposes it to DatabaseManager as a SqliteDatabase. The file is opened during construction, which
 * creates or upgrades tables as needed. The handle is wrapped once in AndroidDatabase, and both
 * accessors return that wrapper.
 */
package app.timeline.mapper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.SqliteDatabase

internal class UnencryptedDatabase(
    context: Context,
    databaseName: String,
    private val userId: String,
    private val companyId: String,
    private val url: String
) : SQLiteOpenHelper(context, databaseName, null, 328), SqliteDatabase {

    private val database: AndroidDatabase

    init {
        // getReadableDatabase returns the same handle as getWritableDatabase unless the framework
        // has to fall back to read-only.
        database = AndroidDatabase(readableDatabase)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Runs on every open, before onCreate; SQLite applies page_size only to a file with no
        // tables yet, or after VACUUM.
        db.execSQL("PRAGMA page_size = 4096;")
    }

    override fun onCreate(db: SQLiteDatabase) {
        for (table in SqliteDatabase.schema.orderedTableNames) {
            db.execSQL(table)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val schema = SqliteDatabase.schema
        schema.logger.info("Upgrading database from version $oldVersion to $newVersion, which will destroy all old data")
        for (table in schema.allTableNames) {
            // Each upgrade drops every listed table and rebuilds the schema empty, so all stored
            // rows are lost.
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
        this.onCreate(db)
    }

    override fun toString(): String {
        return "database [" + getDatabaseName() + "] " +
                "for user [" + userId + "] " +
                "company [" + companyId + "] " +
                "url [" + url + "]"
    }

    override fun execute(dbName: String) {
        QuabeRoApplication.appContext.deleteDatabase(dbName)
    }

    override fun getReadableDatabase2(): SqlDatabase {
        return database
    }

    override fun getWritableDatabase2(): SqlDatabase {
        return database
    }

    override fun getDatabaseName(): String {
        // Matches the unprefixed name DatabaseManager passes in open.
        return DatabaseManager.databaseFileName(userId, companyId, url)
    }

}
