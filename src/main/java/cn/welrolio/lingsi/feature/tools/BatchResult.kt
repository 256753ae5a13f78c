package cn.welrolio.lingsi.feature.tools

/** 批量处理的单条结果：文件名 + 新链接（可空）+ 说明，以及是否失败。 */
data class BatchResult(val fileName: String, val newUrl: String?, val detail: String, val failed: Boolean)
