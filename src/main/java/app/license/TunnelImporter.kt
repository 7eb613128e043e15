/*
 * Imports tunnel configs from a content Uri holding either one .conf file or a .zip of them. It
 * takes the name from the display name or the last path segment, trims it after the first slash,
 * and picks zip or single-file handling by extension. Each config is imported in its own async
 * job, and the tunnels and errors are then reported through cb on the main thread. Any throw in
 * the body goes to reportImportError instead.
 */
package app.license

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.gears42.vpntunnel.R
import com.wireguard.android.Application
import com.wireguard.android.model.ObservableTunnel
import config.ConfigParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun importTunnels(scope: CoroutineScope, contentResolver: ContentResolver, data: Uri, cb: (CharSequence) -> Unit) {
    val context = Application.get().applicationContext

    try {
        // Try to determine the file name via OpenableColumns.DISPLAY_NAME
        var name = contentResolver.query(data, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else ""
        } ?: ""
        if (name.isEmpty()) name = Uri.decode(data.lastPathSegment)
        // Strip off '/' and anything up to it
        val slash = name.indexOf('/')
        if (slash >= 0) {
            // A name ending in its first slash, such as "dir/", has nothing left after trimming,
            // so it is rejected.
            if (slash >= name.length - 1) throw IllegalArgumentException(context.getString(R.string.illegal_filename_error, name))
            // Only the first slash is cut, so "a/b/c.conf" becomes "b/c.conf".
            name = name.substring(slash + 1)
        }

        val isZip = name.lowercase().endsWith(".zip")
        if (name.lowercase().endsWith(".conf")) {
            // "wg0.conf" becomes the tunnel name "wg0".
            name = name.substring(0, name.length - ".conf".length)
        } else if (!isZip) {
            throw IllegalArgumentException(context.getString(R.string.bad_extension_error))
        }

        val tunnelFileImportResultList = ArrayList<Deferred<ObservableTunnel?>>()
        val throwables = ArrayList<Throwable>()

        if (isZip) {
            ZipInputStream(contentResolver.openInputStream(data)).use { zipInputStream ->
                val reader = BufferedReader(InputStreamReader(zipInputStream, StandardCharsets.UTF_8))
                while (true) {
                    val entry: ZipEntry = zipInputStream.nextEntry ?: break
                    var entryName = entry.name
                    run {
                        val s = entryName.indexOf('/')
                        // Drops the leading folder of an entry unless the slash is its last
                        // character.
                        if (s >= 0 && s < entryName.length - 1) entryName = entryName.substring(s + 1)
                    }
                    if (!entryName.lowercase().endsWith(".conf")) continue
                    val parsed = try {
                        // The reader wraps the zip stream, so it reads only the entry just opened
                        // by nextEntry.
                        ConfigParser.parse(reader).let { config -> entryName.to(config) }
                    } catch (e: Throwable) {
                        throwables.add(e)
                        null
                    }
                    if (parsed != null) {
                        // The case-insensitive check above ensures the last five characters are
                        // the extension, so "VPN.CONF" gives "VPN".
                        val importName = parsed.first.substring(0, parsed.first.length - ".conf".length)
                        // With SupervisorJob as parent, a failing import does not cancel the scope
                        // or the other imports, and its exception surfaces at await.
                        tunnelFileImportResultList.add(scope.async(SupervisorJob()) { importTunnel(importName, parsed.second) })
                    }
                }
            }
        } else {
            tunnelFileImportResultList.add(scope.async(SupervisorJob()) { importTunnelFromUri(name, contentResolver, data) })
        }

        if (tunnelFileImportResultList.isEmpty()) {
            // A single parse error is rethrown as is, while several errors with no jobs fall
            // through and are reported with an empty result.
            if (throwables.size == 1) throw throwables[0]
            if (throwables.isEmpty()) throw IllegalArgumentException(context.getString(R.string.no_configs_error))
        }

        // Failed imports are collected as throwables instead of aborting the rest
        val result = ArrayList<ObservableTunnel>()
        for (t in tunnelFileImportResultList) {
            try {
                // A null result adds no tunnel, and a failed job adds its exception to throwables.
                t.await()?.let { result.add(it) }
            } catch (e: Throwable) {
                throwables.add(e)
            }
        }

        withContext(Dispatchers.Main.immediate) {
            reportImportedTunnels(result, throwables, cb)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main.immediate) {
            reportImportError(e, cb)
        }
    }
}
