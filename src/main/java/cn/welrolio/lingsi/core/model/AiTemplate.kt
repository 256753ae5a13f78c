/*
 * Holds a prompt template parsed from JSON; fromJson tolerates missing fields by using a hashCode
 * id, "-" as the name and an empty prompt, and turns empty description or cover strings into null.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/** 提示词模板。 */
data class AiTemplate(
    val id: String,
    val name: String,
    val description: String?,
    val coverImage: String?,
    val prompt: String
) {
    companion object {
        fun fromJson(o: JsonObject): AiTemplate =
            AiTemplate(
                id = o.str("id") ?: o.hashCode().toString(),
                name = o.str("name") ?: "-",
                description = o.str("description")?.takeIf { it.isNotEmpty() },
                coverImage = o.str("coverImage")?.takeIf { it.isNotEmpty() },
                prompt = o.str("prompt") ?: ""
            )
    }
}
