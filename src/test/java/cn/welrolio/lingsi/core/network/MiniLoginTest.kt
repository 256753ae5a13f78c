/*
 * Walks MiniLogin through a scan-to-login session: create, poll read until CONFIRMED, then
 * consume, which returns the id_info from the final Set-Cookie. The create response sets a binding
 * cookie, which the following calls send back in place of the client's own id_info. Refusals are
 * turned into fixed text chosen by their code.
 */
package cn.welrolio.lingsi.core.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniLoginTest : ServerTestBase() {

    @Test
    fun pollsUntilConfirmedThenConsumesTheCredential() = runBlocking {
        reply(
            """{"isSuccess":true,"sessionId":"s1","status":"PENDING","miniProgramUrlLink":"weixin://dl/x"}""", 200,
            "Set-Cookie" to "__Host-wl_b=xyz; Path=/; Secure",
        )
        // Three queued poll answers. Since create already reports PENDING, the loop reads PENDING,
        // SCANNED and CONFIRMED, which makes three polls.
        listOf("PENDING", "SCANNED", "CONFIRMED").forEach { reply("""{"isSuccess":true,"sessionId":"s1","status":"$it"}""") }
        reply("""{"isSuccess":true}""", 200, "Set-Cookie" to "id_info=a@b.c_new; Path=/; HttpOnly")

        val login = MiniLogin(api)
        val session = login.create()
        var polls = 0
        var status = session.status
        while (status != "CONFIRMED") {
            status = login.read(session.sessionId).status
            polls++
        }
        assertEquals(3, polls)
        // consume returns the id_info value from its Set-Cookie, not the one the client was built
        // with.
        assertEquals("a@b.c_new", login.consume(session.sessionId))

        // Five requests in total: one create, three reads and one consume.
        val requests = List(5) { server.takeRequest() }
        assertEquals("POST /login/wx/web/session", "${requests[0].method} ${requests[0].path}")
        // The binding cookie goes back on every later call; the app's own id_info never does.
        assertEquals("__Host-wl_b=xyz; i18nextLng=zh", requests[1].getHeader("Cookie"))
        assertEquals("POST /login/wx/web/session/s1/consume", "${requests[4].method} ${requests[4].path}")

        // A refusal is worded by its code only.
        reply("""{"isSuccess":false,"code":"expired","message":"x"}""")
        // The server message x is ignored in favour of the fixed text for the expired code.
        assertEquals("登录会话已过期，请重新发起", thrown { login.read("s1") }!!.message)
    }
}
