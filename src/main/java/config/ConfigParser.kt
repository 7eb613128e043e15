package config

import java.io.BufferedReader

class Peer(val values: Map<String, String>) {
    val publicKey: String? get() = values["PublicKey"]
}

/**
 * A tunnel config: the [Interface] section's values and the peers.
 */
class Config(val interfaceValues: Map<String, String>, val peers: List<Peer>) {
    /**
     * The config file's text, which ConfigParser reads back.
     */
    override fun toString(): String = section("Interface", interfaceValues) + peers.joinToString("") { section("Peer", it.values) }

    private fun section(name: String, values: Map<String, String>) =
        "[$name]\n" + values.entries.joinToString("") { "${it.key} = ${it.value}\n" }
}

object ConfigParser {
    /**
     * Reads a config up to the end of the stream, without closing it: a zip's entries share one reader.
     */
    fun parse(reader: BufferedReader): Config {
        var iface: MutableMap<String, String>? = null
        val peers = ArrayList<Peer>()
        var section: MutableMap<String, String>? = null
        while (true) {
            val line = (reader.readLine() ?: break).substringBefore('#').trim()
            when {
                line.isEmpty() -> {}
                line.equals("[Interface]", true) -> {
                    section = LinkedHashMap()
                    iface = section
                }
                line.equals("[Peer]", true) -> {
                    section = LinkedHashMap()
                    peers.add(Peer(section))
                }
                section != null && '=' in line -> section[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
                else -> throw IllegalArgumentException("Invalid line in config: $line")
            }
        }
        return Config(iface ?: throw IllegalArgumentException("Config has no [Interface] section"), peers)
    }
}
