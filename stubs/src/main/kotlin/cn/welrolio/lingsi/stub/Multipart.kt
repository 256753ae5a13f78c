// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// a small multipart/form-data reader for the upload call.
package cn.welrolio.lingsi.stub

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    fun text() = bytes.toString(Charsets.UTF_8)
}

object Multipart {
    fun boundary(contentType: String): String? {
        if (!contentType.startsWith("multipart/form-data", ignoreCase = true)) return null
        return contentType.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"')?.takeIf { it.isNotEmpty() }
    }

    fun parse(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerSeparator = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) throw badRequest("multipart 请求体格式错误")
        pos += delimiter.size
        while (true) {
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            if (pos + 1 < body.size && body[pos] == '\r'.code.toByte() && body[pos + 1] == '\n'.code.toByte()) pos += 2
            val headersEnd = indexOf(body, headerSeparator, pos)
            if (headersEnd < 0) throw badRequest("multipart 请求体格式错误")
            val headers = body.copyOfRange(pos, headersEnd).toString(Charsets.UTF_8).split("\r\n")
            val dataStart = headersEnd + headerSeparator.size
            val dataEnd = indexOf(body, nextDelimiter, dataStart)
            if (dataEnd < 0) throw badRequest("multipart 请求体不完整")
            var name: String? = null
            var fileName: String? = null
            var type: String? = null
            for (line in headers) {
                val key = line.substringBefore(':').trim().lowercase()
                val value = line.substringAfter(':', "").trim()
                if (key == "content-disposition") {
                    name = attribute(value, "name")
                    fileName = attribute(value, "filename")
                } else if (key == "content-type") {
                    type = value
                }
            }
            if (name != null) parts += Part(name, fileName, type, body.copyOfRange(dataStart, dataEnd))
            pos = dataEnd + nextDelimiter.size
        }
        return parts
    }

    private fun attribute(disposition: String, key: String): String? {
        val m = Regex("(?:^|;)\\s*" + Regex.escape(key) + "=(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)").find(disposition) ?: return null
        val raw = m.groupValues[1]
        return (if (raw.startsWith('"')) m.groupValues[2].replace("\\\"", "\"") else raw.trim())
            .replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n")
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        val first = needle[0]
        var i = from
        val last = haystack.size - needle.size
        outer@ while (i <= last) {
            if (haystack[i] != first) { i++; continue }
            for (j in 1 until needle.size) if (haystack[i + j] != needle[j]) { i++; continue@outer }
            return i
        }
        return -1
    }
}
