package ai.pelromex.android.sdk.ws.model

import kotlinx.serialization.Serializable

/**
 * 任务处理结果的元数据
 *
 * @param processingTime 任务处理所用时间
 * @param customParams 自定义参数映射
 */
@Serializable
data class TaskResultMetadata(
    val processingTime: Long,
    val customParams: Map<String, String>
)
