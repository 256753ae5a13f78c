/*
 * Adapts a per-item contentType function into an index-based lookup over items.
 */
package cn.welrolio.lingsi.feature.galleries

/** 按下标取出 items 中的元素，并交给 contentType 计算列表项的内容类型。 */
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
