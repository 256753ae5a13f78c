// STAND-IN for the mini-program sign-in service (/login/wx/web/*): no real mini-program is involved.
// Part of the stand-in replacement for the image-hosting server, for local runs and tries of the app.
// A web-login session is confirmed for one fixed stand-in user (setting stub.miniLoginEmail) while the
// app polls it: first poll → SCANNED, second poll → CONFIRMED. Opening the session's link (a small page
// on this stub) confirms it at once. `consume` then hands out the id_info cookie like an email sign-in.
package cn.welrolio.lingsi.stub

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MiniLoginStandIn(private val state: State) {
    private class WebSession(val id: String, val binding: String, val expiresAt: Long) {
        var status = "PENDING"
        var polls = 0
    }

    private val sessions = ConcurrentHashMap<String, WebSession>()

    /** Refusals carry isSuccess:false; the app shows a text chosen by `code` alone. */
    private fun refuse(status: Int, code: String) = StubError(status, code, code)

    private fun json(s: WebSession) = buildJsonObject {
        put("isSuccess", true)
        put("success", true)
        put("sessionId", s.id)
        put("expiresAt", s.expiresAt)
        put("status", s.status)
        put("miniProgramUrlLink", "${state.settings.publicBase}/__stand-in/mini-login/${s.id}")
    }

    /** GET /login/wx/web/config */
    fun config(call: Call): Reply = Reply.json(buildJsonObject {
        put("isSuccess", true)
        put("success", true)
        put("enabled", state.settings.miniLoginEnabled)
    })

    /** POST /login/wx/web/session {mode:"link", agreementAccepted:true} */
    fun create(call: Call): Reply {
        if (!state.settings.miniLoginEnabled) throw refuse(403, "disabled")
        if (call.param("agreementAccepted") != "true") throw refuse(400, "agreementRequired")
        if ((call.param("mode") ?: "link") != "link") throw refuse(400, "unsupportedMode")
        val s = WebSession(state.randomToken(24), state.randomToken(32), System.currentTimeMillis() + 5 * 60_000)
        sessions[s.id] = s
        println("[stub] mini-program sign-in (stand-in): session ${s.id} created; it confirms on the 2nd poll")
        return Reply.json(json(s)).withHeader("Set-Cookie", "__Host-wl_session=${s.binding}; Path=/; Secure; HttpOnly")
    }

    /** The session named by the path tail, checked against the binding cookie handed out on create. */
    private fun session(call: Call, id: String): WebSession {
        val s = sessions[id] ?: throw refuse(404, "invalidSession")
        if (call.cookie("__Host-wl_session") != s.binding) throw refuse(403, "invalidSession")
        if (System.currentTimeMillis() > s.expiresAt && s.status in setOf("PENDING", "SCANNED", "CONFIRMED")) s.status = "EXPIRED"
        return s
    }

    /** GET /login/wx/web/session/{id} — the app polls this every 2 s. */
    fun read(call: Call): Reply {
        val s = session(call, call.tail.trim('/'))
        synchronized(s) {
            if (s.status == "PENDING" || s.status == "SCANNED") {
                s.polls++
                s.status = if (s.polls >= 2) "CONFIRMED" else "SCANNED"
            }
        }
        return Reply.json(json(s))
    }

    /** POST /login/wx/web/session/{id}/consume | /cancel */
    fun action(call: Call): Reply {
        val id = call.tail.substringBefore('/')
        val s = session(call, id)
        return when (call.tail.substringAfter('/', "")) {
            "consume" -> synchronized(s) {
                when (s.status) {
                    "CONFIRMED" -> {}
                    "EXPIRED" -> throw refuse(410, "expired")
                    else -> throw refuse(409, "invalidSession")
                }
                s.status = "CONSUMED"
                val email = state.settings.miniLoginEmail.lowercase()
                val credential = state.signIn(email)
                Reply.json(buildJsonObject {
                    put("isSuccess", true)
                    put("success", true)
                    put("status", s.status)
                }).withHeader("Set-Cookie", idInfoCookie(credential))
            }
            "cancel" -> synchronized(s) {
                if (s.status in setOf("PENDING", "SCANNED", "CONFIRMED")) s.status = "CANCELLED"
                Reply.json(json(s))
            }
            else -> throw refuse(404, "notFound")
        }
    }

    /** GET /__stand-in/mini-login/{id} — what the app opens instead of a mini-program; confirms the session. */
    fun page(call: Call): Reply {
        val s = sessions[call.tail.trim('/')]
        if (s != null) synchronized(s) { if (s.status == "PENDING" || s.status == "SCANNED") s.status = "CONFIRMED" }
        val text = when (s?.status) {
            null -> "没有这个登录会话。"
            "CONFIRMED" -> "替身登录服务：会话已确认（${state.settings.miniLoginEmail}），请回到 App。"
            else -> "替身登录服务：会话状态为 ${s.status}，无法确认，请在 App 中重新发起。"
        }
        val html = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>" +
            "<title>替身登录</title><p style='font:18px sans-serif;margin:2em'>$text</p>"
        return Reply(if (s == null) 404 else 200, html.toByteArray(), "text/html; charset=utf-8")
    }
}
