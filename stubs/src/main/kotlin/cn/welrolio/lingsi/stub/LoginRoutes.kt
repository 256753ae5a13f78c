// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// email-code sign-in. The code is PRINTED on this console instead of being mailed.
package cn.welrolio.lingsi.stub

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private const val CODE_TTL_MS = 10 * 60_000L
private const val RESEND_AFTER_MS = 60_000L
private const val MAX_WRONG_TRIES = 5

/** `Set-Cookie` for the sign-in credential, as the app reads it (`id_info=<email>_<token>`). */
fun idInfoCookie(credential: String) = "id_info=$credential; Path=/; Max-Age=2592000; HttpOnly"

class LoginRoutes(private val state: State) {

    private fun email(call: Call): String {
        val email = call.param("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) throw badRequest("请输入正确的邮箱地址", "login.email.invalid")
        return email
    }

    /** POST /login/send-code {email, host} */
    fun sendCode(call: Call): Reply {
        val email = email(call)
        val now = System.currentTimeMillis()
        state.codes[email]?.let { previous ->
            val wait = (previous.sentAt + RESEND_AFTER_MS - now) / 1000
            if (wait > 0) throw StubError(429, "login.code.tooFrequent", "发送太频繁，请 $wait 秒后再试")
        }
        val code = state.randomDigits(6)
        state.codes[email] = LoginCode(code, now, now + CODE_TTL_MS)
        println("[stub] ==== login code for $email: $code (valid 10 min) ====")
        return ok(message = "验证码已发送，请查收邮件")
    }

    /** POST /login/verify-code {email, code}; the first sign-in registers the account. */
    fun verifyCode(call: Call): Reply {
        val email = email(call)
        val code = call.param("code")?.trim().orEmpty()
        val now = System.currentTimeMillis()
        val sent = state.codes[email]
        if (sent == null || sent.expiresAt < now) {
            state.codes.remove(email)
            throw badRequest("验证码已过期，请重新获取", "login.code.expired")
        }
        if (code != sent.code) {
            sent.wrongTries++
            if (sent.wrongTries >= MAX_WRONG_TRIES) state.codes.remove(email)
            throw badRequest("验证码错误", "login.code.invalid")
        }
        state.codes.remove(email)
        val firstLogin = !state.accounts.containsKey(email)
        val credential = state.signIn(email)
        return ok(
            message = if (firstLogin) "注册并登录成功" else "登录成功",
            data = buildJsonObject {
                put("idInfo", credential)
                put("email", email)
            },
        ) {
            put("email", email)
            put("idInfo", credential)
        }.withHeader("Set-Cookie", idInfoCookie(credential))
    }

    /** GET /login/info — needs a valid id_info cookie (the router refuses otherwise). */
    fun info(call: Call): Reply {
        val account = call.requireUser()
        val s = state.settings
        return ok {
            put("email", account.email)
            put("dailyMaxUploadCount", s.dailyMaxUploadCount)
            put("accountDeletionEnabled", true)
            put("enableAiUrlFetch", false)
            putJsonObject("detail") {
                put("username", account.email)
                put("isActiveVip", account.isVip())
                account.vipUntil?.takeIf { account.isVip() }?.let {
                    put("vipLevel", "MONTH")
                    put("vipEndTime", AccountRoutes.dateTime(it))
                }
                put("domains", buildJsonArray { s.hosts.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
                put("enableImageSearch", true)
                putJsonObject("config") {
                    put("host", account.host ?: s.hosts.first())
                    put("lifecycleDays", account.lifecycleDays)
                    put("enableUploadPrewarm", account.enableUploadPrewarm)
                    put("domains", s.hosts.joinToString(","))
                }
            }
        }
    }

    /** POST /login/logout — revokes the presented credential and clears the cookie. */
    fun logout(call: Call): Reply {
        val credential = call.cookie("id_info")
        val revoked = credential != null && state.signOut(credential)
        return ok(message = if (revoked) "已退出登录" else "未登录")
            .withHeader("Set-Cookie", "id_info=; Path=/; Max-Age=0; HttpOnly")
    }
}
