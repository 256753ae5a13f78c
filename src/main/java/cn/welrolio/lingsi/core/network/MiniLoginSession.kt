/*
 * Holds a snapshot of one login session, and isFinished marks its three terminal statuses.
 */
package cn.welrolio.lingsi.core.network

data class MiniLoginSession(
    val sessionId: String,
    val expiresAt: Long,      // epoch ms
    val status: String,
    val miniProgramUrlLink: String?,
) {
    val isFinished: Boolean get() = status in setOf("CONSUMED", "CANCELLED", "EXPIRED")
}
