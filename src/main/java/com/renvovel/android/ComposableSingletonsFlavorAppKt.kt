package com.renvovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/**
 * Each value is a composable that captures no state, so one instance lives here and is reused on
 * every recomposition. Labels are fixed Russian strings, so changing one changes every screen that
 * uses that value.
 */
internal object ComposableSingletonsFlavorAppKt {

    /**
     * The RowScope receiver marks these as button content slots, and BtnText supplies the label
     * style.
     */
    internal val `lambda-221752843`: @Composable (RowScope.() -> Unit) = {
        BtnText("Продлить")
    }
    internal val `lambda-2079528534`: @Composable (RowScope.() -> Unit) = {
        BtnText("Отвязать")
    }
    internal val `lambda--80209617`: @Composable (RowScope.() -> Unit) = {
        BtnText("Открыть снова")
    }
    internal val `lambda--652456783`: @Composable (RowScope.() -> Unit) = {
        BtnText("Отмена")
    }
    internal val `lambda--1134630361`: @Composable (RowScope.() -> Unit) = {
        BtnText("Добавить устройство")
    }
    /**
     * This repeats the label of a later value but is a separate value, so editing one leaves the
     * other unchanged.
     */
    internal val `lambda-1655214763`: @Composable (RowScope.() -> Unit) = {
        BtnText("Повторить")
    }
    internal val `lambda--567742908`: @Composable (RowScope.() -> Unit) = {
        BtnText("Написать")
    }
    /**
     * Each icon and label pair below uses the same word, so screen readers announce what the label
     * shows.
     */
    internal val `lambda--733365649`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_shield),
            contentDescription = "VPN"
        )
    }

    internal val `lambda--1537589390`: @Composable () -> Unit = {
        Text(
            text = "VPN",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val `lambda-82931992`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add),
            contentDescription = "Серверы"
        )
    }

    internal val `lambda-318030171`: @Composable () -> Unit = {
        Text(
            text = "Серверы",
            style = MaterialTheme.typography.labelSmall
        )
    }
    internal val `lambda--900061385`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_lifebuoy),
            contentDescription = "Поддержка"
        )
    }

    internal val `lambda--664963206`: @Composable () -> Unit = {
        Text(
            text = "Поддержка",
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val `lambda-1480617744`: @Composable (RowScope.() -> Unit) = {
        BtnText("Повторить")
    }
    internal val `lambda--1805607023`: @Composable (RowScope.() -> Unit) = {
        BtnText("Обновить")
    }

    /**
     * Shows the expected access-code format. Keep it in step with the format quoted in the server
     * help text.
     */
    internal val `lambda-1244871550`: @Composable () -> Unit = {
        Text(text = "FLOW-XXXX-XXXX-XXXX")
    }
    internal val `lambda--476932780`: @Composable (RowScope.() -> Unit) = {
        BtnText("Активировать")
    }
    internal val `lambda--1861130514`: @Composable (RowScope.() -> Unit) = {
        BtnText("Назад")
    }
    /**
     * weight(1f) needs the RowScope receiver. It lets the button label take the free width and
     * pushes the "Скоро" tag to the end of the row.
     */
    internal val `lambda--1137840081`: @Composable (RowScope.() -> Unit) = {
        BtnText("Сменить локацию", Modifier.weight(1f))
        Text("Скоро", color = Brand.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
    internal val `lambda-1265499811`: @Composable (RowScope.() -> Unit) = {
        BtnText("Отключить")
    }
    internal val `lambda-2119504044`: @Composable (RowScope.() -> Unit) = {
        BtnText("Подключить")
    }
    internal val `lambda-681002250`: @Composable (RowScope.() -> Unit) = {
        BtnText("Обновить")
    }
    internal val `lambda--247710522`: @Composable (RowScope.() -> Unit) = {
        BtnText("Скопировать")
    }
    internal val `lambda-194767364`: @Composable (RowScope.() -> Unit) = {
        BtnText("Поделиться")
    }

    internal val `lambda-817733750`: @Composable () -> Unit = {
        Text(text = "Код пригласившего")
    }
    internal val `lambda--399868386`: @Composable (RowScope.() -> Unit) = {
        BtnText("Привязать")
    }
    internal val `lambda-338096433`: @Composable (RowScope.() -> Unit) = {
        BtnText("Понятно")
    }
}
