// Stand-in for the managing MDM licence server (deviceservices.ashx), which can't be had here.
// As a licence server's stand-in it always refuses: a POST of an Admission / GetCurrentSettings
// request with a DeviceID is answered with no licence (no VPNLicenseExpiryDate); a malformed request
// gets an error status. It listens on 127.0.0.1, on a free port.
package server

import com.sun.net.httpserver.HttpServer
import java.io.StringReader
import java.net.InetSocketAddress
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class LicenseServerStandIn : AutoCloseable {
    /** The DeviceID of each request answered. */
    val deviceIds = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/Windows"

    init {
        server.createContext("/deviceservices.ashx") { exchange ->
            val fields = try {
                elements(exchange.requestBody.bufferedReader().readText())
            } catch (e: Exception) {
                emptyMap()
            }
            val deviceId = fields["DeviceID"].orEmpty()
            val ok = exchange.requestMethod == "POST" && exchange.requestURI.path == "/deviceservices.ashx" &&
                fields["MsgType"] == "Admission" && fields["SubMsgType"] == "GetCurrentSettings" && deviceId.isNotEmpty()
            val answer = if (ok) {
                deviceIds.add(deviceId)
                "<Response><MsgType>Admission</MsgType><SubMsgType>GetCurrentSettings</SubMsgType>" +
                    "<DeviceID>$deviceId</DeviceID></Response>"
            } else {
                "<Response><Error>Bad request</Error></Response>"
            }
            exchange.sendResponseHeaders(if (ok) 200 else 400, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
    }

    /** The text of each element of the request, by its name. */
    private fun elements(xml: String): Map<String, String> {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(xml))
        val fields = HashMap<String, String>()
        var name = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> name = parser.name
                XmlPullParser.TEXT -> if (!parser.isWhitespace) fields[name] = parser.text.trim()
            }
        }
        return fields
    }

    override fun close() = server.stop(0)
}
