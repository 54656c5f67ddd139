// Stand-in for the venue server: a small real HTTP server (JDK httpserver, JSON) on loopback. It
// serves one venue's menu file, prices orders from that menu (never from client prices), and keeps
// orders, assistance requests and their messages in memory.
// Run: mvn -q compile exec:java -Dexec.mainClass=stubs.venue.VenueServerKt -Dexec.classpathScope=compile -Dexec.args="stubs/venue/menu.json 8080"
package stubs.venue

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VenueServer(menuFile: File, port: Int = 0) {
    private class Failure(val code: Int, val error: String, message: String) : Exception(message)

    private val venue = JSONObject(menuFile.readText())
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val customers = mutableMapOf<String, String>()
    val orders = mutableListOf<JSONObject>()
    val requests = mutableMapOf<String, JSONObject>()
    val port: Int get() = http.address.port

    init {
        http.createContext("/") { ex ->
            val (code, json) = try {
                200 to route(ex)
            } catch (f: Failure) {
                f.code to JSONObject().put("error", f.error).put("message", f.message)
            }
            val bytes = json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun notFound(what: String): Nothing = throw Failure(404, "not_found", "Unknown $what")

    private fun lane(qr: String) = venue.getJSONObject("lanes").optString(qr).ifEmpty { notFound("QR code") }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path.trim('/').split('/')
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else JSONObject()
        return when {
            path.size == 2 && path[0] == "menu" -> JSONObject().put("venueName", venue.getString("venueName"))
                .put("target", lane(path[1])).put("categories", venue.getJSONArray("categories"))
            path == listOf("orders") -> order(body)
            path == listOf("assistance") -> {
                lane(body.getString("qr"))
                val id = "req_${requests.size + 1}"
                requests[id] = JSONObject(body.toString()).put("id", id).put("messages", JSONArray())
                JSONObject().put("id", id)
            }
            path.size == 3 && path[0] == "assistance" && path[2] == "messages" -> {
                val request = requests[path[1]] ?: notFound("request")
                request.getJSONArray("messages").put(body.getString("text"))
                JSONObject().put("id", path[1])
            }
            else -> notFound("path")
        }
    }

    private fun order(body: JSONObject): JSONObject {
        lane(body.getString("qr"))
        val key = venue.optString("publishableKey").ifEmpty {
            throw Failure(409, "payments_not_configured", "No payment keys for this venue")
        }
        val items = venue.getJSONArray("categories").objects().flatMap { it.getJSONArray("items").objects() }
        val subtotal = body.getJSONArray("lines").objects().sumOf { line ->
            val item = items.firstOrNull { it.getString("id") == line.getString("itemId") } ?: notFound("item")
            val mods = item.optJSONArray("modifierGroups")?.objects().orEmpty().flatMap { it.getJSONArray("modifiers").objects() }
            val ids = line.getJSONArray("modifierIds")
            val modCents = (0 until ids.length()).sumOf { i ->
                (mods.firstOrNull { it.getString("id") == ids.getString(i) } ?: notFound("modifier")).getInt("priceCents")
            }
            (item.getInt("priceCents") + modCents) * line.getInt("qty")
        }
        val tax = (subtotal * venue.getInt("taxBps") + 5000) / 10000
        val tip = body.getInt("tipCents")
        val n = orders.size + 1
        val token = body.getString("guestToken")
        val customer = if (body.getBoolean("withCustomer")) customers.getOrPut(token) { "cus_" + UUID.randomUUID() }
        else "cus_" + UUID.randomUUID()
        val order = JSONObject().put("orderId", "ord_$n").put("orderRef", "A%03d".format(n))
            .put("subtotalCents", subtotal).put("taxCents", tax).put("tipCents", tip)
            .put("totalCents", subtotal + tax + tip).put("publishableKey", key).put("customerId", customer)
            .put("ephemeralKeySecret", "ek_test_" + UUID.randomUUID())
            .put("paymentIntentClientSecret", "pi_${n}_secret_" + UUID.randomUUID())
            .put("firstName", body.getString("firstName")).put("guestToken", token)
        orders += order
        return order
    }
}

// Args: menu file, port.
fun main(args: Array<String>) {
    val server = VenueServer(File(args.getOrElse(0) { "stubs/venue/menu.json" }), args.getOrElse(1) { "8080" }.toInt())
    println("Venue server on http://127.0.0.1:${server.port}")
}
