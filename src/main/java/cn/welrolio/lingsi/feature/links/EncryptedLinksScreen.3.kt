/*
 * Wraps the create-link dialog's Compose state holders in plain getter and setter functions, each
 * getter returning the holder's current value and each setter replacing it. Reads made during
 * composition subscribe the caller to that holder, so a later setter call schedules recomposition
 * of whoever read it.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.welrolio.lingsi.session.SessionState

// ── 创建链接对话框 ───────────────────────────

// Read and write accessors for the state values held by the create-link dialog.

@Suppress("FUNCTION_PARAMETER_NAME")
fun sessionFromDialog(session: State<SessionState>) = session.value

@Suppress("FUNCTION_PARAMETER_NAME")
fun passwordFromDialog(password: MutableState<String>) = password.value

/**
 * Kept private, so only code in this file can change the password; the other field setters below
 * follow the same rule except those for created, saving and error.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogPassword(password: MutableState<String>, v: String) { password.value = v }

@Suppress("FUNCTION_PARAMETER_NAME")
fun remarkFromDialog(remark: MutableState<String>) = remark.value

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogRemark(remark: MutableState<String>, v: String) { remark.value = v }

@Suppress("FUNCTION_PARAMETER_NAME")
fun expiresFromDialog(expires: MutableState<Boolean>) = expires.value

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogExpires(expires: MutableState<Boolean>, v: Boolean) { expires.value = v }

/**
 * Reads longValue of a MutableLongState, so the value stays a primitive Long without boxing.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
fun expireAtFromDialog(expireAt: MutableLongState) = expireAt.longValue

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogExpireAt(expireAt: MutableLongState, v: Long) { expireAt.longValue = v }

@Suppress("FUNCTION_PARAMETER_NAME")
fun hideFooterFromDialog(hideFooter: MutableState<Boolean>) = hideFooter.value

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogHideFooter(hideFooter: MutableState<Boolean>, v: Boolean) { hideFooter.value = v }

@Suppress("FUNCTION_PARAMETER_NAME")
private fun createdFromDialog(created: MutableState<String?>) = created.value

/**
 * Nullable: passing null clears the stored value rather than being rejected.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
fun setDialogCreated(created: MutableState<String?>, v: String?) { created.value = v }

@Suppress("FUNCTION_PARAMETER_NAME")
fun savingFromDialog(saving: MutableState<Boolean>) = saving.value

@Suppress("FUNCTION_PARAMETER_NAME")
fun setDialogSaving(saving: MutableState<Boolean>, v: Boolean) { saving.value = v }

@Suppress("FUNCTION_PARAMETER_NAME")
private fun errorFromDialog(error: MutableState<String?>) = error.value

/**
 * Any String or null is written unchanged; no validation happens here.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
fun setDialogError(error: MutableState<String?>, v: String?) { error.value = v }
