/*
 * Maps server storage-type strings to three retention tiers, each with a full and a short display
 * label.
 */
package cn.welrolio.lingsi.core.model

/**
 * 存储类型：临时保存 1 天 / 普通保存 180 天 / 长期保存。
 */
enum class StorageType(val raw: String, val label: String, val shortLabel: String) {
    TEMPORARY("TEMPORARY", "保存 1 天", "临时"),
    NORMAL("NORMAL", "保存 180 天", "普通"),
    LONG_TERM("LONG_TERM", "长期保存", "长期");

    companion object {
        /**
         * Input is uppercased first, so "normal" gives NORMAL; unknown strings give null.
         */
        fun from(raw: String): StorageType? = entries.find { it.raw == raw.uppercase() }
    }
}
