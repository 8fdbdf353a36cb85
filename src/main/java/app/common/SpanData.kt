/*
 * Holds an OpenTelemetry span with its start time in milliseconds and a flag.
 */
package app.common

import io.opentelemetry.api.trace.Span

data class SpanData(
    val span: Span,
    val startTimeMs: Long,
    val accumulatedTime: Boolean
)
