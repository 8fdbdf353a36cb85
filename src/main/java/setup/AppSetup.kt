package setup

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * First step of QuabeRoApplication.onCreate: sets up Firebase for this process. Crash reporting,
 * analytics and messaging read the default app made here.
 */
object AppSetup {

    fun initialize(application: Application) {
        FirebaseApp.initializeApp(application)
    }
}
