/*
 * Ties a PaidController's lifetime to a Compose effect, closing it on disposal.
 */
package com.renvovel.android

import androidx.compose.runtime.DisposableEffectResult
import com.renvovel.android.paid.PaidController

class PaidControllerDisposable(private val ctl: PaidController) : DisposableEffectResult {
    override fun dispose() = ctl.close()
}
