/*
 * Pins the derived properties of UploadRecord: file extension, media kind, storage-gated actions,
 * display fallbacks, byte formatting, thumbnail URLs and the fromJson parser. Records are built
 * through rec, then varied with copy so that each assertion changes a single field. Parsed records
 * go through the shared JSON parser before fromJson, the same path that server data takes.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.parseObject
import cn.welrolio.lingsi.core.model.UploadRecord.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadRecordTest {

    /**
     * Fixed id 9 and a plain image URL, so the thumbnail and extension cases differ only in the
     * arguments given.
     */
    private fun rec(fileName: String, url: String = "https://img.example/f", contentType: String? = null) =
        UploadRecord(id = 9, fileName = fileName, url = url, contentType = contentType)

    private fun parse(json: String) = UploadRecord.fromJson(parseObject(json)!!)

    @Test
    fun extensionComesFromNameThenUrlPath() {
        // The extension is taken after the last dot and lowercased, so a.tar.gz gives gz and
        // Photo.JPG gives jpg.
        assertEquals("gz", rec("a.tar.gz").fileExtension)
        assertEquals("jpg", rec("Photo.JPG").fileExtension)
        // A name without a dot falls back to the URL path, and the dot inside the query is
        // ignored.
        assertEquals("webp", rec("report", "https://img.example/x/pic.WEBP?v=a.b").fileExtension)
        // An over-long name extension is rejected and the URL path is used instead.
        assertEquals("png", rec("name.toolongext", "https://img.example/p.png").fileExtension)
        // The only dot is in a directory segment, not the last one, so no extension is found.
        assertEquals("", rec("report", "https://img.example/dir.v2/file").fileExtension)
    }

    @Test
    fun kindPrefersMediaContentTypeThenExtension() {
        // A media content type wins case-insensitively over the extension. A non-media type such
        // as octet-stream falls through to the extension, so png still gives IMAGE.
        assertEquals(Kind.VIDEO, rec("a.png", contentType = "Video/MP4").kind)
        assertEquals(Kind.IMAGE, rec("a.png", contentType = "application/octet-stream").kind)
        assertEquals(Kind.AUDIO, rec("a.flac").kind)
        assertEquals(Kind.OTHER, rec("a.pdf").kind)
        // Encrypted links are allowed for video, here mov, but not for audio such as mp3.
        assertTrue(rec("a.mov").canCreateEncryptedLink)
        assertFalse(rec("a.mp3").canCreateEncryptedLink)
    }

    @Test
    fun storageGatesTextEditingAndPermanentSave() {
        val md = rec("notes.md")
        assertTrue(md.isTextEditable)
        // Temporary storage turns off text editing even for a markdown file.
        assertFalse(md.copy(storageType = "TEMPORARY").isTextEditable)
        // The storage type is matched case-insensitively. Permanent save may be requested from
        // TEMPORARY or NORMAL but not from LONG_TERM or the default storage type.
        assertTrue(md.copy(storageType = "temporary").canApplyForPermanentSave)
        assertTrue(md.copy(storageType = "NORMAL").canApplyForPermanentSave)
        assertFalse(md.copy(storageType = "LONG_TERM").canApplyForPermanentSave)
        assertFalse(md.canApplyForPermanentSave)
    }

    @Test
    fun displayFieldsFallBack() {
        val r = rec("a.png")
        // Exact sizeBytes outrank the size string: 1536 bytes becomes 1.5 KB. An empty string with
        // no bytes yields null.
        assertEquals("1.5 KB", r.copy(sizeBytes = 1536, size = "9 MB").displaySize)
        assertEquals("9 MB", r.copy(size = "9 MB").displaySize)
        assertNull(r.copy(size = "").displaySize)
        // An empty remark falls back to the file name.
        assertEquals("a.png", r.copy(remark = "").displayName)
        // The default dir and the __all__ marker each map to their own fixed label.
        assertEquals("默认目录", r.directoryName)
        assertEquals("全部目录", r.copy(dir = "__all__").directoryName)
    }

    @Test
    fun formatBytesScalesAndStopsAtTb() {
        assertEquals("1023 B", formatBytes(1023))
        // Each step divides by 1024: 2_359_296 / 1024 / 1024 = 2.25 MB. There is no unit above TB,
        // so 2048 shl 40 stays 2048 TB.
        assertEquals("1 KB", formatBytes(1024))
        assertEquals("2.25 MB", formatBytes(2_359_296))
        assertEquals("2048 TB", formatBytes(2048L shl 40))
    }

    @Test
    fun thumbnailOnlyForCleanImagesAndShapedByPath() {
        // A URL path shaped as date, random segment and WxH gets the image-processing thumbnail
        // query with the requested width.
        val random = rec("a.png", "https://img.example/20260709/Ab3d/1920X1080/a.png")
        assertEquals("${random.url}?imageMogr2/thumbnail/200x", random.thumbnailUrl(200))
        val plain = rec("a.png", "https://img.example/a.png?t=1")
        // A plain URL gets the record id appended after its existing query with & instead of ?.
        assertEquals("https://img.example/a.png?t=1&id=9", plain.thumbnailUrl())
        // illicit = 1 suppresses the thumbnail, while illicit = 2 behaves like a clean image;
        // non-images get none.
        assertNull(plain.copy(illicit = 1).thumbnailUrl())
        assertEquals(plain.thumbnailUrl(), plain.copy(illicit = 2).thumbnailUrl())
        assertNull(rec("a.mp4").thumbnailUrl())
    }

    @Test
    fun fromJsonRequiresIdAndUrlAndFallsBackForTheRest() {
        // Both an id and a non-empty url (or link) are required; if either is missing, fromJson
        // returns null.
        assertNull(parse("""{"url":"https://img.example/a.png"}"""))
        assertNull(parse("""{"id":1}"""))
        assertNull(parse("""{"id":1,"link":""}"""))
        // The id is accepted as a string and link stands in for url. fileName comes from the last
        // path segment without the query. The asserted time matches gmtCreate, not createTime: 1.
        val r = parse(
            """{"id":"5","link":"https://img.example/d/pic.png?x=1","gmtCreate":"2024-01-02 10:00",
               "createTime":1,"storageType":"normal",
               "permanentSaveRequest":{"id":3}}"""
        )!!
        assertEquals("pic.png", r.fileName)
        assertEquals(1704160800000L, r.time)
        // storageType is uppercased. A permanentSaveRequest holding only an id defaults to PENDING
        // and NOT_STARTED.
        assertEquals("NORMAL", r.storageType)
        assertEquals(PermanentSaveSummary(3, "PENDING", "NOT_STARTED"), r.permanentSave)
        // A null fileName falls back to name, and a URL ending in a slash leaves the fixed unnamed
        // label.
        assertEquals("dl", parse("""{"id":1,"url":"https://img.example/x","name":"dl","fileName":null}""")!!.fileName)
        assertEquals("未命名", parse("""{"id":1,"url":"https://img.example/"}""")!!.fileName)
    }
}
