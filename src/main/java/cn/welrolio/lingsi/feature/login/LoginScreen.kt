/*
 * Renders an email verification-code login screen whose only persistent input is the session state
 * read from the container; everything typed lives in local remembered state. The send button
 * validates the trimmed email, calls session.sendCode and, on success, starts a 60-second
 * countdown that blocks resending. The keyed effect re-runs on each countdown change, so
 * one-second steps chain down to zero. The login button is enabled only with agreement, a
 * six-digit code, an email containing '@' and no request in flight; it calls session.login and
 * then onDone.
 */
package cn.welrolio.lingsi.feature.login

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.welrolio.lingsi.core.ui.openInBrowser
import cn.welrolio.lingsi.LocalContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onDone: () -> Unit) {
    val c = LocalContainer.current
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomposes whenever the session flow emits, collecting only while the lifecycle is at least
    // started; only lastLoginEmail is read here.
    val session by c.session.state.collectAsStateWithLifecycle()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var codeSent by remember { mutableStateOf(false) }
    // Zero means resending is allowed; a successful send sets it to 60.
    var countdown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var loggingIn by remember { mutableStateOf(false) }

    // Ticks the resend countdown down once per second
    LaunchedEffect(countdown) {
        // Because the effect is keyed on countdown, each decrement cancels this run and starts a
        // new one, so 60 reaches 0 after about 60 seconds. At 0 the body does nothing, so the
        // chain stops.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // Recomputed on every recomposition; both the send and login paths and the enable check use
    // this trimmed copy, while the field keeps the raw text.
    val trimmedEmail = email.trim()

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        TopAppBar(
            title = { Text("登录") },
            navigationIcon = {
                IconButton(onClick = onDone) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            }
        )

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("邮箱验证码登录", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // This compares the raw field text, so an address with a trailing space still shows
            // the suggestion.
            if (session.lastLoginEmail.isNotEmpty() && email != session.lastLoginEmail) {
                TextButton(onClick = { email = session.lastLoginEmail }) {
                    Text("使用上次登录邮箱：${session.lastLoginEmail}")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.weight(1f),
                    label = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                // Sending stays disabled both while a request runs and until the countdown
                // expires.
                val canSend = !sending && countdown == 0
                TextButton(onClick = {
                    if (!trimmedEmail.contains('@')) { c.toast.show("请输入正确的邮箱"); return@TextButton }
                    sending = true
                    scope.launch {
                        // A failure toasts the exception message when there is one, otherwise a
                        // fixed fallback, and leaves codeSent and countdown unchanged.
                        runCatching { c.session.sendCode(trimmedEmail) }
                            .onSuccess { codeSent = true; countdown = 60; c.toast.show("验证码已发送，请查收邮件") }
                            .onFailure { c.toast.show(it.message ?: "验证码发送失败") }
                        // This runs after either outcome; after a success the button still stays
                        // disabled because countdown is now 60.
                        sending = false
                    }
                }, enabled = canSend) {
                    // The label shows a spinner while sending, otherwise the remaining seconds,
                    // then a resend label once any code was sent, else the initial prompt.
                    if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text(if (countdown > 0) "${countdown}s 后重发" else if (codeSent) "重新发送" else "获取验证码")
                }
            }
            Text("首次登录会自动注册账号。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                Text("我已阅读并同意", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { openInBrowser(context, "https://static.example/agreement/user-service-agreement.html") }) { Text("用户协议") }
                Text("和", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { openInBrowser(context, "https://static.example/privacy/index.html") }) { Text("隐私政策") }
            }

            Button(
                onClick = {
                    loggingIn = true
                    scope.launch {
                        // This sends the trimmed email and the code as typed; the enable condition
                        // already guarantees six digits.
                        runCatching { c.session.login(trimmedEmail, code) }
                            .onSuccess {
                                c.toast.show("登录成功")
                                // This is the same callback as the back arrow, so the caller
                                // cannot tell a successful login from backing out.
                                onDone()
                            }
                            .onFailure { c.toast.show(it.message ?: "登录失败") }
                        // This is reset on both outcomes, so a failed attempt re-enables the
                        // button for another try.
                        loggingIn = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = agreed && code.length == 6 && trimmedEmail.contains('@') && !loggingIn
            ) {
                if (loggingIn) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("登录")
            }

            // This section receives the same agreement flag and completion callback, so the
            // checkbox above also governs it.
            WeChatLoginSection(agreed, onDone)
        }
    }
}
