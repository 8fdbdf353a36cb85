/*
 * Opens a per-account SQLCipher database and exposes it to DatabaseManager as a SqliteDatabase.
 * The key is generated once and kept in SecurePreferences. Construction loads the native
 * libraries, fetches or creates the key and opens the file, which runs onCreate or onUpgrade as
 * needed. The handle is wrapped once in SqlCipherDatabase, and both accessors return that wrapper.
 */
package app.timeline.mapper

import android.content.Context
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.SqliteDatabase
import com.quabero.androidclient.networking.websocket.security.SecurePreferences
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper
import java.security.SecureRandom

internal class EncryptedDatabase(
    context: Context,
    dbName: String,
    private val userId: String,
    private val companyId: String,
    private val url: String
) : SQLiteOpenHelper(
    context,
    dbName,
    null,
    328,
    object : SQLiteDatabaseHook {
        /**
         * Runs just after the key is set and fixes the cipher page size for this connection.
         */
        override fun postKey(database: SQLiteDatabase) {
            database.rawExecSQL("PRAGMA cipher_page_size = 4096;")
        }

        /**
         * Runs before the key is applied, so key derivation uses this iteration count.
         */
        override fun preKey(database: SQLiteDatabase) {
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;")
        }
    }
), SqliteDatabase {
    private val database: SqlCipherDatabase

    init {
        // The native SQLCipher libraries must be loaded before the open on the next line.
        SQLiteDatabase.loadLibs(QuabeRoApplication.appContext)
        database = SqlCipherDatabase(getWritableDatabase(databasePassword))
    }

    private val databasePassword: String
        get() {
            // The key name uses only company and user, so two portal URLs for the same account
            // share one password.
            val dbPasswordKey = "PREF_DB_KEY_ENCRYPTED" + companyId + "_" + userId
            var dbPassword = SecurePreferences.getDecryptedValue(dbPasswordKey, "")
            if (!dbPassword.isNullOrEmpty()) {
                return dbPassword
            }

            // Stored before it is returned, so the next open of this file reads the same password
            // back. It has 25 characters drawn from a 62-symbol alphabet.
            dbPassword = randomString(25)
            SecurePreferences.setEncryptedValue(dbPasswordKey, dbPassword)
            return dbPassword
        }

    private fun randomString(len: Int): String {
        val random = SecureRandom()
        val alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        val s = StringBuilder(len)
        for (i in 0 until len) {
            s.append(alphanumeric[random.nextInt(alphanumeric.length)])
        }
        return s.toString()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Each entry is executed as a complete SQL statement, in list order.
        for (query in SqliteDatabase.schema.orderedTableNames) {
            db.execSQL(query)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val schema = SqliteDatabase.schema
        schema.logger.info("Upgrading database from version $oldVersion to $newVersion, which will destroy all old data")
        // Each upgrade drops every listed table and rebuilds the schema empty, so all stored rows
        // are lost.
        for (singleTableName in schema.allTableNames) {
            db.execSQL("DROP TABLE IF EXISTS $singleTableName")
        }
        this.onCreate(db)
    }

    override fun toString(): String {
        return "encrypted database [" + getDatabaseName() + "] " +
                "for user [" + userId + "] " +
                "company [" + companyId + "] " +
                "url [" + url + "]"
    }

    override fun execute(dbName: String) {
        // Deletes whatever file name is passed in, through the application context, not
        // necessarily this helper's own file.
        QuabeRoApplication.appContext.deleteDatabase(dbName)
    }

    override fun getReadableDatabase2(): SqlDatabase {
        return database
    }

    override fun getWritableDatabase2(): SqlDatabase {
        return database
    }

    override fun getDatabaseName(): String {
        // Rebuilt from the constructor values, so it matches the "_"-prefixed name DatabaseManager
        // passes in open.
        return "_" + DatabaseManager.databaseFileName(userId, companyId, url)
    }

}
