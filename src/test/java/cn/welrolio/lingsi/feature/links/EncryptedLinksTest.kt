/*
 * Covers the encrypted-link dialog, mounted alone with the test container, and the paged link list
 * reached through navigation. The create test steps through the checks that stop a request, first
 * a short password and then a logged-out session, before logging in and sending the form. The list
 * test pages, edits and deletes against canned /e endpoints. Request bodies are form-encoded, so
 * form turns them into maps for the assertions.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.UploadRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Creating an encrypted link for a file; the paged list with edit and delete. */
class EncryptedLinksTest : NavScreenTest() {
    /**
     * Splits on & and decodes each value as UTF-8; associate keeps insertion order, which the
     * key-order assertion relies on.
     */
    private fun form(body: String) = body.split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    @Test
    fun createChecksPasswordAndLoginThenSendsTheLink() {
        reply("POST /e/create") { """{"success":true,"encryptedUrl":"$base/v/abc"}""" }
        val record = UploadRecord(id = 7, url = "$base/f/a.png", fileName = "a.png", contentType = "image/png")
        rule.setContent { CompositionLocalProvider(LocalContainer provides container) { CreateEncryptedLinkDialog(record, onDismiss = {}) } }
        val password = rule.onAllNodes(hasSetTextAction() and hasText("访问密码", substring = true)).onFirst()

        password.performTextReplacement("abc")
        rule.onNodeWithText("创建").performClick()
        // Three characters fail the length check before the login check is reached.
        waitText("密码长度不能少于 4 位")
        rule.onNodeWithText("知道了").performClick()

        // Logged out, a valid four-character password now hits the login check instead.
        runBlocking { container.session.logout() }
        password.performTextReplacement("abcd")
        rule.onNodeWithText("创建").performClick()
        waitText("未登录，请先登录后再加密")
        rule.onNodeWithText("知道了").performClick()
        // Neither failed attempt produced a create request.
        assertNull(sent("POST /e/create"))

        // applyLogin restores a session so the third attempt can go through.
        runBlocking { container.session.applyLogin("a@b.c_tok", "a@b.c") }
        rule.onAllNodes(hasSetTextAction() and hasText("备注")).onFirst().performTextReplacement("给朋友")
        rule.onAllNodes(isToggleable()).onFirst().performClick() // expiry on: a week from now by default
        rule.onNodeWithText("创建").performClick()
        waitText("加密链接已创建")
        rule.onNodeWithText("$base/v/abc").assertExists()
        val sentForm = form(sent("POST /e/create")!!.body.readUtf8())
        // The keys arrive in exactly this order, with expireTime included because the switch was
        // turned on.
        assertEquals(listOf("uploadId", "password", "remark", "expireTime"), sentForm.keys.toList())
        assertEquals("7" to "abcd", sentForm["uploadId"] to sentForm["password"])
        // expireTime is an ISO instant in UTC: a date, then T, ending in Z.
        assertTrue(sentForm["expireTime"]!!, sentForm["expireTime"]!!.matches(Regex("""\d{4}-\d\d-\d\dT.*Z""")))
    }

    @Test
    fun listPagesEditsAndDeletes() {
        // Only link 1 is password protected, which the edit step relies on.
        fun link(i: Int) = """{"id":$i,"linkCode":"c$i","remark":"链接$i","encryptedUrl":"$base/v/c$i","fileName":"f$i.png","passwordProtected":${i == 1}}"""
        reply("GET /e/list") { r ->
            val page = r.requestUrl!!.queryParameter("page")!!.toInt()
            // Page 1 has ids 1..20 and any later page 21..25, with a total of 25.
            val ids = if (page == 1) 1..20 else 21..25
            """{"success":true,"total":25,"data":[${ids.joinToString(",") { link(it) }}]}"""
        }
        open(Routes.ENCRYPTED_LINKS)
        waitText("链接1")
        // Index 19 is the last row of page 1, which triggers the request for page 2.
        rule.onNode(hasScrollAction()).performScrollToIndex(19)
        rule.waitUntil(5_000) { sent("GET /e/list")!!.path == "/e/list?page=2&pageSize=20" }
        rule.onNode(hasScrollAction()).performScrollToIndex(24)
        waitText("链接25")

        // Edit the first (protected) link: drop its password.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        rule.onAllNodesWithContentDescription("更多").onFirst().performClick()
        rule.onNodeWithText("编辑").performClick()
        waitText("取消密码，改为免密访问")
        // The last switch in the edit dialog is the one that clears the password, as the
        // clearPassword assertion shows.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText("保存").performClick()
        val update = form(waitSent("PUT /e/update/c1").body.readUtf8())
        assertEquals("true", update["clearPassword"])
        assertEquals("链接1", update["remark"])
        assertFalse(update.containsKey("password") || update.containsKey("hideFooter")) // non-members never send the footer switch
        // After saving, the list is fetched again from page 1.
        rule.waitUntil(5_000) { sent("GET /e/list")!!.path == "/e/list?page=1&pageSize=20" }

        // Delete goes by the link code.
        waitText("链接1")
        rule.onAllNodesWithContentDescription("更多").onFirst().performClick()
        rule.onNodeWithText("删除").performClick()
        // onLast picks the confirmation button over the menu item of the same text.
        rule.onAllNodes(hasText("删除")).onLast().performClick()
        waitSent("DELETE /e/delete/c1")
        // The row for 链接1 disappears after the delete reply.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("链接1")).fetchSemanticsNodes().isEmpty() }
    }
}
