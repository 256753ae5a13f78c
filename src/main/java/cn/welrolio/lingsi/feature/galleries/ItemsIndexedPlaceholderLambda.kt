package cn.welrolio.lingsi.feature.galleries

// Content type for each item; always null.
class ItemsIndexedPlaceholderLambda(
  private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      // The lookup keeps out-of-range indexes throwing; its value is discarded.
      items[index]
      return null
    }
  }
