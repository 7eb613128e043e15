/*
 * Opens MainActivity with ACTION_VIEW on .conf, .zip and other files and checks the toast text and
 * the stored tunnels. Tunnels are read back through a fresh TunnelManager, which loads them from
 * the .conf files, so the checks prove the imports were saved to disk and not just kept in memory.
 */
package com.wireguard.android.activity

import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import com.wireguard.android.Application
import com.wireguard.android.model.TunnelManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = Application.get()
    /**
     * The leading comment line and the blank line check that the parser skips both.
     */
    private val conf = "# office\n[Interface]\nPrivateKey = aGVsbG8=\nAddress = 10.8.0.5/24\nDNS = 10.8.0.1\n\n" +
        "[Peer]\nPublicKey = cGVlcg==\nEndpoint = vpn.example.com:51820\n"

    private fun open(file: File): MainActivity {
        // ACTION_VIEW with a data URI sends MainActivity into its import path.
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun zip(name: String, vararg entries: Pair<String, String>) = File(app.cacheDir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (entry, text) ->
                zip.putNextEntry(ZipEntry(entry))
                zip.write(text.toByteArray())
            }
        }
    }

    @Test
    fun confFileOpenedWithAppIsImportedAndKept() {
        val activity = open(File(app.cacheDir, "office.conf").apply { writeText(conf) })
        assertEquals("Imported 1 of 1 tunnels", ShadowToast.getTextOfLatestToast().toString())
        val fragment = activity.supportFragmentManager.fragments.single() as MainFragmentNew
        assertEquals("10.8.0.5/24", fragment.findPreference<Preference>("address")!!.summary.toString())

        // A fresh manager lists the tunnel only if its file was written.
        val kept = TunnelManager(app).getTunnels().single()
        assertEquals("office", kept.name)
        // The peer values come back from the rewritten file, which shows that Config.toString
        // output parses again.
        assertEquals("cGVlcg==", kept.config.peers[0].publicKey)
        assertEquals("vpn.example.com:51820", kept.config.peers[0].values["Endpoint"])
    }

    @Test
    fun zipImportsEachConfigAndReportsBrokenOne() {
        // A directory in an entry name is dropped, so "dir/a.conf" gives tunnel a; readme.txt is
        // skipped, and the broken c.conf counts toward the total of 3 as its own error line.
        open(zip("all.zip", "dir/a.conf" to conf, "b.conf" to conf, "readme.txt" to "x", "c.conf" to "[Interface]\nnot a line\n"))
        assertEquals(
            "Imported 2 of 3 tunnels\nUnable to import tunnel: Invalid line in config: not a line",
            ShadowToast.getTextOfLatestToast().toString()
        )
        assertEquals(listOf("a", "b"), TunnelManager(app).getTunnels().map { it.name })
    }

    @Test
    fun filesThatHoldNoTunnelAreReported() {
        // The first two fail before any config is parsed and show a single error line with no
        // count; peer.conf parses to an error, so it is reported as 0 of 1.
        val cases = mapOf(
            File(app.cacheDir, "notes.txt").apply { writeText(conf) } to "Unable to import tunnel: File must be .conf or .zip",
            zip("empty.zip", "readme.txt" to "x") to "Unable to import tunnel: No configuration files found in zip archive",
            File(app.cacheDir, "peer.conf").apply { writeText("[Peer]\nPublicKey = cGVlcg==\n") } to "Imported 0 of 1 tunnels\nUnable to import tunnel: Config has no [Interface] section",
        )
        cases.forEach { (file, text) ->
            open(file)
            assertEquals(text, ShadowToast.getTextOfLatestToast().toString())
        }
        // None of the three files left a tunnel behind.
        assertEquals(0, Application.tunnelManager().getTunnels().size)
    }
}
