/*
 * Keeps one process-wide SqliteDatabase helper for the current user, company and portal URL, and
 * hands out its SqlDatabase wrapper. init or open must run before either database getter, or the
 * getter throws IllegalStateException. open keeps the current helper when its name matches the
 * expected one. Otherwise it replaces the helper with an encrypted or a plain one, chosen by
 * FilterPrefs.isAlertEnabledForAccount, and encrypted file names get a "_" prefix. All public
 * members are synchronized on this object.
 */
package app.timeline.mapper

import android.content.Context
import app.settings.FilterPrefs
import app.settings.ServerConfig
import com.quabero.androidclient.data.SqliteDatabase
import encoding.HexEncoder
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer

internal object DatabaseManager {
    private val LOGGER = LoggerFactory.getLogger(DatabaseManager::class.java)
    /**
     * Null until open runs, and again after closeDatabase.
     */
    @Volatile
    private var instance: SqliteDatabase? = null

    // singleton getter
    @get:Synchronized
    private val requireDatabase: SqliteDatabase
        get() {
            if (instance == null) {
                throw IllegalStateException("init not called before accessing database helper")
            }
            return instance as SqliteDatabase
        }

    /**
     * Deletes the database file of the current user, company and url and drops the open instance.
     *
     * @param encrypted when true, the name of the encrypted database (prefixed with "_") is used.
     */
    @Synchronized
    fun closeDatabase(encrypted: Boolean) {
        val portalUrl = ServerConfig.getPortalUrl()
        val companyId = FilterPrefs.getCompanyId()
        val prefix = if (encrypted) "_" else ""
        val databaseName = prefix + databaseFileName(FilterPrefs.getUsername(), companyId, portalUrl)
        // Requires an open instance, or !! throws NullPointerException; the file named from the
        // current preferences is deleted through the helper's execute.
        instance!!.execute(databaseName)
        instance = null
    }

    @Synchronized
    fun databaseFileName(userId: String, companyId: String, url: String): String {
        // Example: userId "ann", companyId "7" and url "u" give the UTF-8 bytes of "ann_7_u",
        // which are passed to HexEncoder and suffixed with ".db".
        val input = ("$userId${"_"}$companyId${"_"}$url").toByteArray(Charsets.UTF_8)
        return HexEncoder.encode(ByteBuffer.wrap(input)) + ".db"
    }

    @Synchronized
    fun init(context: Context) {
        val user = FilterPrefs.getUsername()
        val companyId = FilterPrefs.getCompanyId()
        open(context, user, companyId)
    }

    @Synchronized
    fun open(context: Context, userId: String, companyId: String) {
        val url = ServerConfig.getPortalUrl()
        val dbname = databaseFileName(userId, companyId, url)

        // close the existing database if it's for a different user, company or url
        if (instance != null && (if (FilterPrefs.isAlertEnabledForAccount) "_$dbname" else dbname) != instance!!.getDatabaseName()) {
            try {
                instance!!.close()
                LOGGER.debug("Closed $instance")
            } catch (e: Exception) {
                LOGGER.error("Failed to close $instance", e)
            } finally {
                // Cleared even if close threw, so the block below always opens a fresh helper.
                instance = null
            }
        }

        // open database if it's not open
        if (instance == null) {
            // Both constructors open the file at once, so any table creation or upgrade runs here,
            // under the lock.
            instance = if (FilterPrefs.isAlertEnabledForAccount) {
                // encrypted database when the account setting is on
                EncryptedDatabase(context, "_$dbname", userId, companyId, url)
            } else {
                UnencryptedDatabase(context, dbname, userId, companyId, url)
            }
            LOGGER.debug("Opened $instance")
        }
    }

    @get:Synchronized
    @get:JvmName("writableDatabase")
    val writableDatabase: SqlDatabase
        get() {
            val sqLiteSqlDatabase = requireDatabase
            // Each helper shown returns the same wrapper from getReadableDatabase2 and
            // getWritableDatabase2.
            return sqLiteSqlDatabase.getReadableDatabase2()
        }

    @get:Synchronized
    @get:JvmName("readableDatabase")
    val readableDatabase: SqlDatabase
        get() {
            val sqLiteSqlDatabase = requireDatabase
            return sqLiteSqlDatabase.getWritableDatabase2()
        }
}
