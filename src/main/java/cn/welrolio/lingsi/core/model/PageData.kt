package cn.welrolio.lingsi.core.model

/** 分页结果（total + items） */
data class PageData<T>(
    val total: Int,
    val items: List<T>,
)
