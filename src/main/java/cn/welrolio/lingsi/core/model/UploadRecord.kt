/*
 * Models one uploaded file as the server reports it and derives display and capability values from
 * it. fromJson accepts alternate field names and rejects records that lack an id or a non-empty
 * url. Derived properties are recomputed on every access. kind checks contentType first and falls
 * back to the file extension, and it drives isImage, thumbnailUrl and canCreateEncryptedLink.
 * formatBytes renders byte counts for displaySize.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.links.LinkFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.text.DecimalFormat
import java.time.Instant

@Serializable
data class UploadRecord(
    val id: Int,
    val fileName: String,
    val url: String,
    val remark: String? = null,
    val time: Long? = null,
    val rawUrl: String? = null,
    val contentType: String? = null,
    val size: String? = null,
    val sizeBytes: Long? = null,
    val dir: String? = null,
    val storageType: String? = null,
    val expireTime: Long? = null,
    val customDomain: String? = null,
    val illicit: Int? = null,
    val reviewStatus: String? = null,
    val reviewReason: String? = null,
    val permanentSave: PermanentSaveSummary? = null,
) {
    enum class Kind { IMAGE, VIDEO, AUDIO, OTHER }

    /**
     * Tries fileName first, then the url without its query. From each it takes the text after the
     * last slash, then the text after the last dot. A candidate without a dot, or with more than
     * six characters after it, is skipped. Example: fileName "notes" and url ".../a/pic.PNG?x=1"
     * give "png".
     */
    val fileExtension: String
        get() = listOf(fileName, url.substringBefore('?'))
            .firstNotNullOfOrNull { s ->
                s.substringAfterLast('/').substringAfterLast('.', "")
                    .takeIf { it.isNotEmpty() && it.length <= 6 }?.lowercase()
            } ?: ""

    val kind: Kind
        get() {
            // An image, video or audio content type decides the kind at once. Any other content
            // type, or none, falls through to the extension sets.
            contentType?.lowercase()?.let { ct ->
                if (ct.startsWith("image/")) return Kind.IMAGE
                if (ct.startsWith("video/")) return Kind.VIDEO
                if (ct.startsWith("audio/")) return Kind.AUDIO
            }
            return when (fileExtension) {
                in IMAGE_EXTENSIONS -> Kind.IMAGE
                in VIDEO_EXTENSIONS -> Kind.VIDEO
                in AUDIO_EXTENSIONS -> Kind.AUDIO
                else -> Kind.OTHER
            }
        }

    val isImage: Boolean get() = kind == Kind.IMAGE
    val isViolation: Boolean get() = illicit == 1
    val isReviewPending: Boolean get() = reviewStatus == "PENDING"
    val isReviewRejected: Boolean get() = reviewStatus == "REJECTED"

    val displayName: String get() = remark?.takeIf { it.isNotEmpty() } ?: fileName

    val directoryName: String get() = DirectoryName.display(dir.orEmpty())

    /**
     * The exact sizeBytes is preferred and formatted. The server's size text is used only when
     * sizeBytes is null, and an empty text gives null.
     */
    val displaySize: String?
        get() = sizeBytes?.let(::formatBytes) ?: size?.takeIf { it.isNotEmpty() }

    val storage: StorageType? get() = storageType?.let(StorageType::from)

    /**
     * A null storage type does not block editing; only TEMPORARY storage does.
     */
    val isTextEditable: Boolean
        get() = storage != StorageType.TEMPORARY && fileExtension in TEXT_EDITABLE

    val canApplyForPermanentSave: Boolean
        get() = storage == StorageType.TEMPORARY || storage == StorageType.NORMAL

    val canCreateEncryptedLink: Boolean
        get() = (kind == Kind.IMAGE || kind == Kind.VIDEO)

    fun thumbnailUrl(width: Int = 300): String? {
        if (!isImage || isViolation) return null
        return if (LinkFormatter.isRandomPath(url)) {
            LinkFormatter.thumbnail(url, width)
        } else {
            LinkFormatter.appendQuery(url, "id=$id")
        }
    }

    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "svg", "ico", "avif")
        private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "webm", "avi", "flv", "mkv")
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "flac", "ogg")
        private val TEXT_EDITABLE = setOf("html", "htm", "txt", "json", "js", "css", "md", "xml", "csv", "yml", "yaml")

        fun fromJson(o: JsonObject): UploadRecord? {
            val id = o.int("id") ?: return null
            // The url falls back to link, and an empty value counts as absent, so a record without
            // a usable link is discarded by returning null.
            val url = (o.str("url") ?: o.str("link"))?.takeIf { it.isNotEmpty() } ?: return null
            // When neither name field exists, the last url path segment without its query is used.
            // "未命名" is used only when that segment is empty, e.g. for a url ending in a slash.
            val fileName = o.str("fileName") ?: o.str("name")
                ?: url.substringBefore('?').substringAfterLast('/').ifEmpty { "未命名" }
            return UploadRecord(
                id = id,
                fileName = fileName,
                url = url,
                remark = o.str("remark"),
                time = o.date("time") ?: o.date("gmtCreate") ?: o.date("createTime"),
                rawUrl = o.str("rawUrl"),
                contentType = o.str("contentType"),
                size = o.str("size"),
                sizeBytes = o.long("sizeBytes"),
                dir = o.str("dir"),
                storageType = o.str("storageType")?.uppercase(),
                expireTime = o.date("expireTime"),
                customDomain = o.str("customDomain"),
                illicit = o.int("illicit"),
                reviewStatus = o.str("reviewStatus"),
                reviewReason = o.str("reviewReason"),
                permanentSave = o.obj("permanentSaveRequest")?.let(PermanentSaveSummary::fromJson),
            )
        }
    }
}

/**
 * Divides by 1024 until the value is below 1024 or TB is reached, so larger sizes stay in TB. It
 * keeps at most two decimals, drops trailing zeros, and uses the default locale's separator.
 * Example: 1536 gives 1.5 KB, 1048576 gives 1 MB, and 1023 gives 1023 B.
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = bytes / 1024.0
    var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024.0; i++ }
    val df = DecimalFormat("#.##")
    return "${df.format(v)} ${units[i]}"
}

/** ISO-8601 text (UTC) of an epoch-millis instant, as the server takes dates. */
fun isoTimestamp(millis: Long): String = Instant.ofEpochMilli(millis).toString()
