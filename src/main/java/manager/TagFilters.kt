package manager

import org.slf4j.LoggerFactory

/**
 * The login's progress steps (groups, on-call list, users) as text; WeakListenerHolder shows them
 * on the screen, this keeps them in the log.
 */
object TagFilters {
    private val logger = LoggerFactory.getLogger(TagFilters::class.java)

    fun showProgress(text: String) {
        logger.debug("Login progress: $text")
    }
}
