/*
 * Holds navigation route patterns and the builders that fill their placeholders. Plain
 * destinations are used as they stand. For routes with arguments, each builder percent-encodes the
 * argument with Uri.encode, so slashes, spaces and quotes stay inside one segment or query value.
 * A placeholder name in a pattern must keep matching what its builder writes.
 */
package cn.welrolio.lingsi

import android.net.Uri
import cn.welrolio.lingsi.core.json.LenientJson
import cn.welrolio.lingsi.core.model.UploadRecord

/**
 * 导航路由。
 *
 * 带参数的目标把参数直接编进路由串，统一走下面的 helper 做百分号编码。
 */
object Routes {
    /**
     * Routes without arguments, navigated to as they stand.
     */
    const val LOGIN = "login"
    const val UPLOAD = "upload"
    const val GALLERIES = "galleries"
    /**
     * Filled by gallery(id); an id of "a/b" becomes "gallery/a%2Fb", keeping a single segment.
     */
    const val GALLERY = "gallery/{id}"
    const val DIRECTORIES = "directories"
    const val FILES = "files"
    const val CATEGORIES = "categories"
    /** 详情页入参是整条 UploadRecord 的 JSON。 */
    const val DETAIL = "detail?record={record}"

    /** 目录分享；path 需编码。 */
    const val DIRECTORY_SHARE = "directoryShare/{path}"

    /** 短链接统计；id 需编码。 */
    const val SHORT_STATS = "shortStats/{id}"

    /**
     * BATCH_TOOL below is filled only by batchTool, so mode is always "compress" or "convert".
     */
    const val TOOLS = "tools"
    /** 带 mode 参数：compress→压缩、convert→转格式。 */
    const val BATCH_TOOL = "batchTool/{mode}"
    const val VIDEO_GIF = "videoGif"

    const val LOCAL_MEDIA = "localMedia"
    const val NOTICES = "notices"
    const val FEEDBACK = "feedback"
    const val SUPPORT = "support"
    /**
     * AI_CHAT adds one encoded id segment after this same prefix via aiChat.
     */
    const val AI = "ai"
    /** 参数需编码。 */
    const val AI_CHAT = "ai/{id}"
    const val USAGE = "usage"
    const val VIP = "vip"
    const val VIP_SETTINGS = "vipSettings"
    const val API_TOKEN = "apiToken"
    const val WATERMARK = "watermark"
    const val IMAGE_SEARCH = "imageSearch"
    const val ACCOUNT = "account"
    const val ENCRYPTED_LINKS = "encryptedLinks"

    /** 目录分享：path 可含任意字符 / 中文，必须 Uri.encode。 */
    fun directoryShare(path: String) = "directoryShare/${Uri.encode(path)}"

    /** 画廊：id 需 Uri.encode。 */
    fun gallery(id: String) = "gallery/${Uri.encode(id)}"

    /** 短链统计：id 是短链 id。 */
    fun shortStats(id: String) = "shortStats/${Uri.encode(id)}"

    /** 批量工具页：compress / convert。 */
    fun batchTool(compress: Boolean) = "batchTool/${if (compress) "compress" else "convert"}"

    /** AI 聊天：id 需编码。 */
    fun aiChat(id: String) = "ai/${Uri.encode(id)}"

    /** 详情：把 [record] JSON 编码进路由串。JSON 字符串含双引号/空格/`/`，构造处编码。 */
    fun detail(record: UploadRecord): String =
        "detail?record=${Uri.encode(LenientJson.encodeToString(UploadRecord.serializer(), record))}"
}
