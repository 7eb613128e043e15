/*
 * Shows the first tunnel's on/off switch, its address and DNS summaries, and live transfer and
 * handshake figures as a preference screen. onCreatePreferences inflates the layout, and
 * onViewCreated looks up the rows by key, hides the statistics rows and wires the switch. onResume
 * fills the interface summaries and starts a loop that refreshes statistics about once a second
 * until onPause clears the resumed flag. The tunnel field is set by a coroutine inside
 * updateInterfaceSummary, so switch clicks only change the tunnel once that coroutine has run.
 */
package com.wireguard.android.activity

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import backend.TunnelState
import com.gears42.vpntunnel.R
import com.wireguard.android.Application
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.model.TunnelManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import settings.SettingsStore
import ui.formatHtml
import util.StatsFormatter

/**
 * Displays current tunnel status.
 */
class MainFragmentNew : PreferenceFragmentCompat() {


    //region Variables
    private var transferScreen: PreferenceScreen? = null
    private var handshakeScreen: PreferenceScreen? = null
    private var transferDivider: PreferenceCategory? = null
    private var handshakeDivider: PreferenceCategory? = null
    private var tunnelSwitch: SwitchPreference? = null
    private var addressScreen: PreferenceScreen? = null
    private var dnsScreen: PreferenceScreen? = null
    private var tunnel: ObservableTunnel?= null
    private var tunnelEnabled: Boolean? = null
    /**
     * Polling loop condition: onPause sets it false, and the loop started in onResume stops at its
     * next check after the current one-second delay.
     */
    private var resumed = true

    /**
     * Registered while the fragment is constructed, as registerForActivityResult requires. On
     * approval the tunnel is brought up; on refusal the switch is flipped back, undoing the check
     * the user just made.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> lifecycleScope.launch { tunnel?.setStateAsync(TunnelState.UP) }
                else -> tunnelSwitch?.isChecked = !tunnelSwitch!!.isChecked
            }
        }
    //endregion

    private fun hideStatistics() {
        transferScreen?.isVisible = false
        transferDivider?.isVisible = false
        handshakeScreen?.isVisible = false
        handshakeDivider?.isVisible = false
    }

    /**
     * Reads only the first tunnel, and only while the fragment is resumed and that tunnel is UP;
     * otherwise it returns and leaves the rows as they were. Any exception while fetching or
     * reading statistics hides all four statistics rows.
     */
    private suspend fun updateStatistics() {
        val tunnelManager: TunnelManager = Application.tunnelManager()

        val tunnels = tunnelManager.getTunnels()
        if (tunnels.isEmpty())
            return
        val tunnel = tunnels[0]
        if (!isResumed || tunnel.state != TunnelState.UP)
            return
        try {
            tunnelManager.setLastUsedTunnel(tunnel)
            val statistics = tunnel.getStatisticsAsync()
            // Statistics are shown for the first peer of the tunnel only
            val publicKey = tunnel.config.peers.get(0).publicKey ?: return

            // Statistics are keyed by peer public key; a peer with no entry hides both rows.
            val peer = statistics.peerStats[publicKey]
            // && binds tighter than ||, so the transfer row hides only when the peer is missing or
            // both counters are zero; for example rx 0 and tx 512 still shows the row.
            if (peer == null || peer.rxBytes == 0L && peer.txBytes == 0L) {
                transferScreen?.isVisible = false
                transferDivider?.isVisible = false
            } else {
                transferScreen?.summary = requireContext().getString(
                    R.string.transfer_rx_tx,
                    StatsFormatter.formatBytes(peer.rxBytes),
                    StatsFormatter.formatBytes(peer.txBytes)
                )
                transferScreen?.isVisible = true
                transferDivider?.isVisible = true
            }

            // A zero handshake time is treated as no handshake yet, so the row stays hidden.
            if (peer == null || peer.latestHandshakeEpochMillis == 0L) {
                handshakeScreen?.isVisible = false
                handshakeDivider?.isVisible = false
            } else {
                handshakeScreen?.summary =
                    StatsFormatter.formatDuration(peer.latestHandshakeEpochMillis)
                handshakeScreen?.isVisible = true
                handshakeDivider?.isVisible = true
            }
        } catch (e: Throwable) {
            hideStatistics()
        }
    }

    /**
     * Works on the instance passed in rather than on this. The address and DNS summaries are read
     * at once from SettingsStore, creating its instance if none exists; a missing key yields an
     * empty summary.
     */
    fun updateInterfaceSummary(mfn: MainFragmentNew) {
        val category: PreferenceCategory? = mfn.preferenceScreen.findPreference("interface")
        // Runs in the application's coroutine scope, which is not tied to this fragment's
        // lifecycle. Main.immediate starts it at once when already on the main thread. It sets the
        // tunnel used by the switch and hides the interface category when there are no tunnels.
        Application.get().coroutineScope.launch(Dispatchers.Main.immediate) {
            val tunnels = Application.tunnelManager().getTunnels()
            mfn.tunnel = if (tunnels.isEmpty()) null else tunnels[0]
            category?.isVisible = mfn.tunnel != null
        }

        mfn.addressScreen?.run {
            if (SettingsStore.instance == null) {
                SettingsStore.instance = SettingsStore(Application.get())
            }
            summary = formatHtml(SettingsStore.instance?.getString("PROTECTED_address", "") ?: "")
        }
        mfn.dnsScreen?.run {
            if (SettingsStore.instance == null) {
                SettingsStore.instance = SettingsStore(Application.get())
            }
            summary = formatHtml(SettingsStore.instance?.getString("PROTECTED_dns", "") ?: "")
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        updateInterfaceSummary(this)
        // Each resume starts a new loop in lifecycleScope.
        lifecycleScope.launch {
            while (resumed) {
                updateStatistics()
                delay(1000)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val screen: PreferenceScreen = preferenceScreen
        transferScreen = screen.findPreference("transfer")
        handshakeScreen = screen.findPreference("handshake")
        transferDivider = screen.findPreference("transfer_div")
        handshakeDivider = screen.findPreference("handshake_div")
        addressScreen = screen.findPreference("address")
        dnsScreen = screen.findPreference("dns")


        // The statistics rows stay hidden until updateStatistics finds data to show.
        handshakeScreen?.isVisible = false
        handshakeDivider?.isVisible = false
        transferScreen?.isVisible = false
        transferDivider?.isVisible = false

        tunnelSwitch = screen.findPreference("enable_tunnel_switch")
        val interfaceCategory: PreferenceCategory? = screen.findPreference("interface")

        // The listener runs after SwitchPreference has toggled itself, so isChecked already holds
        // the new value. Returning true marks the click as handled.
        tunnelSwitch?.onPreferenceClickListener = Preference.OnPreferenceClickListener { clicked ->
            if (clicked !is SwitchPreference) return@OnPreferenceClickListener true

            lifecycleScope.launch {
                // Only turning the tunnel on asks for VPN permission. VpnService.prepare returns
                // null when permission is already held, and that null leads to the direct state
                // change below.
                val intent = if (clicked.isChecked) {
                    VpnService.prepare(requireContext())
                } else {
                    null
                }
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent)
                } else {
                    // Permission already granted
                    tunnel?.setStateAsync(TunnelState.of(clicked.isChecked))
                }
            }
            true
        }
    }


    /**
     * Inflates R.xml.vpn_main. A non-null rootKey makes the nested screen with that key the root,
     * and it throws IllegalArgumentException if that key is missing or does not name a
     * PreferenceScreen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val manager: PreferenceManager = preferenceManager
            ?: throw RuntimeException("This should be called after super.onCreate.")
        val screen: PreferenceScreen =
            manager.inflateFromResource(requireContext(), R.xml.vpn_main, null)
        var preference: Preference = screen

        if (rootKey != null) {
            preference =
                screen.findPreference<Preference>(rootKey)
                    ?: throw IllegalArgumentException("Preference object with key $rootKey is not a PreferenceScreen")
            if (preference !is PreferenceScreen) {
                throw IllegalArgumentException("Preference object with key $rootKey is not a PreferenceScreen")
            }
        }
        preferenceScreen = preference as PreferenceScreen
    }

    companion object {
        val INITIAL_STATE: Int = 0
    }
}
