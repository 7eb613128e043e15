/*
 * Keeps every tunnel as "<name>.conf" in the app's private files and mirrors them in a list. The
 * list is loaded lazily on first access and then kept in step by create and delete. Tunnel states
 * go through one VpnDevice.
 */
package com.wireguard.android.model

import android.content.Context
import backend.TunnelState
import backend.VpnDevice
import config.Config
import config.ConfigParser
import settings.SettingsStore

/**
 * Keeps the tunnels, each as a config file in the app's files.
 */
class TunnelManager(private val context: Context) {
    val device = VpnDevice()
    private var lastUsedTunnel: ObservableTunnel? = null
    private val tunnelList: MutableList<ObservableTunnel> by lazy {
        // Files are sorted by name, so "b.conf", "a.conf" and "x.txt" give tunnels a and b in that
        // order; a file that fails to parse makes this first access throw.
        context.fileList().filter { it.endsWith(".conf") }.sorted().mapTo(ArrayList()) { file ->
            ObservableTunnel(this, file.removeSuffix(".conf"), context.openFileInput(file).bufferedReader().use(ConfigParser::parse))
        }
    }

    fun getTunnels(): List<ObservableTunnel> = tunnelList

    fun create(name: String, config: Config): ObservableTunnel {
        // MODE_PRIVATE replaces any existing file of the same name.
        context.openFileOutput("$name.conf", Context.MODE_PRIVATE).use { it.write(config.toString().toByteArray()) }
        SettingsStore.getInstance()?.run {
            // A key missing from the Interface section is stored as an empty string.
            putString("PROTECTED_address", config.interfaceValues["Address"] ?: "")
            putString("PROTECTED_dns", config.interfaceValues["DNS"] ?: "")
        }
        // Creating the same name twice replaces the older entry instead of adding a duplicate.
        tunnelList.removeAll { it.name == name }
        return ObservableTunnel(this, name, config).also { tunnelList.add(it) }
    }

    fun delete(tunnel: ObservableTunnel) {
        // The tunnel is brought down before its file and list entry are removed.
        setTunnelState(tunnel, TunnelState.DOWN)
        context.deleteFile("${tunnel.name}.conf")
        tunnelList.remove(tunnel)
    }

    fun setLastUsedTunnel(tunnel: ObservableTunnel) {
        lastUsedTunnel = tunnel
    }

    fun setTunnelState(tunnel: ObservableTunnel, state: TunnelState): TunnelState {
        tunnel.state = device.setState(tunnel.name, state)
        return tunnel.state
    }
}
