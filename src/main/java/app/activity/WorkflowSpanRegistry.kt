package app.activity

import app.common.SpanData

/*
    Keeps workflow spans by workflow name; every access is synchronized on the map
 */
class WorkflowSpanRegistry {

    companion object {

        /**
         * Lives in the companion, so all callers share one map. Registering an existing name
         * replaces its span.
         */
        private val spans = HashMap<String, SpanData>()

        fun register(workflowName: String, span: SpanData) {
            synchronized(spans) {
                spans[workflowName] = span
            }
        }

        /**
         * Returns null if no span is registered under the name.
         */
        fun unregister(workflowName: String): SpanData? {
            synchronized(spans) {
                return spans.remove(workflowName)
            }
        }
    }
}
