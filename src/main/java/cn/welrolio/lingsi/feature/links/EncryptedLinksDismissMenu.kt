/*
 * Invoking it sets the shared menuFor state to null, clearing the selection.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.runtime.MutableState

internal class EncryptedLinksDismissMenu(private val menuFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
