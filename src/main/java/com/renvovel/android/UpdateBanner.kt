/*
 * Shows an update card driven by UpdateChecker. On first composition it asks UpdateChecker for an
 * available build, using the manifest URL from PaidSettings, and keeps the answer in remembered
 * state. While that state is null it draws nothing. Otherwise the card shows the version and
 * download size, a Download button that hands the build URL to whichever app handles ACTION_VIEW,
 * and a Skip button that records the version code with UpdateChecker and hides the card.
 */
package com.renvovel.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Update notice: a card that appears only when UpdateChecker finds a newer build,
 * with Download (opens the update URL) and Skip-this-version.
 * Renders nothing when there is no update.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Null means nothing to show; writing this state recomposes the banner.
    var update by remember { mutableStateOf<UpdateChecker.Available?>(null) }

    // Keyed on Unit, so the check runs once each time the banner enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { update = UpdateChecker.check(context, PaidSettings.updateManifestUrl(context)) }

    // Leaving early here is what makes the banner render nothing until a build is known.
    val available = update ?: return

    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Доступна версия ${available.version}", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // Dividing by 1024 twice turns bytes into mebibytes, e.g. 15728640 bytes shows as 15.
            Text(
                "Скачать ${available.sizeBytes / 1024 / 1024} МБ. Установите поверх — настройки и подписка сохранятся.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            Row {
                // NEW_TASK lets the URL open even when the context is not an Activity.
                Button(onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(available.url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }) { Text("Скачать") }
                // Gap of about 4% of the width left in the row after the Download button.
                Spacer(Modifier.fillMaxWidth(0.04f))
                // Clearing the state after recording the skip hides the card at once, without a
                // new check.
                TextButton(onClick = {
                    UpdateChecker.skip(context, available.versionCode)
                    update = null
                }) { Text("Пропустить") }
            }
        }
    }
}
