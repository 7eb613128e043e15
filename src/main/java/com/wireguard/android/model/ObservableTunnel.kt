/*
 * One named tunnel with its parsed config and its last known state. It passes state changes and
 * statistics requests to its manager's VpnDevice.
 */
package com.wireguard.android.model

import backend.Statistics
import backend.TunnelState
import config.Config

class ObservableTunnel(private val manager: TunnelManager, val name: String, val config: Config) {
    var state: TunnelState = TunnelState.DOWN
        /**
         * Only code in this module can set the state; TunnelManager.setTunnelState stores here
         * whatever the device reports.
         */
        internal set

    suspend fun setStateAsync(state: TunnelState): TunnelState = manager.setTunnelState(this, state)

    suspend fun getStatisticsAsync(): Statistics = manager.device.getStatistics(name, config)
}
