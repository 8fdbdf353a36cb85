package setup

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * First step of QuabeRoApplication.onCreate: sets up Firebase for this process, since library
 * manifests (and with them Firebase's own init provider) are not merged into the app's. Crash
 * reporting, analytics and messaging read the default app made here.
 */
object AppSetup {

    fun initialize(application: Application) {
        FirebaseApp.initializeApp(application)
    }
}
