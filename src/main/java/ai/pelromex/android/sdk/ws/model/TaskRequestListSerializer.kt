/*
 * Hands every list encode and decode to a LenientListSerializer built around TaskRequest's
 * generated element serializer.
 */
package ai.pelromex.android.sdk.ws.model

import ai.pelromex.android.sdk.api.LenientListSerializer
import kotlinx.serialization.KSerializer

internal object TaskRequestListSerializer :
    KSerializer<List<TaskRequest>> by LenientListSerializer(TaskRequest.serializer())
