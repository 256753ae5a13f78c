/*
 * Index callback that looks up the item but always yields null.
 */
package cn.welrolio.lingsi.feature.links

import cn.welrolio.lingsi.core.model.EncryptedLink

class EncryptedLinksItemsIndexedItem(
    private val items: List<EncryptedLink>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here before null is returned.
        items[index]
        return null
    }
}
