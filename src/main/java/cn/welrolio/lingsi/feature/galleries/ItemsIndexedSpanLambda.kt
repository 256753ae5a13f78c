package cn.welrolio.lingsi.feature.galleries

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps an item index to the grid span computed from its index and item.
class ItemsIndexedSpanLambda(
  private val span: (scope: LazyGridItemSpanScope, index: Int, item: Any?) -> GridItemSpan,
  private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * scope is passed through so span can read the grid's line sizes. An out-of-range index
     * throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
  }
