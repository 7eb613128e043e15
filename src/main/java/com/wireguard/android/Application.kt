/*
 * Creates the process-wide objects: it sets the static instance first, then SettingsStore, then
 * the TunnelManager. The companion accessors read these objects, so they throw
 * UninitializedPropertyAccessException if called before onCreate.
 */
package com.wireguard.android

import com.wireguard.android.model.TunnelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import settings.SettingsStore

/**
 * Creates what the app shares: the settings, the tunnel manager and one coroutine scope.
 */
class Application : android.app.Application() {
    /**
     * SupervisorJob lets one child fail without cancelling its siblings; the children run on the
     * main thread.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Returns the same scope as coroutineScope.
     */
    val i: CoroutineScope get() = coroutineScope
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        SettingsStore.instance = SettingsStore(this)
        tunnelManager = TunnelManager(this)
    }

    companion object {
        private lateinit var instance: Application

        fun get(): Application = instance

        fun tunnelManager(): TunnelManager = instance.tunnelManager
    }
}
