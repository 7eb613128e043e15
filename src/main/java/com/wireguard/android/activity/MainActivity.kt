/*
 * Shows the main fragment and starts the license update. When the activity is opened with
 * ACTION_VIEW and a data URI, it imports tunnels from that URI, shows the result as a toast and
 * then refreshes the fragment's interface summary.
 */
package com.wireguard.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.license.LicenseUpdateCoroutine
import app.license.importTunnels
import kotlinx.coroutines.launch

/**
 * Shows the tunnel status; opened with a .conf or .zip file, imports its tunnels.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a restore the fragment manager brings back the fragment itself, so the license update
        // and the import do not run again.
        if (savedInstanceState != null) return
        val fragment = MainFragmentNew()
        // commitNow attaches the fragment synchronously, so the import coroutine below can update
        // it.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        // lifecycleScope cancels this job when the activity is destroyed.
        lifecycleScope.launch { LicenseUpdateCoroutine() }
        val uri = intent.data
        if (intent.action == Intent.ACTION_VIEW && uri != null) {
            lifecycleScope.launch {
                importTunnels(lifecycleScope, contentResolver, uri) {
                    Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show()
                }
                // Runs after importTunnels returns, so the summary shows the imported tunnel's
                // address.
                fragment.updateInterfaceSummary(fragment)
            }
        }
    }
}
