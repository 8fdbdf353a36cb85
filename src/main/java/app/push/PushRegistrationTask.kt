package app.push

import app.activation.PushRegistrationManager
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.vomessage.VODeviceRegisterRequest
import me.pushy.sdk.Pushy
import org.slf4j.LoggerFactory
import java.util.concurrent.Executors

/** Push tasks run one after another, in the order they were started. */
internal val pushExecutor = Executors.newSingleThreadExecutor()

/**
 * Gets a push token off the main thread and registers the device with it. With usePushy the
 * token comes from Pushy (the alternate push channel) and is stored as the registration id;
 * otherwise the stored FCM id is used, fetched anew when missing or from an older app version.
 */
class PushRegistrationTask(private val usePushy: Boolean) {

    fun execute() {
        pushExecutor.execute {
            val context = QuabeRoApplication.appContext
            try {
                if (usePushy) {
                    val token = Pushy.register(context)
                    PushRegistrationManager.saveRegistrationId(context, token)
                } else {
                    PushRegistrationManager.getRegistrationId(context)
                }
                VODeviceRegisterRequest().post()
            } catch (e: Exception) {
                logger.error("Push registration failed", e)
            }
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(PushRegistrationTask::class.java)
    }
}
