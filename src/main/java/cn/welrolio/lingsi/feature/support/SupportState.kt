/*
 * Holds one immutable snapshot of the support screen, which starts loading, with only the welcome
 * message and no config.
 */
package cn.welrolio.lingsi.feature.support

import cn.welrolio.lingsi.core.model.SupportConfig
import cn.welrolio.lingsi.core.model.SupportMessage

data class SupportState(
    val loading: Boolean = true,
    val config: SupportConfig? = null,
    val configError: String? = null,
    val messages: List<SupportMessage> = listOf(SupportMessage.welcome()),
    val sending: Boolean = false,
    val step: String = ""
)
