/*
 * Lists the controller's countries as cards, each with a delete button. A placeholder card shows
 * when the list is empty, and a help card always follows. The add button opens a dialog whose code
 * field shares ctl.codeDraft with the paywall. Activating redeems the draft and closes the dialog,
 * while the scan button closes it and calls onScan so the parent replaces the tab with the QR
 * scanner.
 */
package com.renvovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvovel.android.paid.PaidController

/** «Серверы»: активные страны с удалением, пустое состояние, справка и диалог добавления по коду. */
@Composable
fun ServersScreen(ctl: PaidController, host: VpnHost, onScan: () -> Unit) {
    val ctx = LocalContext.current
    // The dialog flag is local, so leaving the tab or recreating the activity closes the dialog.
    var adding by remember { mutableStateOf(false) }
    // One colour set is computed per composition and reused by every card below.
    val cardColors = CardDefaults.cardColors(containerColor = Brand.surface)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Серверы", color = Brand.ink, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Button(onClick = { adding = true }, content = ComposableSingletonsServersScreenKt.addButtonContent)
        }
        if (ctl.countries.isEmpty()) {
            Card(colors = cardColors, content = ComposableSingletonsServersScreenKt.emptyStateContent)
        }
        ctl.countries.forEach { c ->
            Card(colors = cardColors) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null flag would leave a leading space, which trim removes. For example,
                    // null and "Германия" give "Германия".
                    Text("${c.flag ?: ""} ${c.nameRu}".trim(), color = Brand.ink, modifier = Modifier.weight(1f))
                    // The stop check compares against the country saved in PaidProfileStore, the
                    // last one connected, not against ctl.selected. Delete is disabled while the
                    // controller is busy.
                    OutlinedButton(
                        onClick = {
                            ctl.disconnectServer(c.code) {
                                // Туннель гасится, только если он шёл через удалённую страну.
                                if (PaidProfileStore.country(ctx)?.first == c.code) host.stopVpn()
                            }
                        },
                        enabled = !ctl.busy,
                        content = ComposableSingletonsServersScreenKt.deleteLabel,
                    )
                }
            }
        }
        Card(colors = cardColors, content = ComposableSingletonsServersScreenKt.codeHelpContent)
    }
    if (adding) {
        // Tapping outside or pressing cancel both just close the dialog. The draft keeps its text
        // for next time.
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = ComposableSingletonsServersScreenKt.noConfirmButton,
            dismissButton = {
                TextButton(onClick = { adding = false }, content = ComposableSingletonsServersScreenKt.cancelLabel)
            },
            title = ComposableSingletonsServersScreenKt.addServerTitle,
            containerColor = Brand.surface2,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = ctl.codeDraft,
                        onValueChange = { ctl.codeDraft = it },
                        singleLine = true,
                        placeholder = ComposableSingletonsServersScreenKt.accessCodePlaceholder,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { ctl.redeem(ctl.codeDraft); adding = false },
                        enabled = !ctl.busy,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsServersScreenKt.activateCodeLabel,
                    )
                    OutlinedButton(
                        onClick = { adding = false; onScan() },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsServersScreenKt.scanQrLabel,
                    )
                }
            },
        )
    }
}
