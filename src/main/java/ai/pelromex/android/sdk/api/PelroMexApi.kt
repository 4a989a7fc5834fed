package ai.pelromex.android.sdk.api

import ai.pelromex.android.sdk.api.model.RegisterRequest
import ai.pelromex.android.sdk.api.model.RegisterResponse

/** The backend's device API. */
internal interface PelroMexApi {
    /** Registers the device; a non-2xx answer throws [ApiHttpException]. */
    suspend fun register(request: RegisterRequest): RegisterResponse

    /**
     * Each call builds a separate implementation with its own OkHttpClient.
     */
    companion object {
        /** The OkHttp implementation, sending [operatorKey] with every request to [baseUrl]. */
        fun create(baseUrl: String, operatorKey: String): PelroMexApi = PelroMexApiImpl(baseUrl, operatorKey)
    }
}
