/*
 * Share access choices, each pairing a raw string with a Chinese label.
 */
package cn.welrolio.lingsi.core.model

enum class ShareAccessMode(val raw: String, val label: String) {
    PUBLIC("PUBLIC", "免密访问"),
    PASSWORD("PASSWORD", "密码访问")
}
