/*
 * Turns a config, or a content URI holding one, into a stored tunnel through the tunnel manager.
 * It also builds the localized text that reports how an import went and passes that text to a
 * callback.
 */
package app.license

import android.content.ContentResolver
import android.net.Uri
import com.gears42.vpntunnel.R
import com.wireguard.android.Application
import com.wireguard.android.model.ObservableTunnel
import config.Config
import config.ConfigParser

fun importTunnel(name: String, config: Config): ObservableTunnel = Application.tunnelManager().create(name, config)

fun importTunnelFromUri(name: String, contentResolver: ContentResolver, uri: Uri): ObservableTunnel {
    // requireNotNull throws IllegalArgumentException when the resolver cannot open the URI; use
    // closes the reader, which parse itself leaves open.
    val config = requireNotNull(contentResolver.openInputStream(uri)).bufferedReader().use(ConfigParser::parse)
    return importTunnel(name, config)
}

/**
 * Tells how many tunnels were imported, of how many, and each error.
 */
fun reportImportedTunnels(tunnels: List<ObservableTunnel>, throwables: List<Throwable>, cb: (CharSequence) -> Unit) {
    // The total counts failures as well, so 2 tunnels and 1 throwable give "Imported 2 of 3
    // tunnels", followed by one error line for each throwable.
    val text = StringBuilder(Application.get().getString(R.string.import_result, tunnels.size, tunnels.size + throwables.size))
    throwables.forEach { text.append('\n').append(importError(it)) }
    cb(text)
}

fun reportImportError(throwable: Throwable, cb: (CharSequence) -> Unit) = cb(importError(throwable))

/**
 * Falls back to toString when the throwable has no message.
 */
private fun importError(throwable: Throwable): String =
    Application.get().getString(R.string.import_error, throwable.message ?: throwable.toString())
