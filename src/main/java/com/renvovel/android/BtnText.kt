/*
 * Renders a button caption as Text in the theme's labelLarge style at semi-bold weight, so every
 * button label looks the same.
 */
package com.renvovel.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Подпись кнопки в общем стиле. */
@Composable
fun BtnText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}
