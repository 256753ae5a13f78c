package cn.welrolio.lingsi.feature.galleries

// Maps an item index to the key computed from its index and item.
class ItemsIndexedKeyLambda(
  private val key: (index: Int, item: Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Reads the list captured at construction; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
  }
