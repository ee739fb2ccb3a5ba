/*
 * Builds the app's whole Compose UI. A single remembered PaidController drives three
 * bottom-navigation tabs, and a QR scanner can take the place of the tab content for a while. On
 * first composition the controller is told to refresh, load its config and load account info, in
 * that order. The VPN tab chooses its content from the controller's phase. Connecting and stopping
 * go through VpnHost, while connection status, traffic figures and log lines come from the
 * VpnStatus, VpnStats and VpnLog flows. Section and Plaque give each block the same card layout.
 */
package com.renvovel.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvovel.android.paid.PaidController
import com.renvovel.android.paid.PaidPhase
import com.renvovel.core.billing.daysUntilExpiryWarning
import com.renvovel.core.stats.ConnStats
import kotlinx.coroutines.Dispatchers
import com.renvovel.android.ComposableSingletonsFlavorAppKt as S

/** Корневой экран: вкладки «VPN», «Серверы», «Поддержка» поверх одного [PaidController]. */
@Composable
fun FlavorApp(host: VpnHost) {
    val ctx = LocalContext.current
    // Results land on the main thread, whatever dispatcher the composition's effects use.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The controller is built with the application context, so it does not hold the activity.
    // Plain remember keeps it across recompositions but not across activity recreation, which
    // builds a new controller and reloads everything.
    val ctl = remember { PaidController(ctx.applicationContext, scope) }
    // Keyed on the controller, so the three loads run once for each controller instance. The
    // block's result, PaidControllerDisposable(ctl), is what runs when the effect leaves
    // composition.
    DisposableEffect(ctl) {
        ctl.refresh()
        ctl.loadConfig()
        ctl.loadAccountInfo()
        PaidControllerDisposable(ctl)
    }
    // rememberSaveable keeps the selected tab across activity recreation. The scanning flag below
    // uses plain remember, so it falls back to false.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var scanning by remember { mutableStateOf(false) }
    Scaffold(
        containerColor = Brand.base,
        bottomBar = {
            NavigationBar(containerColor = Brand.surface) {
                NavigationBarItem(selected = tab == 0, onClick = { tab = 0 }, icon = S.vpnTabIcon, label = S.vpnTabLabel)
                NavigationBarItem(selected = tab == 1, onClick = { tab = 1 }, icon = S.serversTabIcon, label = S.serversTabLabel)
                NavigationBarItem(selected = tab == 2, onClick = { tab = 2 }, icon = S.supportTabIcon, label = S.supportTabLabel)
            }
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner and the notices sit above the content of every tab, including the
            // scanner.
            UpdateBanner()
            Notices(ctl)
            when {
                // The scanner takes priority over any tab. A decoded code clears the flag first
                // and then goes to redeem, so the screen returns to the tab that was showing.
                scanning -> QrScanner(onCode = { scanning = false; ctl.redeem(it) }, onClose = { scanning = false })
                tab == 0 -> VpnTab(ctl, host)
                tab == 1 -> ServersScreen(ctl, host, onScan = { scanning = true })
                else -> SupportTab(ctl)
            }
        }
    }
}

@Composable
private fun Notices(ctl: PaidController) {
    // A success notice and an error notice are separate plaques, so both can show at once. Either
    // dismiss button calls the same dismissNotice.
    ctl.redeemOk?.let { Plaque(it, Brand.ok) { Button(onClick = ctl::dismissNotice, content = S.gotItLabel) } }
    ctl.error?.let {
        Plaque(it, Brand.bad) {
            Button(onClick = ctl::dismissNotice, content = S.gotItLabel)
            // The error plaque's retry button re-runs refresh, whatever action produced the error.
            OutlinedButton(onClick = ctl::refresh, content = S.noticeRetryLabel)
        }
    }
}

@Composable
private fun Plaque(text: String, color: Color, buttons: @Composable () -> Unit) {
    // A message line in the given colour, with the caller's buttons laid out in a row under it.
    Section {
        Text(text, color = color)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
    }
}

@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    // Full-width card on the surface colour with 16dp padding and 8dp spacing; every block in
    // these screens is built from it.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Brand.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun VpnTab(ctl: PaidController, host: VpnHost) {
    when (ctl.phase) {
        PaidPhase.CHECKING -> Section {
            // CHECKING with busy set shows a spinner. CHECKING with busy cleared means the check
            // ended without leaving this phase, so the failure text and a retry button appear
            // instead.
            if (ctl.busy) CircularProgressIndicator() else Text("Не удалось проверить подписку", color = Brand.inkMuted)
            if (!ctl.busy) Button(onClick = ctl::refresh, content = S.checkRetryLabel)
        }
        PaidPhase.PAYWALL -> Paywall(ctl)
        PaidPhase.PAYMENT -> Payment(ctl)
        PaidPhase.ACTIVE -> {
            Connect(ctl, host)
            Account(ctl)
        }
    }
}

@Composable
private fun Paywall(ctl: PaidController) {
    Section {
        Text("Подписка не активна", color = Brand.ink, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Purchase is blocked while a request is running, but refresh stays enabled.
            Button(onClick = ctl::beginPurchase, enabled = !ctl.busy, content = S.renewLabel)
            OutlinedButton(onClick = ctl::refresh, content = S.paywallRefreshLabel)
        }
    }
    Section {
        Text("Есть код доступа?", color = Brand.ink)
        // The draft is stored in the controller, not in local state. Typed text therefore survives
        // tab switches and is shared with the add-server dialog on the servers tab.
        OutlinedTextField(
            value = ctl.codeDraft,
            onValueChange = { ctl.codeDraft = it },
            singleLine = true,
            placeholder = S.accessCodePlaceholder,
            modifier = Modifier.fillMaxWidth(),
        )
        // Sends whatever the draft holds at click time; the result shows up as a notice.
        Button(onClick = { ctl.redeem(ctl.codeDraft) }, enabled = !ctl.busy, content = S.activateLabel)
    }
}

@Composable
private fun Payment(ctl: PaidController) {
    // Without a payment intent the phase renders nothing at all.
    val intent = ctl.intent ?: return
    val req = intent.requisites
    Section {
        Text("Код оплаты: ${intent.paymentCode}", color = Brand.ink, style = MaterialTheme.typography.titleMedium)
        Text("Сумма: ${intent.amountRub} ₽", color = Brand.ink)
        req.bankName?.let { Text("Банк: $it", color = Brand.inkMuted) }
        req.sbpPhone?.let { Text("СБП: $it", color = Brand.inkMuted) }
        // Each "{code}" in the template is replaced with the payment code. For example, "Оплата
        // {code}" with code A1B2 becomes "Оплата A1B2".
        Text("Комментарий: ${req.commentTemplate.replace("{code}", intent.paymentCode)}", color = Brand.inkMuted)
        // Text prints the instructions string as is; any markdown in it is not rendered.
        req.instructionsMd?.let { Text(it, color = Brand.inkMuted, style = MaterialTheme.typography.bodySmall) }
        ctl.payStatus?.let { Text("Статус: $it", color = Brand.brandBright) }
        if (ctl.busy) CircularProgressIndicator()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = ctl::confirmPaid, enabled = !ctl.busy) { BtnText("Я оплатил") }
            // While busy, the second button cancels the wait; otherwise it goes back to the
            // paywall.
            if (ctl.busy) OutlinedButton(onClick = ctl::cancelWait, content = S.cancelLabel)
            else OutlinedButton(onClick = ctl::backToPaywall, content = S.backLabel)
        }
    }
}

@Composable
private fun Connect(ctl: PaidController, host: VpnHost) {
    // collectAsState makes this block recompose whenever the VPN state, error or statistics flows
    // emit.
    val state by VpnStatus.state.collectAsState()
    val vpnError by VpnStatus.error.collectAsState()
    val stats by VpnStats.data.collectAsState()
    // STARTING counts as on, so the disconnect button already appears while the tunnel is still
    // coming up.
    val on = state == VpnState.CONNECTED || state == VpnState.STARTING
    // The renewal warning shows only when daysUntilExpiryWarning returns a number for the current
    // wall-clock time. It is re-evaluated on each recomposition.
    ctl.access?.daysUntilExpiryWarning(System.currentTimeMillis())?.let { days ->
        Section {
            Text("Подписка закончится через $days дн.", color = Brand.warn)
            Button(onClick = ctl::beginPurchase, content = S.renewLabel)
        }
    }
    Section {
        Text("Статус: ${statusRu(state)}", color = Brand.ink, style = MaterialTheme.typography.titleMedium)
        // The VPN error is drawn in the alert colour only in the ERROR state; otherwise it is
        // muted.
        vpnError?.let { Text(it, color = if (state == VpnState.ERROR) Brand.bad else Brand.inkMuted) }
        Text("Страна", color = Brand.inkMuted)
        // Chips match on country code rather than object identity, so the selection stays
        // highlighted if the list is reloaded with new objects.
        ctl.countries.forEach { c ->
            FilterChip(selected = ctl.selected?.code == c.code, onClick = { ctl.selected = c }, label = { Text(c.nameRu) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Россия напрямую", color = Brand.ink, modifier = Modifier.weight(1f))
            Switch(checked = ctl.ruDirect, onCheckedChange = ctl::setRu)
        }
        if (ctl.provisioning) CircularProgressIndicator()
        // connectPaid receives a callback that starts the host's consent-and-start flow. Connect
        // is disabled while provisioning is running.
        if (on) Button(onClick = host::stopVpn, content = S.disconnectLabel)
        else Button(onClick = { ctl.connectPaid { host.startConnectFlow() } }, enabled = !ctl.provisioning, content = S.connectLabel)
        OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth(), content = S.changeLocationLabel)
        // Speed, totals and link quality are shown only once fully connected.
        if (state == VpnState.CONNECTED) {
            Text("↓ ${ConnStats.humanSpeed(stats.downBps)}  ↑ ${ConnStats.humanSpeed(stats.upBps)}", color = Brand.ink)
            Text("Всего: ↓ ${ConnStats.humanBytes(stats.downTotal)}  ↑ ${ConnStats.humanBytes(stats.upTotal)}", color = Brand.inkMuted)
            Text("Связь: ${ConnStats.quality(stats.latencyMs)}", color = Brand.inkMuted)
        }
    }
}

/**
 * Used as an expression without else, this when must cover every VpnState value, so a new state
 * needs a label here before the code compiles.
 */
private fun statusRu(s: VpnState) = when (s) {
    VpnState.IDLE -> "не подключено"
    VpnState.STARTING -> "подключение…"
    VpnState.CONNECTED -> "подключено"
    VpnState.ERROR -> "ошибка"
    VpnState.STOPPED -> "отключено"
}

@Composable
private fun Account(ctl: PaidController) {
    val ctx = LocalContext.current
    Section {
        // Unknown counts are shown as a dash. For example, a null limit with 2 devices reads "2 из
        // —".
        Text("Устройства: ${ctl.deviceCount ?: "—"} из ${ctl.deviceLimit ?: "—"}", color = Brand.ink, style = MaterialTheme.typography.titleMedium)
        if (ctl.extraDevices > 0) Text("Базовый лимит ${ctl.baseDeviceLimit ?: "—"}, докуплено ${ctl.extraDevices}", color = Brand.inkMuted)
        // The offer for an extra device slot appears only when the slot exists and is marked
        // available.
        ctl.deviceSlot?.takeIf { it.available }?.let {
            Text("Ещё одно устройство: ${it.priceRub} ₽ за ${it.remainingDays} дн.", color = Brand.inkMuted)
        }
        ctl.devices.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The id is cut to its first 8 characters, and shorter ids are shown whole. The
                // current device gets a suffix and no unlink button.
                Text("${d.platform} · ${d.deviceId.take(8)}${if (d.isCurrent) " (это устройство)" else ""}", color = Brand.ink, modifier = Modifier.weight(1f))
                if (!d.isCurrent) OutlinedButton(onClick = { ctl.revokeDevice(d.deviceId) }, enabled = !ctl.busy, content = S.unlinkDeviceLabel)
            }
        }
        // Only the exact string "waiting" shows the pending link code. Any other value, null
        // included, shows the add-device button.
        if (ctl.linkState == "waiting") {
            Text("Код привязки: ${ctl.linkCode}", color = Brand.brandBright)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The reopen button appears only when the controller holds a link URL.
                ctl.linkUrl?.let { url -> Button(onClick = { open(ctx, url) }, content = S.reopenLinkLabel) }
                OutlinedButton(onClick = ctl::cancelLink, content = S.cancelLabel)
            }
        } else {
            // startLink gets a callback that opens the returned URL in an external app.
            Button(onClick = { ctl.startLink { open(ctx, it) } }, enabled = !ctl.busy, content = S.addDeviceLabel)
        }
        OutlinedButton(onClick = ctl::loadAccountInfo, content = S.accountRefreshLabel)
    }
    Section {
        // The referral is copied into a local value so the null check smart-casts it for the lines
        // below.
        val ref = ctl.referral
        if (ref != null) {
            Text("Ваш код: ${ref.code}", color = Brand.ink, style = MaterialTheme.typography.titleMedium)
            Text("Приглашено: ${ref.invitedCount} · бонус: ${ref.bonusDaysTotal} дн.", color = Brand.inkMuted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // If the clipboard service is not returned, the click does nothing.
                Button(onClick = {
                    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("code", ref.code))
                }, content = S.copyLabel)
                // Creates a plain-text share chooser for the referral code; NEW_TASK is added
                // because the start goes through the composition's context.
                OutlinedButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ref.code)
                    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, content = S.shareLabel)
            }
        }
        // The referrer draft also lives in the controller; attaching sends its current text.
        OutlinedTextField(value = ctl.refDraft, onValueChange = { ctl.refDraft = it }, singleLine = true, label = S.referrerCodeLabel, modifier = Modifier.fillMaxWidth())
        Button(onClick = { ctl.attachReferrer(ctl.refDraft) }, enabled = !ctl.busy, content = S.attachReferrerLabel)
    }
}

@Composable
private fun SupportTab(ctl: PaidController) {
    val ctx = LocalContext.current
    val lines by VpnLog.lines.collectAsState()
    Section {
        Text("Поддержка", color = Brand.ink, style = MaterialTheme.typography.titleMedium)
        // The email stays null until the app config loads. The button is disabled in that case, so
        // the mailto link is only built with a real address.
        val email = ctl.appConfig?.supportEmail
        Text(email ?: "Адрес поддержки загружается…", color = Brand.inkMuted)
        Button(onClick = {
            ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, enabled = email != null, content = S.writeToSupportLabel)
    }
    Section {
        Text("Журнал", color = Brand.ink)
        // Only the last 100 log lines are drawn, no matter how many the flow holds.
        lines.takeLast(100).forEach { Text(it, color = Brand.inkMuted, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Opens a URL with ACTION_VIEW, adding NEW_TASK so it works from any context.
 */
private fun open(ctx: Context, url: String) {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
