package cn.welrolio.lingsi.core.model

import kotlinx.serialization.json.JsonObject

/** 卡片：类型 [type] 与载荷 [data]。 */
data class SupportCard(val type: String, val data: JsonObject)
