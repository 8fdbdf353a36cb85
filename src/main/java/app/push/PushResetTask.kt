package app.push

import app.activation.PushRegistrationManager
import org.slf4j.LoggerFactory

/**
 * Drops the FCM instance id off the main thread, so FCM stops delivering once pushes come over
 * the alternate channel.
 */
class PushResetTask {

    fun execute() {
        pushExecutor.execute {
            try {
                PushRegistrationManager.deleteInstanceId()
            } catch (e: Exception) {
                logger.error("Push reset failed", e)
            }
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(PushResetTask::class.java)
    }
}
