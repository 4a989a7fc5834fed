package ai.pelromex.android.sdk.api.model

import ai.pelromex.android.sdk.api.LenientListSerializer
import kotlinx.serialization.KSerializer

// Lists of [ModelFile] are handled by [LenientListSerializer].
internal object ModelFileListSerializer :
    KSerializer<List<ModelFile>> by LenientListSerializer(ModelFile.serializer())
