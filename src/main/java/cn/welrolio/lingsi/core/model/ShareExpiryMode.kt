/*
 * Share expiry choices, each raw value equal to its name, plus a Chinese display label.
 */
package cn.welrolio.lingsi.core.model

enum class ShareExpiryMode(val raw: String, val label: String) {
    ONE_DAY("ONE_DAY", "1 天"),
    SEVEN_DAYS("SEVEN_DAYS", "7 天"),
    THIRTY_DAYS("THIRTY_DAYS", "30 天"),
    CUSTOM("CUSTOM", "自定义"),
    PERMANENT("PERMANENT", "永久有效")
}
