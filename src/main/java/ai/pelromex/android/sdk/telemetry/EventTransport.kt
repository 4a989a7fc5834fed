package ai.pelromex.android.sdk.telemetry

/**
 * post suspends, so a slow send does not block the calling thread.
 */
internal interface EventTransport {
    /** Sends the batch and returns whether it succeeded. */
    suspend fun post(envelope: EventEnvelope): Boolean
}
