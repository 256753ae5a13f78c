package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : ServerTestBase() {

    @Test
    fun requestsCarryCredentialUserAgentQueryAndBody() = runBlocking {
        reply("""{"success":true,"data":[],"total":0}""")
        // The uid goes first in the query, followed by the paging values and the trimmed keyword,
        // which is percent-encoded as UTF-8.
        api.history(page = 2, pageSize = 50, directory = null, keyword = " 猫 ")
        val get = server.takeRequest()
        // A null directory is left out; the keyword is trimmed and encoded.
        assertEquals("/img/history?uid=android_u1&page=2&pageSize=50&keyword=%E7%8C%AB", get.path)
        // The cookie carries id_info and then the language; the User-Agent comes from AppConfig.
        assertEquals("id_info=a@b.c_tok; i18nextLng=zh", get.getHeader("Cookie"))
        assertEquals(AppConfig.USER_AGENT, get.getHeader("User-Agent"))
        assertTrue(AppConfig.USER_AGENT.startsWith("LingsiApp/1.0.3 (Android "))

        // Clearing idInfo drops only the id_info cookie, so later requests carry just the
        // language.
        api.idInfo = null
        reply("""{"success":true}""")
        api.updateRemark(7, "备注")
        val json = server.takeRequest()
        assertEquals("i18nextLng=zh", json.getHeader("Cookie"))
        assertTrue(json.getHeader("Content-Type")!!.startsWith("application/json"))
        // JSON bodies list the id, then the uid the client adds, then the field.
        assertEquals("""{"id":7,"uid":"android_u1","remark":"备注"}""", json.body.readUtf8())

        reply("""{"success":true}""")
        api.updateExpireTime(7, 1700000000000)
        val form = server.takeRequest()
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"))
        // This endpoint is form-encoded, with the expiry sent as epoch milliseconds.
        assertEquals("id=7&uid=android_u1&expireTime=1700000000000", form.body.readUtf8())
    }

    @Test
    fun envelopeSuccessAndErrors() = runBlocking {
        reply("""{"success":true,"data":"3"}""")
        // The string data "3" is read as the integer 3.
        assertEquals(3, api.saleLinksAffected(1))
        // A failed envelope shows the server's text, a missing one the call's fallback text.
        reply("""{"isSuccess":false,"msg":"目录已存在"}""")
        assertEquals("目录已存在", thrown { api.addDirectory("a") }!!.message)
        // No success flag at all counts as failure and uses the call's fallback text.
        reply("""{"data":1}""")
        assertEquals("目录添加失败", thrown { api.addDirectory("a") }!!.message)
        // A non-JSON error body gives the fallback text with the HTTP status appended.
        reply("Bad Gateway", 502)
        assertEquals("目录添加失败（HTTP 502）", thrown { api.addDirectory("a") }!!.message)
        // obj() leaves the status to its caller; a body that is not an object is refused.
        reply("""{"success":false}""")
        // payStatus returns null instead of throwing when success is false.
        assertNull(api.payStatus("t"))
        reply("[1]")
        assertTrue(thrown { api.directories() } is ApiException.InvalidResponse)
    }

    @Test
    fun loginRequiredCodesSignalTheSession() = runBlocking {
        var signals = 0
        // The Unconfined collector subscribes at once, before any request, so every emission on
        // loginRequired is counted.
        val job = launch(Dispatchers.Unconfined) { api.loginRequired.collect { signals++ } }
        reply("""{"success":false,"code":"common.login.required","message":"请先登录"}""", 401)
        // Both login codes map to LoginRequired, whatever the HTTP status.
        assertTrue(thrown { api.storageStat() } is ApiException.LoginRequired)
        reply("""{"success":false,"code":"login.userInfo.fail"}""")
        assertTrue(thrown { api.galleries() } is ApiException.LoginRequired)
        // /login/info turns any failure into LoginRequired.
        reply("""{"success":false,"message":"会话失效"}""")
        val e = thrown { api.profile() }
        assertTrue(e is ApiException.LoginRequired && e.message == "会话失效")
        // Other business errors keep the session.
        reply("""{"success":false,"code":"gallery.notFound","message":"图集不存在"}""", 404)
        val other = thrown { api.deleteGallery("g1") }
        assertTrue(other is ApiException.Server && other.code == "gallery.notFound")
        // Three LoginRequired failures give three signals; the Server error adds none.
        assertEquals(3, signals)
        job.cancel()
    }
}
