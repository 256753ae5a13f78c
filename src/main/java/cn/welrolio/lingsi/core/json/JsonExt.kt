package cn.welrolio.lingsi.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 宽松 JSON 工具集。
 *
 * 忽略未知字段;helper 在字段缺失或异常时返回 null/[] 而非抛异常。
 * 数字容错、obj/arr/strings/date 安全取值。
 *
 * 用 [JsonObject] 顶层扩展方法取值,集中在此文件。
 */

/** 全局宽松 Json,所有 Model 解析入口复用。
 *  选项:
 *  - ignoreUnknownKeys:未知字段忽略
 *  - isLenient:       非 RFC JSON 字面量也接受 */
val LenientJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/** 宽松解析。失败返回 null,不抛异常。 */
fun parseJson(text: String): JsonElement? = runCatching { LenientJson.parseToJsonElement(text) }.getOrNull()

/** 解析为 JsonObject,失败或顶层不是对象返回 null。 */
fun parseObject(text: String): JsonObject? = parseJson(text) as? JsonObject

// Primitive 读取

/** 取 primitive,若存在且非 JSON null 否则 null。 */
private fun JsonElement?.primitive(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }

/** 取任意 value(Int/Long/Double/String/Bool)的"文本表示"。 */
fun JsonElement?.asStringOrNull(): String? = primitive()?.content

/** 取字符串字段。 */
fun JsonObject.str(key: String): String? = this[key].asStringOrNull()

/** 取整数。接受整数或小数文本(小数截断),非法返回 null。 */
fun JsonObject.int(key: String): Int? {
    val p = this[key].primitive() ?: return null
    // Trimming lets quoted values with spaces, e.g. " 42 ", parse as 42.
    val s = p.content.trim()
    s.toIntOrNull()?.let { return it }
    // This is the fallback for decimal or exponent text. "3.9" truncates to 3, and "1e10" clamps
    // to Int.MAX_VALUE.
    s.toDoubleOrNull()?.let { return it.toInt() }
    return null
}

/** 取长整数。接受整数或小数文本(小数截断),非法返回 null。 */
fun JsonObject.long(key: String): Long? {
    val p = this[key].primitive() ?: return null
    val s = p.content.trim()
    s.toLongOrNull()?.let { return it }
    // This is the same fallback as int(). "2.5" gives 2, and values beyond the Long range clamp to
    // Long.MAX_VALUE or MIN_VALUE.
    s.toDoubleOrNull()?.let { return it.toLong() }
    return null
}

/** 取浮点。 */
fun JsonObject.double(key: String): Double? =
    this[key].primitive()?.content?.trim()?.toDoubleOrNull()

/** 取布尔。接受 1/0 与 true/false(不分大小写),其它返回 null。 */
fun JsonObject.bool(key: String): Boolean? {
    val p = this[key].primitive() ?: return null
    return when (p.content.trim().lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> null
    }
}

/** 取嵌套对象。 */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** 取数组,不是数组返回 null。 */
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

/** 取字符串数组(tags 等)。 */
fun JsonObject.strings(key: String): List<String> =
    arr(key)?.mapNotNull { it.asStringOrNull() } ?: emptyList()

/** 时间戳容错:数字原样作为毫秒,字符串交给 [FlexibleDate.parse](数字时间戳 / ISO8601 / 无时区格式)。
 *  返回 epoch 毫秒。无法解析返回 null。 */
fun JsonObject.date(key: String): Long? {
    val p = this[key].primitive() ?: return null
    return if (!p.isString) {
        // JsonPrimitive.content 数字类型下是原始串;直接转 Long(可能带小数)
        p.content.toDoubleOrNull()?.toLong()
    } else {
        // Quoted digits need at least 12 characters to count as an epoch value, so "1700000000" is
        // not read as a timestamp.
        FlexibleDate.parse(p.content)
    }
}

/* 宽容地取数组元素,只对 JsonObject 元素用 [transform] 转项。
 * 非对象元素、转换抛异常或结果为 null 的元素都跳过;数组为 null 返回空列表。*/
inline fun <T : Any> JsonArray?.mapLossy(transform: (JsonObject) -> T?): List<T> =
    this?.mapNotNull { (it as? JsonObject)?.let { obj -> runCatching { transform(obj) }.getOrNull() } } ?: emptyList()
