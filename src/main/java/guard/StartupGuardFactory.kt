package guard

import android.app.Application
import android.os.Build

/**
 * Decides whether QuabeRoApplication.onCreate may run its start-up. The app's set-up belongs to
 * its main process only: a secondary process of the same package (named "package:suffix") skips
 * it. When the process name cannot be told, start-up runs.
 */
object StartupGuardFactory {

    fun interface StartupGuard {
        fun shouldAbortStartup(): Boolean
    }

    fun create(application: Application): StartupGuard = StartupGuard {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null
        processName != null && processName != application.packageName
    }
}
