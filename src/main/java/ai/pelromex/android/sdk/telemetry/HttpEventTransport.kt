/*
 * Serialises an event envelope to JSON and sends it as one blocking POST off the caller's thread,
 * reducing every outcome to a boolean.
 */
package ai.pelromex.android.sdk.telemetry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts an [EventEnvelope] to `{baseUrl}/events` with the
 * `x-edge-operator-key` header.
 */
internal class HttpEventTransport(
    baseUrl: String,
    private val operatorKey: String,
    private val client: OkHttpClient = OkHttpClient(),
) : EventTransport {
    private val url: String = baseUrl.trimEnd('/') + "/events"
    private val json: Json = Json {
        ignoreUnknownKeys = true
        // Envelope fields are written even when they hold their default values.
        encodeDefaults = true
    }
    private val mediaType: MediaType = "application/json".toMediaType()

    /**
     * execute() blocks, which is why the IO dispatcher is used. The result is true only for a 2xx
     * response and false for any other status or any thrown error.
     */
    override suspend fun post(envelope: EventEnvelope): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = json.encodeToString(EventEnvelope.serializer(), envelope)
                .toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .header("x-edge-operator-key", operatorKey)
                .post(body)
                .build()
            // use closes the response even though its body is never read.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (_: Throwable) {
            // Any failure is reported as an unsuccessful post.
            false
        }
    }
}
