// Stand-in for the VPN device: the tunnel engine behind Android's VpnService, which can't run here.
// It keeps each tunnel's state and counters for each peer of the tunnel's config; no packet moves
// here, so the counters stay zero until record() is called.
package backend

import config.Config

class PeerStats(val rxBytes: Long, val txBytes: Long, val latestHandshakeEpochMillis: Long)

class Statistics(val peerStats: Map<String, PeerStats>)

class VpnDevice {
    private val states = HashMap<String, TunnelState>()
    private val counters = HashMap<String, PeerStats>()

    fun setState(tunnelName: String, state: TunnelState): TunnelState {
        states[tunnelName] = state
        return state
    }

    /**
     * Records traffic of a tunnel's peer, as the engine would count it.
     */
    fun record(tunnelName: String, publicKey: String, stats: PeerStats) {
        counters["$tunnelName/$publicKey"] = stats
    }

    fun getStatistics(tunnelName: String, config: Config): Statistics =
        Statistics(config.peers.mapNotNull { it.publicKey }.associateWith {
            counters["$tunnelName/$it"] ?: PeerStats(0, 0, 0)
        })
}
