/*
 * Opens the file detail page through the real AppNavHost with the test's container. It replaces
 * the activity-result registry so that pickers and permission requests answer at once, and it
 * collects toasts into a list. Several tests build a FilesViewModel first, to check that each
 * change (remark, directory, domain, expiry, reupload, permanent save, delete) also reaches the
 * files list's state. Network answers come from NavScreenTest's reply, and requests are checked
 * with sent and waitSent. filesList and listed idle the main looper by hand, because the list
 * applies its updates on the main thread.
 */
package cn.welrolio.lingsi.feature.detail

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.media3.ui.PlayerView
import androidx.navigation.compose.rememberNavController
import cn.welrolio.lingsi.AppNavHost
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.LingsiTheme
import cn.welrolio.lingsi.feature.files.FilesViewModel
import java.io.File
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The file detail page and its encrypted link, reached through the app's navigation graph; its changes as the files list sees them. */
class FileDetailTest : NavScreenTest() {
    /**
     * Every record has id 7, which the request bodies and list checks below expect. The url is
     * built from the mock server's base.
     */
    private fun record(name: String, type: String, storage: String = "NORMAL") =
        UploadRecord(id = 7, fileName = name, url = "$base/f/$name", contentType = type, storageType = storage)

    /** What the document picker hands back when the page opens it. */
    private var picked: Uri? = null

    /**
     * Answers the profile as an active VIP and refreshes the session directly, so the page opens
     * with member rows available.
     */
    private fun member() {
        reply("GET /login/info") { """{"success":true,"email":"a@b.c","detail":{"isActiveVip":true,"vipLevel":"MONTH","vipEndTime":"2030-01-01 00:00:00"}}""" }
        runBlocking { container.session.refreshProfile() }
    }

    /** The navigation graph at the detail page of [r]; the system's pickers answer at once ([picked], permission granted). */
    private fun openDetail(r: UploadRecord) {
        // The result is dispatched inside onLaunch itself. A permission request gets true, and any
        // other contract gets whatever picked holds at that moment, which may be null.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, if (contract is ActivityResultContracts.RequestPermission) true else picked)
            }
        }
        rule.setContent {
            LingsiTheme {
                CompositionLocalProvider(LocalContainer provides container, LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                    override val activityResultRegistry = registry
                }) {
                    // nav is assigned during composition, so the test can navigate and read the
                    // current destination.
                    nav = rememberNavController()
                    AppNavHost(nav, container.session, container.settings, container.uploads, container.api)
                }
            }
        }
        // Starts collecting before navigation, so a message shown right after the page opens is
        // still caught in toasts.
        CoroutineScope(Dispatchers.Default).launch { container.toast.messages.collect { toasts += it } }
        // Navigates on the UI thread once idle. Waiting for 文件名 confirms the detail page has
        // composed.
        rule.runOnIdle { nav.navigate(Routes.detail(r)) }
        waitText("文件名")
    }

    private fun tap(text: String) {
        // Scrolls the page's scrollable container to the row first, so it is on screen when
        // clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /** The messages the app shows (its root would show them as snackbars), kept from the page's opening. */
    private val toasts = java.util.concurrent.CopyOnWriteArrayList<String>()

    /**
     * Waits up to 5 s for an exact message among the collected toasts.
     */
    private fun toast(text: String) = rule.waitUntil(5_000) { text in toasts }

    /** A files list holding [r], as the 文件 tab keeps it. */
    private fun filesList(r: UploadRecord): FilesViewModel {
        // The history answer repeats r's url, name and storage type with id 7, so the list and the
        // page describe the same file.
        reply("GET /img/history") { """{"success":true,"total":1,"data":[{"id":7,"url":"${r.url}","fileName":"${r.fileName}","storageType":"${r.storageType}"}]}""" }
        return FilesViewModel(container).also { m ->
            m.onAppear(1, 0)
            // Idles the main looper in rounds of 10 ms, up to 500 rounds, until the first load
            // lands. The assert then fails if it never did.
            repeat(500) { if (m.state.value.records.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
            assertEquals(listOf(7), m.state.value.records.map { it.id })
        }
    }

    /** Waits until the files list's state holds [done] (the list collects changes on the main thread). */
    private fun listed(files: FilesViewModel, done: (cn.welrolio.lingsi.feature.files.FilesState) -> Boolean) {
        // Same stepping at 20 ms a round. The failed assert prints the whole state when the
        // condition never held.
        repeat(500) { if (!done(files.state.value)) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(files.state.value.toString(), done(files.state.value))
    }

    @Test
    fun linksShortLinkWithStatsQrAlbumAndEncryptedLink() {
        member()
        reply("POST /u/save") { """{"success":true,"shortId":"ab","fullShortUrl":"$base/s/ab","enableStats":false}""" }
        // The file's bytes, fetched from its url when 保存到相册 runs.
        reply("GET /f/a.png") { "PNG" }
        openDetail(record("a.png", "image/png"))

        tap("Markdown")
        toast("已复制Markdown")
        val clip = container.app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Markdown image syntax, with the file name as the alt text and the record's url as the
        // target.
        assertEquals("![a.png]($base/f/a.png)", clip)

        tap("生成短链接")
        waitText("$base/s/ab")
        // The first toggle on the page turns stats on for the new short link, posted as shortId
        // form data.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        assertEquals("shortId=ab", waitSent("POST /u/enableStats").body.readUtf8())
        waitText("查看访问统计")

        tap("二维码")
        rule.onNodeWithText("关闭").performClick()
        tap("保存到相册")
        toast("已保存到相册")
        // Saving to the album downloaded the file from its url.
        assertTrue(sent("GET /f/a.png") != null)

        tap("创建加密链接")
        waitText("访问密码")
    }

    // The remark, move, domain and expiry tests run at 320dp: under Robolectric a dialog with a text field (measured at 320dp, then at full width) never
    // lets Compose get idle on a wider screen.
    @Test
    @Config(qualifiers = "w320dp-h1000dp")
    fun remarkAndMoveShowOnThePageAndTheList() {
        member()
        reply("GET /img-dir/list") { """{"success":true,"data":["默认目录","相册"]}""" }
        // The list is loaded before the page opens, so the checks below see changes made on the
        // page reach the list's state.
        val files = filesList(record("a.png", "image/png"))
        openDetail(record("a.png", "image/png"))

        tap("备注")
        // The surrounding spaces are trimmed before the remark is posted.
        rule.onNode(hasSetTextAction()).performTextReplacement(" 封面 ")
        rule.onNodeWithText("保存").performClick()
        // Only the end of the body is checked, so whatever fields come before remark are not
        // pinned.
        assertTrue(waitSent("POST /img/remark").body.readUtf8().endsWith(""""remark":"封面"}"""))
        listed(files) { it.records[0].remark == "封面" }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("封面")) // the 备注 row

        tap("移动到目录")
        waitText("相册", substring = false) // only the list's own row: 保存到相册 already holds the text
        rule.onNodeWithText("相册").performClick()
        assertTrue(waitSent("POST /img/batchMoveDirectory").body.readUtf8().endsWith(""""ids":[7],"targetDir":"相册"}"""))
        // The move must keep the earlier remark on the list's record.
        listed(files) { it.records[0].dir == "相册" && it.records[0].remark == "封面" }
        // Waits for the move dialog to close, leaving only the page's own 移动到目录 row.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("移动到目录")).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("相册")) // the 目录 row
    }

    @Test
    @Config(qualifiers = "w320dp-h1000dp")
    fun domainAndExpiryShowOnThePageAndTheList() {
        member()
        // Two options. Picking the one labelled CDN must send its value, cdn.example.com.
        reply("GET /config/upload-host-options") { """{"success":true,"data":[{"value":"img.example.com"},{"value":"cdn.example.com","label":"CDN"}]}""" }
        reply("POST /img/switch-domain") { """{"success":true,"data":{"url":"https://cdn.example.com/f/a.png"}}""" }
        val files = filesList(record("a.png", "image/png", "LONG_TERM"))
        openDetail(record("a.png", "image/png", "LONG_TERM"))

        tap("切换域名")
        waitText("CDN")
        rule.onNodeWithText("CDN").performClick()
        rule.onNodeWithText("保存").performClick()
        assertEquals("""{"id":7,"domain":"cdn.example.com"}""", waitSent("POST /img/switch-domain").body.readUtf8())
        waitText("https://cdn.example.com/f/a.png")
        // The list takes its url from the switch answer.
        listed(files) { it.records[0].url == "https://cdn.example.com/f/a.png" }

        tap("设置过期时间")
        // Accepts the dialog's default. The posted expiry must be more than 28 days after a time
        // read once the request has arrived.
        rule.onNodeWithText("确定").performClick()
        val at = Regex("expireTime=(\\d+)").find(waitSent("POST /img/update-expire-time").body.readUtf8())!!.groupValues[1].toLong()
        assertTrue(at > System.currentTimeMillis() + 28L * 86_400_000)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("天后过期", substring = true))
        // The list record gains both the expiry that was sent and the domain switched to earlier.
        listed(files) { it.records[0].expireTime == at && it.records[0].customDomain == "cdn.example.com" }
    }

    @Test
    // Tall enough for the whole page, so the player stays on screen while its url changes.
    @Config(qualifiers = "w320dp-h2400dp")
    fun aVideoPlaysFromItsNewDomainAfterTheSwitch() {
        member()
        reply("GET /config/upload-host-options") { """{"success":true,"data":[{"value":"cdn.example.com","label":"CDN"}]}""" }
        reply("POST /img/switch-domain") { """{"success":true,"data":{"url":"$base/cdn/a.mp4"}}""" }
        openDetail(record("a.mp4", "video/mp4", "LONG_TERM"))
        // Before the switch, the player plays the record's original url.
        rule.waitUntil(5_000) { playing() == "$base/f/a.mp4" }

        rule.onNodeWithText("切换域名").performClick()
        waitText("CDN")
        rule.onNodeWithText("CDN").performClick()
        rule.onNodeWithText("保存").performClick()
        // The player's media item must follow the url returned by the switch.
        rule.waitUntil(5_000) { playing() == "$base/cdn/a.mp4" }
    }

    /** What the page's player view plays. */
    private fun playing(): String? {
        // A breadth-first walk of the activity's view tree from the decor view, because the player
        // is an Android view hosted in the composition.
        val views = ArrayDeque<View>(listOf((rule as AndroidComposeTestRule<*, *>).activity.window.decorView))
        while (views.isNotEmpty()) {
            val v = views.removeFirst()
            // Returns the current item uri of the first PlayerView found, or null when it has no
            // player or no item.
            if (v is PlayerView) return v.player?.currentMediaItem?.localConfiguration?.uri?.toString()
            if (v is ViewGroup) repeat(v.childCount) { views += v.getChildAt(it) }
        }
        return null
    }

    @Test
    fun textEditorRefusesOver2MbThenSaves() {
        reply("GET /img/text-content") { """{"success":true,"data":"hello"}""" }
        openDetail(record("a.txt", "text/plain"))
        tap("在线编辑")
        waitText("hello")
        val editor = rule.onNode(hasSetTextAction())
        // Two MiB plus one ASCII character, so the limit is exceeded whether it counts characters
        // or UTF-8 bytes.
        editor.performTextReplacement("x".repeat(2 * 1024 * 1024 + 1))
        rule.onNodeWithText("保存").performClick()
        waitText("内容超过 2 MB，无法保存")
        rule.onNodeWithText("知道了").performClick()
        // The refusal happens locally, before any request.
        assertNull(sent("POST /img/text-content"))

        editor.performTextReplacement("hello 灵思")
        rule.onNodeWithText("保存").performClick()
        // The non-ASCII text goes out unescaped in the JSON body.
        assertEquals("""{"id":7,"content":"hello 灵思"}""", waitSent("POST /img/text-content").body.readUtf8())
    }

    @Test
    fun reuploadRefusesAnotherExtensionThenKeepsTheLink() {
        // Only png and jpg are allowed, and the new file must keep the record's extension.
        reply("GET /img/reupload/policy") { """{"success":true,"data":{"allowedExtensions":["png","jpg"],"sameExtensionRequired":true,"temporaryAllowed":false}}""" }
        reply("POST /img/reupload") { """{"success":true,"data":{"url":"$base/f/a.png"}}""" }
        val files = filesList(record("a.png", "image/png"))
        openDetail(record("a.png", "image/png"))
        // Writes a cache file with known bytes and hands its file uri to the picker stub.
        fun pick(name: String) = Uri.fromFile(File(container.app.cacheDir, name).apply { writeText("new bytes") })

        // jpg is allowed in general but differs from the record's png, so the same-extension rule
        // refuses it before any upload.
        picked = pick("b.jpg")
        tap("覆盖上传（链接不变）")
        waitText("不支持覆盖上传 .jpg 文件（需要：.png）")
        rule.onNodeWithText("知道了").performClick()
        assertNull(sent("POST /img/reupload"))

        picked = pick("c.png")
        tap("覆盖上传（链接不变）")
        toast("覆盖上传成功")
        val body = sent("POST /img/reupload")!!.body.readUtf8()
        // A multipart body with an id part and the picked file's name and content.
        assertTrue(body.contains("name=\"id\"") && body.contains("filename=\"c.png\"") && body.contains("new bytes"))
        // The answered url equals the old one, so the list's record keeps its link.
        assertEquals("$base/f/a.png", files.state.value.records[0].url)
    }

    @Test
    fun permanentSaveStopsAtZeroQuotaAndSubmitsAndTheListFollows() {
        // used is 3 minus remaining, against a limit of 3; quota(2) gives used 1.
        fun quota(remaining: Int) = reply("GET /img/permanent-save-requests/quota") {
            """{"success":true,"data":{"used":${3 - remaining},"limit":3,"remaining":$remaining,"baseLimit":3,"activeVip":false,"vipBonus":0}}"""
        }
        quota(0)
        val files = filesList(record("a.png", "image/png", "TEMPORARY"))
        reply("POST /img/permanent-save-requests") { """{"success":true,"data":{"id":5,"reviewStatus":"PENDING","executionStatus":"NOT_STARTED","reason":"长期外链"}}""" }
        openDetail(record("a.png", "image/png", "TEMPORARY"))

        tap("永久保存")
        waitText("永久保存申请次数已用完。")
        rule.onNode(hasSetTextAction()).performTextReplacement("长期外链")
        // With nothing remaining, entering a reason does not enable submitting.
        rule.onNodeWithText("提交申请").assertIsNotEnabled()
        rule.onNodeWithContentDescription("关闭").performClick()

        // Reopening the dialog fetches the quota again, now with 2 left.
        quota(2)
        tap("永久保存")
        waitText("剩余 2 次")
        rule.onNode(hasSetTextAction()).performTextReplacement("长期外链")
        rule.onNodeWithText("提交申请").performClick()
        assertTrue(waitSent("POST /img/permanent-save-requests").body.readUtf8().startsWith("""{"uploadRecordId":7,"""))
        waitText("永久保存申请待审核")
        // The list record gains the permanent-save request with the answered id 5.
        listed(files) { it.records[0].permanentSave?.id == 5 }
    }

    @Test
    fun deleteWarnsOfSaleLinksThenLeavesAndTheListDropsTheFile() {
        // Two sale links are tied to the file, and the delete dialog must warn about them.
        reply("GET /img/sale-links/affected") { """{"success":true,"data":2}""" }
        val r = record("a.png", "image/png")
        val files = filesList(r)
        openDetail(r)

        tap("删除")
        waitText("此文件关联 2 个售卖链接，删除后买家将无法访问。")
        rule.onNodeWithText("永久删除").performClick()
        // A hard delete sent as DELETE with query parameters, in the order hard, id, uid.
        assertEquals("/img/delete?hard=true&id=7&uid=${container.session.uid}", waitSent("DELETE /img/delete").path)
        // The list drops the record and lowers its total from 1 to 0.
        listed(files) { it.records.isEmpty() && it.total == 0 }
        // The page leaves once no 文件名 node remains.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("文件名")).fetchSemanticsNodes().isEmpty() }
    }
}
