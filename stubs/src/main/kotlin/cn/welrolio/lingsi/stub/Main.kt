// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// settings, start-up and the route table (one line per endpoint).
package cn.welrolio.lingsi.stub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** Settings come from system properties (-Dstub.x=...); the pom hands over its defaults. */
class Settings {
    val port: Int = prop("stub.port")?.toIntOrNull() ?: 8088
    /** Online devices allowed at once per account (or per guest address); 0 turns the limit off. */
    val deviceLimit: Int = prop("stub.deviceLimit")?.toIntOrNull() ?: 2
    /** Base of every absolute URL the stub hands out (file links, thumbnails, sign-in page). */
    val publicBase: String = (prop("stub.publicBase") ?: "http://127.0.0.1:$port").trimEnd('/')
    val filesDir: File = prop("stub.filesDir")?.let(::File)
        ?: Files.createTempDirectory("lingsi-stub-files").toFile()
    val noticesFile: File = File(prop("stub.notices") ?: "stubs/notices.json")
    val appUpdateFile: File = File(prop("stub.appUpdate") ?: "stubs/app-update.json")
    /** Packages, VIP center texts and purchase links of the billing stand-in. */
    val billingFile: File = File(prop("stub.billing") ?: "stubs/billing.json")
    /** Largest upload for a signed-in account; guests get [GUEST_MAX_BYTES]. */
    val maxUploadBytes: Long = (prop("stub.maxUploadMb")?.toLongOrNull() ?: 100L) * MB
    /** Domain of the app's "HTTP link" variant; blank leaves that variant off. */
    val httpLinkDomain: String = prop("stub.httpLinkDomain").orEmpty().trim()
    /** Upload host options offered in the switch-domain dialog. */
    val hosts: List<String> = prop("stub.hosts")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        ?: URI(publicBase).let { base -> listOf(base.authority) + if (base.host == "127.0.0.1") listOf("localhost:${base.port}") else emptyList() }
    val miniLoginEnabled: Boolean = prop("stub.miniLogin")?.toBooleanStrictOrNull() ?: true
    val miniLoginEmail: String = prop("stub.miniLoginEmail") ?: "mini-user@stand-in.example"
    val dailyMaxUploadCount: Int = prop("stub.dailyMaxUploadCount")?.toIntOrNull() ?: 500
    /** Storage quota of a signed-in account, reported by /img/stat. */
    val storageQuotaBytes: Long = (prop("stub.storageQuotaMb")?.toLongOrNull() ?: 1024L) * MB
    /** Base URL shown as the API demo address (/config/api-demo-domain); the app takes https only. */
    val apiDemoBaseUrl: String = prop("stub.apiDemoBaseUrl") ?: publicBase
    /** Permanent-save requests an account may file (members get 2 more). */
    val permanentSaveLimit: Int = prop("stub.permanentSaveLimit")?.toIntOrNull() ?: 3

    companion object {
        const val MB = 1024L * 1024L
        const val GUEST_MAX_BYTES = 10 * MB
        private fun prop(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }
    }
}

fun main() {
    val settings = Settings()
    settings.filesDir.mkdirs()
    val state = State(settings)
    val router = Router()

    // ── login ──
    val login = LoginRoutes(state)
    router.post("/login/send-code", Access.PUBLIC, login::sendCode)
    router.post("/login/verify-code", Access.PUBLIC, login::verifyCode)
    router.get("/login/info", Access.LOGIN, login::info)
    router.post("/login/logout", Access.PUBLIC, login::logout)

    // ── mini-program sign-in (stand-in) ──
    val mini = MiniLoginStandIn(state)
    router.get("/login/wx/web/config", Access.PUBLIC, mini::config)
    router.post("/login/wx/web/session", Access.PUBLIC, mini::create)
    router.getPrefix("/login/wx/web/session/", Access.PUBLIC, mini::read)
    router.postPrefix("/login/wx/web/session/", Access.PUBLIC, mini::action)
    router.getPrefix("/__stand-in/mini-login/", Access.PUBLIC, mini::page)

    // ── config, notices, app update ──
    val config = ConfigRoutes(state)
    router.get("/config/img-cloud-http-link", Access.PUBLIC, config::httpLink)
    router.get("/config/upload-host-options", Access.GUEST_OK, config::hostOptions)
    router.get("/config/upload-host-speeds", Access.GUEST_OK, config::hostSpeeds)
    router.get("/api/notice/active", Access.PUBLIC, config::notices)
    router.get("/api/app-updates/check", Access.PUBLIC, config::appUpdate)
    router.getPrefix("/app/", Access.PUBLIC, config::apk)

    // ── files ──
    val files = FileRoutes(state)
    router.post("/img/monitor", Access.GUEST_OK, files::monitor)
    router.post("/img/upload", Access.GUEST_OK, files::upload)
    router.get("/img/history", Access.GUEST_OK, files::history)
    router.get("/img-dir/list", Access.GUEST_OK, files::directories)
    router.getPrefix("/f/", Access.PUBLIC, files::serve)
    // files tab
    router.delete("/img/delete", Access.GUEST_OK, files::delete)
    router.post("/img/batchDelete", Access.GUEST_OK, files::batchDelete)
    router.post("/img/batchMoveDirectory", Access.GUEST_OK, files::batchMove)
    // file detail page
    val detail = DetailRoutes(state, files)
    router.post("/img/remark", Access.LOGIN, detail::remark)
    router.post("/img/update-expire-time", Access.LOGIN, detail::expireTime)
    router.post("/img/switch-domain", Access.LOGIN, detail::switchDomain)
    router.get("/img/text-content", Access.LOGIN, detail::readText)
    router.post("/img/text-content", Access.LOGIN, detail::saveText)
    router.get("/img/reupload/policy", Access.LOGIN, detail::reuploadPolicy)
    router.post("/img/reupload", Access.LOGIN, detail::reupload)
    router.get("/img/permanent-save-requests/quota", Access.LOGIN, detail::permanentQuota)
    router.getPrefix("/img/permanent-save-requests/", Access.LOGIN, detail::permanentRequest)
    router.post("/img/permanent-save-requests", Access.LOGIN, detail::submitPermanent)
    router.get("/img/sale-links/affected", Access.GUEST_OK, detail::saleLinksAffected)

    // galleries, directories, links
    val share = ShareRoutes(state)
    router.post("/gallery/add", Access.LOGIN, share::addGallery)
    router.get("/gallery/list", Access.LOGIN, share::listGalleries)
    router.getPrefix("/gallery/detail/", Access.LOGIN, share::galleryDetail)
    router.post("/gallery/update", Access.LOGIN, share::updateGallery)
    router.deletePrefix("/gallery/", Access.LOGIN, share::deleteGallery)
    router.getPrefix("/g/", Access.PUBLIC, share::galleryPage)
    router.post("/img-dir/add", Access.LOGIN, share::addDirectory)
    router.post("/img-dir/delete", Access.LOGIN, share::deleteDirectory)
    router.get("/img/directory-shares", Access.LOGIN, share::directoryShare)
    router.post("/img/directory-shares", Access.LOGIN, share::createDirectoryShare)
    router.putPrefix("/img/directory-shares/", Access.LOGIN, share::updateDirectoryShare)
    router.deletePrefix("/img/directory-shares/", Access.LOGIN, share::revokeDirectoryShare)
    router.getPrefix("/ds/", Access.PUBLIC, share::directorySharePage)
    router.post("/e/create", Access.LOGIN, share::createLink)
    router.get("/e/list", Access.LOGIN, share::listLinks)
    router.putPrefix("/e/update/", Access.LOGIN, share::updateLink)
    router.deletePrefix("/e/delete/", Access.LOGIN, share::deleteLink)
    router.getPrefix("/v/", Access.PUBLIC, share::linkPage)
    router.post("/u/save", Access.GUEST_OK, share::saveShortLink)
    router.getPrefix("/s/", Access.PUBLIC, share::shortRedirect)
    router.getPrefix("/u/stats/", Access.LOGIN, share::shortStats)
    router.post("/u/enableStats", Access.LOGIN, share::setShortStats)
    router.post("/u/disableStats", Access.LOGIN, share::setShortStats)
    // tools
    val tools = ToolRoutes(state, files)
    router.get("/img/compress/batch", Access.GUEST_OK, tools::compress)
    router.get("/img/convert/batch", Access.GUEST_OK, tools::convert)
    router.post("/img/search", Access.LOGIN, tools::search)
    router.get("/img/image-categories/options", Access.GUEST_OK, tools::categoryOptions)
    router.get("/img/image-categories", Access.GUEST_OK, tools::categories)
    router.post("/img/video-to-gif/tasks", Access.LOGIN, tools::submitGif)
    router.getPrefix("/img/video-to-gif/tasks/", Access.LOGIN, tools::gifTask)

    // account
    val account = AccountRoutes(state)
    router.get("/img/stat", Access.LOGIN, account::storageStat)
    router.get("/img/upload-usage", Access.LOGIN, account::uploadUsage)
    router.get("/img/upload-usage/samples", Access.LOGIN, account::uploadSamples)
    router.get("/img/traffic-stat", Access.LOGIN, account::trafficStat)
    router.get("/img/recent-accesses", Access.LOGIN, account::recentAccesses)
    router.get("/img/online-devices", Access.LOGIN, account::onlineDevices)
    router.post("/img/clear-all", Access.LOGIN, account::clearAll)
    router.post("/api/img-cloud/account-deletion-requests", Access.LOGIN, account::requestDeletion)
    router.post("/admin/config/update", Access.LOGIN, account::updateSettings)
    router.get("/login/api/token", Access.LOGIN, account::apiToken)
    router.post("/login/api/token/regenerate", Access.LOGIN, account::regenerateApiToken)
    router.get("/config/api-demo-domain", Access.PUBLIC, account::apiDemoDomain)
    // support, ai
    val support = SupportRoutes(state)
    router.post("/api/img-cloud/feedback", Access.GUEST_OK, support::submitFeedback)
    router.get("/api/customer-service/config", Access.PUBLIC, support::config)
    router.post("/api/customer-service/chat", Access.GUEST_OK, support::chat)
    router.post("/api/customer-service/rating", Access.GUEST_OK, support::rate)
    val ai = AiRoutes(state)
    router.get("/ai/capability", Access.LOGIN, ai::capability)
    router.get("/ai/conversations", Access.LOGIN, ai::list)
    router.post("/ai/conversations", Access.LOGIN, ai::create)
    router.putPrefix("/ai/conversations/", Access.LOGIN, ai::rename)
    router.deletePrefix("/ai/conversations/", Access.LOGIN, ai::delete)
    router.getPrefix("/ai/conversations/", Access.LOGIN, ai::messages)
    router.get("/ai/templates", Access.LOGIN, ai::templates)
    router.post("/ai/generate", Access.LOGIN, ai::generate)
    router.getPrefix("/ai/generate/", Access.LOGIN, ai::status)
    val aiEdit = AiEditRoutes(state, files)
    router.get("/api/image-processing/ai-edit/capability", Access.LOGIN, aiEdit::capability)
    router.post("/api/image-processing/ai-edit/tasks", Access.LOGIN, aiEdit::submit)
    router.getPrefix("/api/image-processing/ai-edit/tasks/", Access.LOGIN, aiEdit::task)

    // billing (stand-in)
    val billing = BillingStandIn(state)
    router.get("/pay/vip/packages", Access.LOGIN, billing::packages)
    router.get("/pay/vip/center-config", Access.PUBLIC, billing::centerConfig)
    router.get("/api/img-cloud/purchase-links", Access.PUBLIC, billing::purchaseLinks)
    router.post("/pay/vip/web-qrcode", Access.LOGIN, billing::createOrder)
    router.getPrefix("/pay/vip/web-session/", Access.LOGIN, billing::session)
    router.get("/pay/vip/order-history", Access.LOGIN, billing::orderHistory)
    router.post("/login/active", Access.LOGIN, billing::activate)
    router.getPrefix("/__stand-in/billing/", Access.PUBLIC, billing::page)

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", settings.port), 0)
    server.createContext("/") { exchange -> router.dispatch(exchange, state) }
    server.executor = Executors.newFixedThreadPool(16)
    server.start()
    println("[stub] image-host stand-in listening on http://127.0.0.1:${settings.port} (public base ${settings.publicBase})")
    println("[stub] files in ${settings.filesDir.absolutePath}; device limit ${if (settings.deviceLimit > 0) settings.deviceLimit else "off"}")
    println("[stub] notices from ${settings.noticesFile.absolutePath}")
    CountDownLatch(1).await()
}
