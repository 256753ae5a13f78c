/*
 * Describes one request: path, HTTP method, query pairs whose values may be null, and a body that
 * is empty, form fields or a JSON element.
 */
package cn.welrolio.lingsi.core.network

import kotlinx.serialization.json.JsonElement

/**
 * 一个 API 端点的完整描述。
 */
data class Endpoint(
    val path: String,
    val method: String = "GET",
    val query: List<Pair<String, String?>> = emptyList(),
    val body: Body = Body.None,
) {
    sealed interface Body {
        data object None : Body
        data class Form(val fields: Map<String, String>) : Body
        data class Json(val value: JsonElement) : Body
    }
}
