package cn.welrolio.lingsi.feature.galleries

/** 按下标取出 items 中的元素，并交给 key 计算列表项的键。 */
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items, else items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
