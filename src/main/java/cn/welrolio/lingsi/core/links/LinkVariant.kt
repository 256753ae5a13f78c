/*
 * Collects the labeled link variants that one upload record offers. It starts with one variant per
 * LinkFormat, then adds WebP, overseas and HTTP links where they apply. Image records also get a
 * separate set of thumbnail variants. All values come from LinkFormatter.
 */
package cn.welrolio.lingsi.core.links

import cn.welrolio.lingsi.core.model.HttpLinkConfig
import cn.welrolio.lingsi.core.model.UploadRecord

/** 一项链接变体 */
data class LinkVariant(val id: String, val title: String, val value: String) {
    companion object {
        /** 某记录可用的所有链接（含基础格式 + 图片处理参数 + HTTP 链接配置） */
        fun variants(record: UploadRecord, httpLink: HttpLinkConfig?): List<LinkVariant> {
            val url = record.url
            // Base formats come first, in enum order, and their ids equal the enum names.
            val list = LinkFormat.entries.map { LinkVariant(it.name, it.label, LinkFormatter.format(it, url, record.fileName)) }.toMutableList()
            if (record.isImage) list.add(LinkVariant("webp", "WebP 压缩", LinkFormatter.webp(url)))
            // Left out when replaceOrigin returns null.
            LinkFormatter.overseas(url)?.let { list.add(LinkVariant("overseas", "海外链接", it)) }
            if (httpLink != null && httpLink.enabled) {
                // This needs an enabled config, and an empty domain adds nothing.
                LinkFormatter.http(url, httpLink.domain)?.let { list.add(LinkVariant("http", "HTTP 链接", it)) }
            }
            return list
        }

        /** 仅缩略图变体（图片专用） */
        fun thumbnails(record: UploadRecord): List<LinkVariant> {
            // Non-image records get no thumbnails at all.
            if (!record.isImage) return emptyList()
            // One variant per width, with ids from thumb100 to thumb600.
            return LinkFormatter.thumbnailWidths.map {
                LinkVariant("thumb$it", "缩略图 ${it}px", LinkFormatter.thumbnail(record.url, it))
            }
        }
    }
}
