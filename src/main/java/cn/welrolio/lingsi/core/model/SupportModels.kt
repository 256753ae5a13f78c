package cn.welrolio.lingsi.core.model

import java.net.URI

/**
 * Resolves a support reference to an absolute http(s) URL, or returns null when it is
 * empty, malformed or could point somewhere unexpected.
 */
fun supportReferenceUrl(value: String?): String? {
    val trimmed = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    if (trimmed.any { it.isWhitespace() || it.isISOControl() }) return null
    // A protocol-relative "//host" would replace the base host when resolved.
    if (trimmed.contains('\\') || trimmed.startsWith("//")) return null
    val resolved = runCatching { URI("https://service.example").resolve(trimmed) }.getOrNull() ?: return null
    // Only root-relative paths and explicit http(s) URLs pass. Bare relative paths and other
    // schemes are refused even when they resolve.
    val explicitSchemes = trimmed.startsWith("/", ignoreCase = false) ||
        trimmed.startsWith("https://", ignoreCase = true) ||
        trimmed.startsWith("http://", ignoreCase = true)
    if (!explicitSchemes) return null
    val isHttp = resolved.scheme in setOf("https", "http") && !resolved.host.isNullOrEmpty() && resolved.userInfo == null
    return resolved.takeIf { isHttp }?.toString()
}
