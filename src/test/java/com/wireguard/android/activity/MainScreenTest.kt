/*
 * Drives the main screen's preferences under Robolectric. It checks that the interface summary
 * follows the first tunnel, that the switch moves the tunnel between UP and DOWN with and without
 * VPN consent, and that the transfer and handshake rows follow the counters recorded on the
 * VpnDevice. The same key serves as the peer's PublicKey and as the key record uses, so
 * getStatistics finds the recorded counters.
 */
package com.wireguard.android.activity

import android.app.Activity
import android.net.VpnService
import android.os.Looper
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import backend.PeerStats
import backend.TunnelState
import com.wireguard.android.Application
import config.ConfigParser
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val key = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg="

    private fun addTunnel() = Application.tunnelManager().create(
        "home",
        ConfigParser.parse("[Interface]\nAddress = 10.0.0.2/32\nDNS = 1.1.1.1\n[Peer]\nPublicKey = $key\n".reader().buffered())
    )

    private fun start(): MainFragmentNew {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.supportFragmentManager.fragments.single() as MainFragmentNew
    }

    /**
     * Throws if the key is missing, so a renamed preference fails the test.
     */
    private fun MainFragmentNew.pref(key: String): Preference = findPreference(key)!!

    @Test
    fun startShowsSwitchAndInterfaceOfFirstTunnel() {
        // With no tunnel, only the switch is there to use; the interface and transfer rows are
        // hidden.
        val empty = start()
        assertTrue(empty.pref("enable_tunnel_switch") is SwitchPreference)
        assertFalse(empty.pref("interface").isVisible)
        assertFalse(empty.pref("transfer").isVisible)

        addTunnel()
        // The activity is built again because the screen reads the tunnel when it starts.
        val screen = start()
        assertTrue(screen.pref("interface").isVisible)
        assertEquals("10.0.0.2/32", screen.pref("address").summary.toString())
        assertEquals("1.1.1.1", screen.pref("dns").summary.toString())
    }

    @Test
    fun switchSetsTunnelUpAndDownWhenConsentIsHeld() {
        // With a null prepare result, VpnService.prepare reports consent as already held, so
        // clicking goes straight to the device.
        ShadowVpnService.setPrepareResult(null)
        val tunnel = addTunnel()
        val switch = start().pref("enable_tunnel_switch")
        switch.performClick()
        assertEquals(TunnelState.UP, tunnel.state)
        switch.performClick()
        assertEquals(TunnelState.DOWN, tunnel.state)
    }

    @Test
    fun consentGrantedKeepsSwitchOnAndRefusedTurnsItOff() {
        val tunnel = addTunnel()
        val screen = start()
        val switch = screen.pref("enable_tunnel_switch") as SwitchPreference
        val activity = shadowOf(screen.requireActivity())
        switch.performClick()
        // Without that setting, the click starts the consent activity that VpnService.prepare
        // names, and the test answers it by hand.
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(VpnService.prepare(screen.requireContext())!!.component, request.component)
        activity.receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(switch.isChecked)
        assertEquals(TunnelState.UP, tunnel.state)

        // The first click brings the tunnel down; the second asks for consent again, and refusing
        // it leaves the switch off and the tunnel DOWN.
        switch.performClick()
        switch.performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(switch.isChecked)
        assertEquals(TunnelState.DOWN, tunnel.state)
    }

    @Test
    fun statisticsOfUpTunnelShownEachSecond() {
        ShadowVpnService.setPrepareResult(null)
        addTunnel()
        val screen = start()
        screen.pref("enable_tunnel_switch").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Counters that are all zero keep both rows hidden.
        assertFalse(screen.pref("transfer").isVisible)
        assertFalse(screen.pref("handshake").isVisible)

        val device = Application.tunnelManager().device
        // 2048 bytes divided by 1024 gives 2.00 KiB, and 3 * 1048576 divided by 1024 twice gives
        // 3.00 MiB; a handshake 5000 ms in the past reads as some seconds ago.
        device.record("home", key, PeerStats(2048, 3 * 1048576, System.currentTimeMillis() - 5000))
        // Idling one second lets the screen's next refresh pick up the new counters.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(screen.pref("transfer").isVisible)
        assertEquals("rx: 2.00 KiB, tx: 3.00 MiB", screen.pref("transfer").summary.toString())
        assertTrue(screen.pref("handshake").isVisible)
        assertTrue(screen.pref("handshake").summary.toString().endsWith("seconds ago"))

        // Setting the counters back to zero hides both rows again on the next refresh.
        device.record("home", key, PeerStats(0, 0, 0))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(screen.pref("transfer").isVisible)
        assertFalse(screen.pref("handshake").isVisible)
    }
}
