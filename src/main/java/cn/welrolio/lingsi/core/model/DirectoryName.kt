/*
 * Recognises the several spellings of the "all" and "default" directory sentinels and maps any of
 * them to one Chinese display label.
 */
package cn.welrolio.lingsi.core.model

/**
 * 目录名哨兵约定：
 * `__all__` / 「全部目录」 / 空串 = 全部目录（聚合查询），「默认目录」 / `__default__` / `default` = 默认目录。
 */
object DirectoryName {
    const val ALL = "__all__"
    const val ALL_LABEL = "全部目录"
    const val DEFAULT = "默认目录"

    /** 是否「全部目录」哨兵 */
    fun isAll(value: String): Boolean = value == ALL || value == ALL_LABEL || value.isEmpty()

    /** 是否「默认目录」 */
    fun isDefault(value: String): Boolean =
        value == DEFAULT || value == "__default__" || value == "default"

    /** 是否系统目录 */
    fun isSystem(value: String): Boolean = isAll(value) || isDefault(value)

    /** 展示名：把各种「全部/默认」哨兵统一成中文（空串按默认目录），其余原样 */
    fun display(value: String): String = when {
        // The empty string is an "all" sentinel for queries but is shown as the default directory,
        // e.g. "" displays 默认目录 while "__all__" displays 全部目录.
        isAll(value) -> if (value.isEmpty()) DEFAULT else ALL_LABEL
        isDefault(value) -> DEFAULT
        else -> value
    }
}
