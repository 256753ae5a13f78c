/*
 * Adapts an (index, item) key function into an index-only callback by looking up the item in
 * items.
 */
package cn.welrolio.lingsi.feature.links

import cn.welrolio.lingsi.core.model.EncryptedLink

class EncryptedLinksItemsIndexedKey(
    private val key: (index: Int, item: EncryptedLink) -> Any,
    private val items: List<EncryptedLink>,
) : (Int) -> Any? {
    /**
     * The index must be within the bounds of items.
     */
    override fun invoke(index: Int): Any =
        key(
            index,
            items[index],
        )
}
