/*
 * Registers with the service by posting a JSON-encoded RegisterRequest and decoding the JSON reply
 * into a RegisterResponse. One OkHttp client per instance adds the operator key header through an
 * interceptor, so register never sets it itself.
 */
package ai.pelromex.android.sdk.api

import ai.pelromex.android.sdk.api.model.RegisterRequest
import ai.pelromex.android.sdk.api.model.RegisterResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Default [PelroMexApi] implementation backed by raw OkHttp. Every request carries
 * the operator key header.
 */
internal class PelroMexApiImpl(
    private val baseUrl: String,
    private val operatorKey: String,
) : PelroMexApi {

    /**
     * Lets replies carry fields that RegisterResponse does not declare without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * header() replaces any existing value of that name on each outgoing request.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("x-edge-operator-key", operatorKey)
                    .build(),
            )
        })
        .build()
    private val mediaType = "application/json".toMediaType()

    override suspend fun register(request: RegisterRequest): RegisterResponse =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(request).toRequestBody(mediaType)
            val httpRequest = Request.Builder().url("$baseUrl/register").post(body).build()
            // execute() blocks, hence the IO dispatcher. use closes the response whether decoding
            // succeeds or a non-2xx status throws ApiHttpException with that code.
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) throw ApiHttpException(response.code)
                json.decodeFromString<RegisterResponse>(response.body!!.string())
            }
        }
}
