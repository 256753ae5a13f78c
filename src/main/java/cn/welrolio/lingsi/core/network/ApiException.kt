/*
 * Turns a server status and HTTP code into one of a fixed set of typed errors, so callers branch
 * on the error kind rather than on text; subclasses supply a default message when the server sends
 * none.
 */
package cn.welrolio.lingsi.core.network

/**
 * 强类型错误。
 *
 * 业务错误先于传输状态被识别，让"413 + 配额用尽提示"仍归 [QuotaExceeded]。
 */
sealed class ApiException(message: String?) : Exception(message) {
    class LoginRequired(message: String?) : ApiException(message ?: "请先登录")
    class QuotaExceeded(message: String?) : ApiException(message ?: "存储空间已用完")
    class DeviceLimit(message: String?) : ApiException(message ?: "同时在线的设备过多，请关闭其他设备上的图床后再试")
    class TooLarge : ApiException("文件过大，超出上传限制")

    /** 服务端业务错误；[code] 是服务端返回的错误码，供调用方按语义分支。 */
    class Server(message: String, val code: String? = null) : ApiException(message)

    /** 成功响应体无法按契约解码 */
    class InvalidResponse : ApiException("服务器返回的数据无法识别")

    /** 登录响应成功但没有可用凭证 */
    class MissingCredential : ApiException("登录成功，但服务器没有返回登录凭证")

    companion object {
        const val QUOTA_EXCEEDED_CODE = "upload.storageQuota.exceeded"
        const val DEVICE_LIMIT_CODE = "upload.onlineDevice.limitExceeded"

        /** 表示需要重新登录的服务端错误码。 */
        val LOGIN_REQUIRED_CODES = setOf("common.login.required", "login.userInfo.fail")

        /**
         * Checks run top to bottom and the first match wins: known error codes, then HTTP 413,
         * then any non-empty server text, then the fallback. Example: no status, HTTP 500 and
         * fallback F give Server("F（HTTP 500）"), while no status and HTTP 200 give Server("F").
         */
        fun from(status: ServerStatus?, httpStatus: Int, fallback: String): ApiException {
            val message = status?.text
            val code = status?.code
            return when {
                code in LOGIN_REQUIRED_CODES -> LoginRequired(message)
                code == QUOTA_EXCEEDED_CODE -> QuotaExceeded(message)
                code == DEVICE_LIMIT_CODE -> DeviceLimit(message)
                httpStatus == 413 -> TooLarge()
                // An empty text counts as missing and falls through to the fallback message.
                !message.isNullOrEmpty() -> Server(message, status?.code)
                httpStatus in 200..299 -> Server(fallback, status?.code)
                else -> Server("$fallback（HTTP $httpStatus）", status?.code)
            }
        }
    }
}
