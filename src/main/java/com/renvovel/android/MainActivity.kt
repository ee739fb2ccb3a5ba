/*
 * Hosts the Compose UI and implements VpnHost. Connecting first asks the system for VPN consent if
 * needed and then starts AwgVpnService as a foreground service; stopping sends the service an
 * ACTION_STOP intent. onStart and onStop mirror the activity's visibility into UiVisibility.
 */
package com.renvovel.android

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.renvovel.android.bg.AwgVpnService

/** Точка входа: экраны приложения и запуск/остановка VPN-сервиса. */
class MainActivity : ComponentActivity(), VpnHost {

    /**
     * The launcher is registered as a field because registerForActivityResult must be called
     * before the activity reaches STARTED. A refusal puts the status into ERROR with a message.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startService()
        else VpnStatus.set(VpnState.ERROR, "нет разрешения на VPN")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FlavorTheme { FlavorApp(host = this) } }
    }

    override fun onStart() {
        super.onStart()
        UiVisibility.visible.value = true
    }

    override fun onStop() {
        UiVisibility.visible.value = false
        super.onStop()
    }

    override fun startConnectFlow() {
        // VpnService.prepare returns null once consent has already been given, so the service
        // starts at once.
        val ask = VpnService.prepare(this)
        if (ask != null) consent.launch(ask) else startService()
    }

    override fun stopVpn() {
        startService(Intent(this, AwgVpnService::class.java).setAction(AwgVpnService.ACTION_STOP))
    }

    private fun startService() {
        ContextCompat.startForegroundService(this, Intent(this, AwgVpnService::class.java))
    }
}
