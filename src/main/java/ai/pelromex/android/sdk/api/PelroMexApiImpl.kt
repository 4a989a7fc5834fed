/*
 * Posts a registration request as JSON to the base URL's /register path and decodes the JSON
 * reply. One client adds the operator key header to every request it sends. The blocking call runs
 * on the IO dispatcher, so the caller's thread is never blocked.
 */
package ai.pelromex.android.sdk.api

import ai.pelromex.android.sdk.api.model.RegisterRequest
import ai.pelromex.android.sdk.api.model.RegisterResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class PelroMexApiImpl(
    private val baseUrl: String,
    private val operatorKey: String,
) : PelroMexApi {

    /**
     * Unknown fields in the response are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("x-edge-operator-key", operatorKey)
                .build()
            chain.proceed(req)
        }
        .build()
    private val mediaType = "application/json".toMediaType()

    override suspend fun register(request: RegisterRequest): RegisterResponse =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(RegisterRequest.serializer(), request)
                .toRequestBody(mediaType)
            val httpReq = Request.Builder()
                .url("$baseUrl/register")
                .post(body)
                .build()
            // A status outside 200–299 throws ApiHttpException with that code, and use closes the
            // response on every path.
            client.newCall(httpReq).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiHttpException(resp.code)
                json.decodeFromString(RegisterResponse.serializer(), resp.body!!.string())
            }
        }
}
