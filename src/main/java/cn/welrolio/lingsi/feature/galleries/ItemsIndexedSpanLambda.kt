package cn.welrolio.lingsi.feature.galleries

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps an item index to the grid span computed from its index and item.
class ItemsIndexedSpanLambda(
  private val span: (@ParameterName(name = "LazyGridItemSpanScope") LazyGridItemSpanScope,
      @ParameterName(name = "index") Int, @ParameterName(name = "item") Any?) ->
      GridItemSpan,
  private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * p2 is the item index; p1 is passed through so span can read the grid's line sizes. An
     * out-of-range index throws.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan =
        span(p1, p2, items[p2])
  }
