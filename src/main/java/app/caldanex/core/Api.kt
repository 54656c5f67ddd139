/*
 * Turns the venue server's HTTP endpoints into suspend functions: each public method builds a path
 * or JSON body, sends it through the one private call helper on the IO dispatcher and, except
 * sendMessage, maps the reply into the model classes. call holds all status and error handling, so
 * callers get either a parsed object or an exception: PaymentsNotConfiguredException for that
 * server error code and IOException for other failed statuses. baseUrl is read from the system
 * property on each request, so setting it at runtime moves every later call.
 */
package app.caldanex.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The venue server's JSON API.
object Api {
    // The system property caldanex.api points the app at a venue server; loopback by default.
    val baseUrl: String get() = System.getProperty("caldanex.api", "http://127.0.0.1:8080")

    /**
     * Writes the body before asking for responseCode, because reading the code is what sends the
     * request; a null body sends nothing and sets no Content-Type.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val c = URL(baseUrl + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = c.responseCode < 400
            // Failed responses are read from errorStream, which can be null; a null or empty body
            // becomes {} so parsing still yields an object.
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            val json = JSONObject(text.orEmpty().ifEmpty { "{}" })
            // Checked before the status, so this error code always gives its own exception
            // whatever the status is.
            if (json.optString("error") == "payments_not_configured") throw PaymentsNotConfiguredException()
            // Example: a 404 whose message is Unknown QR code throws IOException("Unknown QR
            // code"); with no message it reads HTTP 404.
            if (!ok) throw IOException(json.optString("message", "HTTP ${c.responseCode}"))
            json
        }

    private fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }

    suspend fun menu(qr: String): Menu {
        val j = call("GET", "/menu/$qr")
        return Menu(j.getString("venueName"), j.getString("target"), j.getJSONArray("categories").map { c ->
            MenuCategory(c.getString("name"), c.getJSONArray("items").map { i ->
                MenuItem(
                    i.getString("id"),
                    i.getString("name"),
                    i.optString("description").ifEmpty { null },
                    i.getInt("priceCents"),
                    i.optJSONArray("modifierGroups")?.map { g ->
                        ModifierGroup(g.getString("name"), g.getJSONArray("modifiers").map { m ->
                            MenuModifier(m.getString("id"), m.getString("name"), m.getInt("priceCents"))
                        })
                    }.orEmpty(),
                )
            })
        })
    }

    // The server prices the order from its own menu; only ids, quantities and notes are sent.
    // withCustomer ties the payment to the guest token's customer; false makes a one-off customer.
    suspend fun paymentSheetParams(
        qr: String,
        lines: List<CartLine>,
        tipCents: Int,
        firstName: String,
        token: String,
        withCustomer: Boolean,
    ): PaymentSheetParams {
        val j = call("POST", "/orders", JSONObject()
            .put("qr", qr).put("tipCents", tipCents).put("firstName", firstName)
            .put("guestToken", token).put("withCustomer", withCustomer)
            .put("lines", JSONArray(lines.map {
                // JSONObject.put with a null note drops the key, so a line without a note sends no
                // note field.
                JSONObject().put("itemId", it.item.id).put("qty", it.qty).put("note", it.note)
                    .put("modifierIds", JSONArray(it.modifiers.map { m -> m.id }))
            })))
        return PaymentSheetParams(
            j.getString("orderId"),
            j.getString("orderRef"),
            j.getInt("totalCents"),
            j.getString("publishableKey"),
            j.getString("customerId"),
            j.getString("ephemeralKeySecret"),
            j.getString("paymentIntentClientSecret"),
        )
    }

    suspend fun createAssistance(qr: String, key: String, note: String?): AssistanceRequest {
        val j = call("POST", "/assistance", JSONObject().put("qr", qr).put("key", key).put("note", note))
        return AssistanceRequest(j.getString("id"))
    }

    suspend fun sendMessage(requestId: String, text: String) {
        call("POST", "/assistance/$requestId/messages", JSONObject().put("text", text))
    }
}
