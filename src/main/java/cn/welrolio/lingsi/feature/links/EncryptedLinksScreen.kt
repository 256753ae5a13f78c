/*
 * Builds the form fields for an encrypted link (masked password, remark, optional expiry date,
 * footer switch) and checks what was entered. LinkFields holds no values itself except whether the
 * date dialog is open: each field shows what the caller passes in, and each edit is reported back
 * through the matching callback. validate takes the same password, expiry flag and expiry time and
 * returns an error message, or null when they pass.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cn.welrolio.lingsi.core.model.DisplayFormat

@Composable private fun LinkFields(passwordHint: String, password: String, onPassword: (String) -> Unit, remark: String, onRemark: (String) -> Unit, expires: Boolean, onExpires: (Boolean) -> Unit, expireAt: Long, onExpireAt: (Long) -> Unit, hideFooter: Boolean, onHideFooter: (Boolean) -> Unit, isVip: Boolean) {
    // Only this dialog-open flag lives here, so it resets if the composable leaves the
    // composition.
    var pickDate by remember { mutableStateOf(false) }
    OutlinedTextField(value = password, onValueChange = onPassword, modifier = Modifier.fillMaxWidth(), label = { Text(passwordHint) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    OutlinedTextField(value = remark, onValueChange = onRemark, modifier = Modifier.fillMaxWidth(), label = { Text("备注") }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) { Text("设置过期时间", Modifier.weight(1f)); Switch(checked = expires, onCheckedChange = onExpires) }
    // The date button shows only while expiry is switched on, and shows the current expireAt
    // through DisplayFormat.date.
    if (expires) OutlinedButton(onClick = { pickDate = true }) { Text("过期日期：" + DisplayFormat.date(expireAt)) }
    // The switch shows on only when hideFooter and isVip are both true, so for non-members it is
    // disabled and shows off even if hideFooter is true.
    Row(verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f)) { Text("隐藏页脚"); Text(if (isVip) "访问页面不显示图床小镇页脚。" else "隐藏页脚仅对会员开放。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; Switch(checked = hideFooter && isVip, onCheckedChange = onHideFooter, enabled = isVip) }
    // The picker gives UTC midnight, so with a cutoff of now minus 86,400,000 ms (24 h) today
    // stays selectable; confirming adds 86,399,000 ms, giving 23:59:59 UTC that day.
    if (pickDate) {
        // Dates from one day back onward are selectable
        val state = rememberDatePickerState(initialSelectedDateMillis = expireAt, selectableDates = object : SelectableDates { override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= System.currentTimeMillis() - 86_400_000 })
        // The chosen day expires at its last second
        DatePickerDialog(onDismissRequest = { pickDate = false }, confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { onExpireAt(it + 86_399_000) }; pickDate = false }) { Text("确定") } }, dismissButton = { TextButton(onClick = { pickDate = false }) { Text("取消") } }) { DatePicker(state = state) }
    }
}

/**
 * The checks run in order, so only the first failing message is returned.
 */
private fun validate(password: String, expires: Boolean, expireAt: Long): String? = when {
    // An empty password is allowed; "abc" fails here and "abcd" passes.
    password.isNotEmpty() && password.length < 4 -> "密码长度不能少于 4 位"
    // The expiry time is checked only when expiry is on, and a value equal to now also fails.
    expires && expireAt <= System.currentTimeMillis() -> "过期时间必须晚于当前时间"
    else -> null
}
