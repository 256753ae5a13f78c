/*
 * Holds an app update check result: whether an update exists, whether it is mandatory, and
 * optional release details.
 */
package cn.welrolio.lingsi.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when the input omits any key.
 */
@Serializable
data class AppUpdateCheck(
    val updateAvailable: Boolean = false,
    val mandatory: Boolean = false,
    val reason: String? = null,
    val minSupportedVersionCode: Long = 1,
    val policyRevision: Long = 0,
    val release: AppUpdateRelease? = null
)
