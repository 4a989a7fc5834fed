/*
 * Shuts the SDK down in a fixed order: it signals the server and drops the socket, records and
 * flushes a shutdown event, closes model adapters, clears model state, then notifies the crash
 * guard and listener. The guardrail flag picks the status, close code and event type. Only when
 * teardown is set are the HTTP client's executor, its pooled connections and the SDK's coroutine
 * scope shut down as well.
 */
package ai.pelromex.android.sdk

import ai.pelromex.android.sdk.runtime.ResourceGate
import ai.pelromex.android.sdk.telemetry.EventType
import ai.pelromex.android.sdk.ws.PelroMexWebSocket
import kotlinx.coroutines.cancel

// ── Shutdown ─────────────────────────────────────────────────────────────

internal suspend fun shutdownRoutine(guardrail: Boolean, sdk: PelroMexSdk, reason: String, teardown: Boolean) {
    // Only a guardrail shutdown sends the "error" status, and it has to go out before the
    // disconnect below closes the socket.
    if (guardrail) runCatching { sdk.webSocket?.sendStatus("error") }
    runCatching { sdk.webSocket?.disconnect(if (guardrail) PelroMexWebSocket.CLOSE_GUARDRAIL else PelroMexWebSocket.CLOSE_NORMAL, reason) }
    // Cleared even when disconnect throws, because runCatching swallows the failure.
    sdk.webSocket = null
    // Reported before the flush so that this event is among those sent.
    sdk.reporter.report(if (guardrail) EventType.GUARDRAIL_SHUTDOWN else EventType.SDK_SHUTDOWN, reason)
    runCatching { sdk.reporter.flushBeforeStop() }   // flush before stopping

    // Close the largest models first.
    sdk.adapters.entries.sortedByDescending { ResourceGate.normalizeSizeBytes(sdk.loadedConfigs[it.key]?.sizeBytes) }
        .forEach { runCatching { it.value.close() } }
    sdk.adapters.clear(); sdk.router = null
    sdk.statuses = emptyList(); sdk.modelsLoaded = false

    // Each callback is wrapped so that one failure cannot stop the remaining steps.
    runCatching { sdk.crashGuard.clearPhase(reason) }
    runCatching { sdk.listener?.onShutdown(reason) }

    if (teardown) {
        runCatching { sdk.httpClient.dispatcher.executorService.shutdown() }
        runCatching { sdk.httpClient.connectionPool.evictAll() }
        // Cancelled last, so the steps above finish before the scope stops.
        sdk.scope.cancel()
    }
}
