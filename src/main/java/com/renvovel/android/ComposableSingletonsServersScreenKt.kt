/*
 * Holds fixed composable content for the servers screen: an add button with an icon, two
 * explanatory cards, a dialog title, a placeholder and action captions. Each value is built once
 * and reused. Card bodies take a ColumnScope receiver so they fit column slots, while button
 * content uses RowScope. Headings use Brand.ink and body text uses Brand.inkMuted, so titles stand
 * out from the explanations.
 */
package com.renvovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsServersScreenKt {
    /**
     * The null contentDescription marks the icon as decorative, because the caption that follows
     * already names the action. The 6.dp spacer keeps the icon and text apart within the row.
     */
    internal val addButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(painterResource(R.drawable.ic_add), null)
        Spacer(Modifier.size(6.dp))
        BtnText("Добавить")
    }
    /**
     * The inner Column adds 16.dp padding and spaces the heading and body 8.dp apart. The heading
     * uses titleMedium and the body uses bodySmall.
     */
    internal val emptyStateContent: @Composable (ColumnScope.() -> Unit) = {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Нет активных серверов",
                color = Brand.ink,
                style = MaterialTheme.typography.titleMedium
            )
            // The body is two literals joined with +, so it renders and wraps as one paragraph.
            Text(
                "Активируйте код доступа кнопкой «Добавить» — откроются страны выхода. " +
                        "Кода нет? Купите подписку на vpnstore.example — код придёт после оплаты.",
                color = Brand.inkMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    /**
     * Uses the same layout as emptyStateContent, but with a tighter 6.dp gap and a smaller
     * titleSmall heading.
     */
    internal val codeHelpContent: @Composable (ColumnScope.() -> Unit) = {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Откуда взять код?",
                color = Brand.ink,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                "Код доступа (FLOW-XXXX-XXXX-XXXX) приходит после оплаты на сайте vpnstore.example. " +
                        "Его можно ввести вручную или навести камеру на QR — так быстрее и без опечаток.",
                color = Brand.inkMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    internal val deleteLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Удалить")
    }

    /**
     * Renders nothing, which lets a required () -> Unit slot be filled with no visible content.
     */
    internal val noConfirmButton: @Composable () -> Unit = {

    }
    /**
     * Unlike the captions around it, this one uses plain Text instead of BtnText.
     */
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отмена")
    }

    internal val addServerTitle: @Composable () -> Unit = {
        Text(text = "Добавить сервер", color = Brand.ink)
    }

    internal val accessCodePlaceholder: @Composable () -> Unit = {
        Text(text = "FLOW-XXXX-XXXX-XXXX")
    }

    internal val activateCodeLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Активировать код")
    }

    internal val scanQrLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Сканировать QR")
    }
}
