package cn.welrolio.lingsi.core.network

import okhttp3.Headers

/** 原始 HTTP 响应：状态码、正文与响应头。 */
data class RawResponse(val code: Int, val body: String, val headers: Headers)
