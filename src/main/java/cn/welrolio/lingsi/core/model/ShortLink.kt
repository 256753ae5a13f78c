/*
 * Plain value tying a shortId to its url and a statsEnabled flag.
 */
package cn.welrolio.lingsi.core.model

data class ShortLink(
    val shortId: String,
    val url: String,
    val statsEnabled: Boolean
)
