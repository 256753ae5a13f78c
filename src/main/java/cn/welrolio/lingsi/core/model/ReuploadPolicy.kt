/*
 * Re-upload rules read from JSON, with missing flags read as false.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.strings
import kotlinx.serialization.json.JsonObject

data class ReuploadPolicy(
    val allowedExtensions: List<String>,
    val sameExtensionRequired: Boolean,
    val temporaryAllowed: Boolean
) {
    companion object {
        /**
         * Extensions are lowercased and stripped of leading and trailing dots and spaces, so "
         * .PDF" becomes "pdf".
         */
        fun fromJson(o: JsonObject): ReuploadPolicy = ReuploadPolicy(
            allowedExtensions = o.strings("allowedExtensions").map { it.lowercase().trim('.', ' ') },
            sameExtensionRequired = o.bool("sameExtensionRequired") ?: false,
            temporaryAllowed = o.bool("temporaryAllowed") ?: false
        )
    }
}
