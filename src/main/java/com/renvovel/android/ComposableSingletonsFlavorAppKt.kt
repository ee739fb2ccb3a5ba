/*
 * Holds fixed composable lambdas for the app's button captions, its bottom-navigation tab icons
 * and labels, and one text-field placeholder. Each value is created once when the object is
 * initialised, so every screen that reads it passes the same lambda instance on each recomposition
 * instead of allocating a new one. Button slots take a RowScope receiver and call BtnText with a
 * Russian caption. Tab slots take no receiver and render either an Icon from a drawable resource
 * or a Text in labelSmall typography. Nothing here holds state.
 */
package com.renvovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

internal object ComposableSingletonsFlavorAppKt {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so any of these
     * captions can be passed straight in as button content.
     */
    internal val renewLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Продлить")
    }
    internal val unlinkDeviceLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Отвязать")
    }
    internal val reopenLinkLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Открыть снова")
    }
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Отмена")
    }
    internal val addDeviceLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Добавить устройство")
    }
    /**
     * This caption is the same as checkRetryLabel further down, but the two are separate values,
     * so each caller keeps its own instance.
     */
    internal val noticeRetryLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Повторить")
    }
    internal val writeToSupportLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Написать")
    }
    /**
     * The painter is resolved from the drawable at composition. The contentDescription lets screen
     * readers announce the tab even when its label is hidden.
     */
    internal val vpnTabIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_shield),
            contentDescription = "VPN"
        )
    }

    internal val vpnTabLabel: @Composable () -> Unit = {
        Text(
            text = "VPN",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val serversTabIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add),
            contentDescription = "Серверы"
        )
    }

    internal val serversTabLabel: @Composable () -> Unit = {
        Text(
            text = "Серверы",
            style = MaterialTheme.typography.labelSmall
        )
    }
    internal val supportTabIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_lifebuoy),
            contentDescription = "Поддержка"
        )
    }

    internal val supportTabLabel: @Composable () -> Unit = {
        Text(
            text = "Поддержка",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val checkRetryLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Повторить")
    }
    internal val paywallRefreshLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Обновить")
    }

    /**
     * Shows the expected layout of an access code while the input field is empty. It is only a
     * hint and is never submitted.
     */
    internal val accessCodePlaceholder: @Composable () -> Unit = {
        Text(text = "FLOW-XXXX-XXXX-XXXX")
    }
    internal val activateLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Активировать")
    }
    internal val backLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Назад")
    }
    /**
     * Modifier.weight(1f) is only reachable because the receiver is RowScope. It stretches the
     * caption over all remaining width, which pushes the faint labelSmall text to the far end of
     * the same row.
     */
    internal val changeLocationLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Сменить локацию", Modifier.weight(1f))
        Text("Скоро", color = Brand.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
    internal val disconnectLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Отключить")
    }
    internal val connectLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Подключить")
    }
    /**
     * This caption is the same as paywallRefreshLabel, but it is kept as a separate value.
     */
    internal val accountRefreshLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Обновить")
    }
    internal val copyLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Скопировать")
    }
    internal val shareLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Поделиться")
    }

    internal val referrerCodeLabel: @Composable () -> Unit = {
        Text(text = "Код пригласившего")
    }
    internal val attachReferrerLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Привязать")
    }
    internal val gotItLabel: @Composable (RowScope.() -> Unit) = {
        BtnText("Понятно")
    }
}
