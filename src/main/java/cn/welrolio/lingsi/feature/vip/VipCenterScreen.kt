/*
 * Implements the VIP membership screen: a package picker, payment through a WeChat Mini Program
 * link, card-key activation, extra purchase links and order history. VipCenterScreen holds all
 * mutable state. After login it loads the packages, the notice flag, the links and the orders
 * once. startPayment creates a PaySession and hands it back through a setter; storing it in `pay`
 * restarts a polling effect keyed on its token. That effect checks the status about every 2 s
 * until PAID, EXPIRED or a local 60 s grace timeout. If the link can't be opened, QrFallbackDialog
 * decodes the session's QR data URL and can save it to the gallery through saveQrCode.
 */
package cn.welrolio.lingsi.feature.vip

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.network.PaySession
import cn.welrolio.lingsi.core.network.PayStatus
import cn.welrolio.lingsi.core.network.PurchaseLink
import cn.welrolio.lingsi.core.network.VipOrder
import cn.welrolio.lingsi.core.network.VipPackage
import cn.welrolio.lingsi.core.network.createPaySession
import cn.welrolio.lingsi.core.network.formatYuan
import cn.welrolio.lingsi.core.network.orderHistory
import cn.welrolio.lingsi.core.network.payStatus
import cn.welrolio.lingsi.core.network.purchaseLinks
import cn.welrolio.lingsi.core.network.vipPackages
import cn.welrolio.lingsi.core.network.wechatPayNoticeEnabled
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.MediaSaver
import cn.welrolio.lingsi.core.ui.TagLabel
import cn.welrolio.lingsi.core.ui.openInBrowser
import cn.welrolio.lingsi.session.SessionState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// WeChat Mini-Program payment: this screen opens the Mini Program, then polls the backend until PAID.
fun openMiniProgram(context: Context, link: String): Boolean = runCatching {
    // startActivity throws when no app can handle the link, and runCatching turns that into false
    // so callers show the QR fallback; FLAG_ACTIVITY_NEW_TASK lets the launch work from a
    // non-Activity context.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.isSuccess

/** VIP center: package picker, payment through the Mini Program with status polling, card-key activation, purchase links, order history. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VipCenterScreen(nav: NavController) {
    // Screen state lives in the remember holders below, so it survives recomposition but resets
    // whenever the screen leaves composition.
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by c.session.state.collectAsStateWithLifecycle()
    // null means still loading and renders a spinner; an empty list means loading finished or
    // failed.
    var packages by remember { mutableStateOf<List<VipPackage>?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }
    var payNoticeEnabled by remember { mutableStateOf(false) }
    var links by remember { mutableStateOf<List<PurchaseLink>>(emptyList()) }
    // null keeps the history spinner showing; the state object itself is handed to
    // runCardActivation, which can replace the list.
    val ordersState = remember { mutableStateOf<List<VipOrder>?>(null) }
    var orders by ordersState
    var pay by remember { mutableStateOf<PaySession?>(null) }          // in-flight payment session
    // Compared as a plain string against "PENDING", "PAID" and "EXPIRED"; the poller resets it to
    // PENDING for every new session.
    var payState by remember { mutableStateOf("PENDING") }             // polled payment status
    var creating by remember { mutableStateOf(false) }                 // creating a new session via "立即充值"
    var qrFallback by remember { mutableStateOf<PaySession?>(null) }   // set only if the mini-program can't open
    // Held as states too, so runCardActivation can clear and set them.
    val cardNumberState = remember { mutableStateOf("") }
    var cardNumber by cardNumberState
    val cardPassState = remember { mutableStateOf("") }
    var cardPass by cardPassState
    val activatingState = remember { mutableStateOf(false) }
    var activating by activatingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Only the polling loop updates this, once per poll, so the countdown advances in poll-sized
    // steps and stands still when no session is polling.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Runs once per entry into composition; if requireLogin returns false nothing is fetched and
    // both spinners remain.
    LaunchedEffect(Unit) {
        if (!c.session.requireLogin()) return@LaunchedEffect
        // The default selection prefers id "30d", then the first package; an empty list leaves
        // selected null, which keeps the pay button disabled.
        runCatching { c.api.vipPackages() }.onSuccess { pkgs -> packages = pkgs; selected = pkgs.firstOrNull { it.id == "30d" }?.id ?: pkgs.firstOrNull()?.id }
            .onFailure { error = it.message; packages = emptyList() }
        payNoticeEnabled = c.api.wechatPayNoticeEnabled()
        // A failure yields an empty list, which hides the whole "other purchase methods" section.
        links = runCatching { c.api.purchaseLinks() }.getOrDefault(emptyList())
        // getOrNull means a failed history request leaves the spinner in place rather than showing
        // the empty hint.
        orders = runCatching { c.api.orderHistory() }.getOrNull()
    }

    // Poll the active session until PAID.
    LaunchedEffect(pay?.token) {
        val current = pay ?: return@LaunchedEffect
        payState = "PENDING"
        var paidStatus: PayStatus? = null
        while (true) {
            nowMs = System.currentTimeMillis()
            // Grace window of 60 s past expiresAt, in milliseconds like currentTimeMillis: with
            // expiresAt = 1_000_000 polling continues at 1_050_000 and marks EXPIRED from
            // 1_060_001, even if the server never reports EXPIRED.
            if (nowMs > current.expiresAt + 60_000) {
                payState = "EXPIRED"
                return@LaunchedEffect
            }
            // A failed request gives null, leaving payState unchanged; the loop simply retries
            // after the delay.
            val status = runCatching { c.api.payStatus(current.token) }.getOrNull()
            if (status != null) {
                payState = status.status
                // The profile is refreshed before leaving the loop, so the header shows the new
                // VIP level and end time alongside the success toast.
                if (status.status == "PAID") {
                    paidStatus = status
                    c.session.refreshProfile()
                    break
                }
                // Both expiry exits keep pay set, so the pending card stays visible with the
                // expired message and a close button until the user dismisses it.
                if (status.status == "EXPIRED") return@LaunchedEffect
            }
            delay(2_000)
        }
        // The VIP end time is appended only when the server returned one.
        val msg = paidStatus?.vipEndTime?.let { "支付成功，会员已开通至 $it" } ?: "支付成功，会员已开通"
        c.toast.show(msg)
        orders = runCatching { c.api.orderHistory() }.getOrNull()
        // Clearing the session hides the pending card and re-enables the pay button.
        pay = null
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { }, navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } })
        LazyColumn(Modifier.fillMaxSize()) {
            item { SessionHeader(session) }
            item { SectionTitle("选择套餐充值") }
            if (payNoticeEnabled) item { WeChatPayNotice() }
            // Items are keyed by package id, so ids must be unique or LazyColumn rejects the
            // duplicate keys.
            packages?.let { list ->
                items(list, key = { it.id }) { pkg ->
                    PackageCard(pkg, selected = selected == pkg.id) { selected = pkg.id }
                }
            } ?: item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // secondsLeft is (expiresAt - nowMs) / 1000 floored at zero: 125_500 ms left
                    // gives 125, shown as 2:05; during the grace window it stays at 0:00 while
                    // still waiting.
                    pay?.let { current ->
                        PendingPaymentCard(
                            state = payState,
                            secondsLeft = ((current.expiresAt - nowMs) / 1000).coerceAtLeast(0L),
                            onReopen = { if (current.miniProgramUrlLink?.let { openMiniProgram(context, it) } != true) qrFallback = current },
                            onCancel = { pay = null },
                        )
                    }
                    // startPayment receives setters instead of state objects so its coroutine can
                    // update this screen's state.
                    Button(
                        onClick = { startPayment(scope, selected, { creating = it }, c, context, { pay = it }, { qrFallback = it }, { error = it }) },
                        enabled = !(selected == null || creating || pay?.let { nowMs <= it.expiresAt + 60_000 && payState == "PENDING" } == true),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("立即充值") }
                }
            }
            item { SectionTitle("卡密激活") }
            // error != null marks both card fields as errors, whichever action raised the error.
            item { CardActivation(cardNumber, cardPass, activating, error != null, session.isLoggedIn,
                onNumber = { cardNumber = it }, onPass = { cardPass = it },
                onActivate = { scope.launch {
                    // Set first inside the coroutine so the button is disabled while
                    // runCardActivation runs.
                    activating = true
                    // The card fields are cleared only on success, so a failed attempt can be
                    // corrected and retried; activating is reset after both outcomes.
                    runCardActivation(c, cardNumberState, cardPassState, ordersState, errorState, activatingState)
                } }) }
            if (links.isNotEmpty()) {
                item { SectionTitle("其他购买方式") }
                items(links) { PurchaseLinkRow(it, context) }
            }
            item { SectionTitle("充值历史") }
            // null shows a spinner, an empty list shows the hint, and otherwise one row per order.
            orders?.let { list ->
                if (list.isEmpty()) item { EmptyHint("暂无充值记录") }
                items(list) { OrderRow(it) }
            } ?: item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // The QR dialog stays up as long as qrFallback is set; dismissing it only clears the fallback,
    // not the pending session.
    qrFallback?.let { s -> QrFallbackDialog(s, onDismiss = { qrFallback = null }) }
    ErrorDialog(error) { error = null }
}

/** Create a fresh session and open its Mini Program; fall back to a QR dialog only if it can't open. */
private fun startPayment(
    scope: CoroutineScope,
    selectedId: String?,
    setCreating: (Boolean) -> Unit,
    c: AppContainer,
    context: Context,
    setPay: (PaySession?) -> Unit,
    setQrFallback: (PaySession?) -> Unit,
    setError: (String?) -> Unit,
) {
    // With no selection nothing happens and creating is never set.
    val id = selectedId ?: return
    // creating is set before the request so the pay button is disabled against a second tap while
    // it is in flight.
    setCreating(true)
    scope.launch {
        runCatching { c.api.createPaySession(id) }
            .onSuccess { session ->
                setPay(session)
                if (session.miniProgramUrlLink?.let { openMiniProgram(context, it) } != true) setQrFallback(session)
            }
            .onFailure { setError(it.message) }
        // Runs after either outcome because runCatching has already absorbed any failure.
        setCreating(false)
    }
}

@Composable
private fun PackageCard(pkg: VipPackage, selected: Boolean, onSelect: () -> Unit) {
    // The selected package gets a 2 dp primary border, the others a 1 dp outline.
    val border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).border(border, RoundedCornerShape(14.dp)).clickable(onClick = onSelect).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(pkg.desc, fontWeight = FontWeight.SemiBold)
                // The discount tag needs both the discounted flag and a percent value.
                if (pkg.discounted && pkg.discountPercent != null) {
                    TagLabel("${pkg.discountPercent}% OFF", Color(0xFFFF3B30))
                }
            }
            // The daily upload line is omitted when the package has no limit.
            if (pkg.dailyUploadLimit != null) Text("每日可上传 ${pkg.dailyUploadLimit} 个文件", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("¥${formatYuan(pkg.amount)}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            // The struck-through original price appears only when discounted and strictly higher
            // than the current amount.
            if (pkg.discounted && pkg.originalAmount != null && pkg.originalAmount > pkg.amount) Text(
                "¥${formatYuan(pkg.originalAmount)}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline, textDecoration = TextDecoration.LineThrough,
            )
        }
    }
}

@Composable
private fun PendingPaymentCard(state: String, secondsLeft: Long, onReopen: () -> Unit, onCancel: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only EXPIRED hides the spinner and the reopen button; any other status string,
                // including PAID, shows the waiting text.
                if (state != "EXPIRED") CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                // Minutes and zero-padded seconds: 65 becomes "1:05", 5 becomes "0:05".
                Text(
                    if (state == "EXPIRED") "支付已超时，请重新发起"
                    else "等待支付完成（剩余 ${secondsLeft / 60}:${(secondsLeft % 60).toString().padStart(2, '0')}）",
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state != "EXPIRED") OutlinedButton(onClick = onReopen) { Text("重新打开小程序") }
                // Both labels call onCancel, which clears pay and ends any polling.
                TextButton(onClick = onCancel) { Text(if (state == "EXPIRED") "关闭" else "放弃订单") }
            }
        }
    }
}

/** Fallback only when the Mini Program can't be opened: save the WeChat QR so it can be scanned. */
@Composable
private fun QrFallbackDialog(session: PaySession, onDismiss: () -> Unit) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decode the base64 payload of the QR code data URL into a bitmap.
    val bitmap = remember(session.qrCodeDataUrl) {
        // With no "base64," marker substringAfter returns "" and decoding is skipped. Invalid
        // base64 throws and becomes null, and BitmapFactory returns null for bytes it can't
        // decode. Any of these leaves bitmap null, and the result is remembered per data URL.
        session.qrCodeDataUrl
            ?.substringAfter("base64,", "")
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    }
    // The save button exists only for a decoded bitmap; otherwise the dialog shows just a message
    // pointing to card activation and a close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("复制支付二维码") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (bitmap != null) {
                    // The image sits on a white backing with padding regardless of theme colors.
                    Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(220.dp).background(Color.White).padding(6.dp))
                    Text("暂时无法直接打开小程序。请保存支付码，在微信“扫一扫”中从相册选择它完成支付。", style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("暂时无法打开小程序，请稍后重试或使用卡密激活。")
                }
            }
        },
        confirmButton = {
            if (bitmap != null) TextButton(onClick = { scope.launch { saveQrCode(context, bitmap, c) } }) { Text("保存二维码") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** Account card at the top: email, VIP level and its end time. */
@Composable
private fun SessionHeader(session: SessionState) {
    Surface(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty email is shown as the not-logged-in label.
            Text(session.email.ifEmpty { "未登录" }, fontWeight = FontWeight.SemiBold)
            // Non-VIP users see a plain label; VIPs see the level label, or a generic one, plus
            // the end time only when it is non-empty.
            Text(
                if (!session.isVip) "非会员"
                else (session.profile?.vipLevelLabel ?: "会员") + (session.profile?.vipEndTime?.takeIf { it.isNotEmpty() }?.let { "，有效期至 $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Delegates to the section header shared with the tools feature so headings look the same.
 */
@Composable
private fun SectionTitle(title: String) = cn.welrolio.lingsi.feature.tools.SectionHeader(title)

/** Shown while the server marks WeChat pay as still being set up. */
@Composable
private fun WeChatPayNotice() {
    // Rendered only when the server flag loaded at startup is true.
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), shape = RoundedCornerShape(10.dp), color = Color(0xFFFFF4E5)) {
        Text(
            "微信支付功能正在完善中，如支付遇到问题，可使用卡密激活或其他购买方式。",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF8A5300),
        )
    }
}

/** Card number and password fields with the activate button; the button needs a login. */
@Composable
private fun CardActivation(
    cardNumber: String,
    cardPass: String,
    activating: Boolean,
    hasError: Boolean,
    loggedIn: Boolean,
    onNumber: (String) -> Unit,
    onPass: (String) -> Unit,
    onActivate: () -> Unit,
) {
    // The session state collected here is passed, with the activating flag, into VipActivateLabel.
    val session = LocalContainer.current.session.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(cardNumber, onNumber, Modifier.fillMaxWidth(), label = { Text("卡号") }, singleLine = true, isError = hasError)
        OutlinedTextField(cardPass, onPass, Modifier.fillMaxWidth(), label = { Text("卡密") }, singleLine = true, isError = hasError)
        // Activation requires a login and is blocked while a previous attempt is running.
        Button(onClick = onActivate, enabled = loggedIn && !activating, modifier = Modifier.fillMaxWidth()) {
            VipActivateLabel(remember(activating) { mutableStateOf(activating) }, session)
        }
    }
}

@Composable
private fun PurchaseLinkRow(link: PurchaseLink, context: Context) {
    // A null label makes supportingContent null so the slot is omitted; tapping the row opens the
    // link's URL in a browser.
    ListItem(
        overlineContent = { Text(link.slotLabel) },
        headlineContent = { Text(link.title) },
        supportingContent = link.label?.let { { Text(it) } },
        modifier = Modifier.clickable { openInBrowser(context, link.url) },
    )
}

@Composable
private fun EmptyHint(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One order: package, payment source and time, amount (given in cents). */
@Composable
private fun OrderRow(order: VipOrder) {
    // The headline falls back from packageDesc to "<days> 天会员" to a generic label. The "WECHAT"
    // source gets a localized name and null parts are dropped before joining with " · ". Cents are
    // divided by 100.0, so 2990 is passed to formatYuan as 29.9.
    ListItem(
        headlineContent = { Text(order.packageDesc ?: order.days?.let { "$it 天会员" } ?: "会员") },
        supportingContent = {
            Text(listOfNotNull(if (order.source == "WECHAT") "微信支付" else order.source, order.completedAt?.let(DisplayFormat::dateTime)).joinToString(" · "))
        },
        trailingContent = { order.amountCents?.let { Text("¥${formatYuan(it / 100.0)}") } },
    )
}

/** Saves the payment QR into the gallery (Pictures/Lingsi) and toasts the outcome. */
suspend fun saveQrCode(context: Context, bitmap: Bitmap, c: AppContainer) {
    // The content resolver work runs on the IO dispatcher, and any exception is captured in the
    // Result rather than thrown.
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            val values = ContentValues().apply {
                // A millisecond timestamp in the name gives each save its own file.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "pay_qr_${System.currentTimeMillis()}.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // RELATIVE_PATH is set only when the legacy-permission flag is false; otherwise
                // the entry goes to MediaStore's default image location.
                if (!MediaSaver.needsLegacyPermission) put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Lingsi")
            }
            val resolver = context.contentResolver
            // A null URI or a null output stream is turned into an IOException so the failure
            // toast is shown.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("无法写入相册")
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: throw IOException("无法写入相册")
        }
    }
    // The toast runs after withContext returns, and the failure text carries the exception
    // message.
    c.toast.show(saved.fold({ "二维码已保存到相册" }, { "保存失败：${it.message}" }))
}
