/*
 * Drives the whole guest app under Robolectric against a VenueServer on loopback: each test calls
 * start, which runs the server, points Api at it through the caldanex.api property and launches
 * MainActivity, then taps through the menu, cart, payment and help flows by visible text. Payment
 * outcomes are chosen by setting PaymentSheet.nextResult before checkout, and the server's
 * recorded orders and requests are checked directly. stop shuts the server and clears nextResult
 * after each test, so neither leaks into the next.
 */
package app.caldanex.guest

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.caldanex.core.GuestToken
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.venue.VenueServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class GuestAppTest {
    /**
     * An empty rule, because start launches the activity through ActivityScenario; every test must
     * call start before touching any node.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Resolved from the working directory, so the tests need to run from the project root.
     */
    private val menuFile = File("stubs/venue/menu.json")
    private lateinit var server: VenueServer

    // Starts the venue server on a free loopback port, points the app at it and opens the app.
    private fun start(menu: File = menuFile) {
        server = VenueServer(menu)
        // Set before launch: Api reads it on each request, so even the first menu load goes to
        // this server.
        System.setProperty("caldanex.api", "http://127.0.0.1:${server.port}")
        ActivityScenario.launch(MainActivity::class.java)
        // Waits until either the loaded menu or the load error is on screen, so success and error
        // tests both begin once loading has settled.
        rule.waitUntil(5000) { exists("Need help?") || exists("Couldn’t load") }
    }

    /**
     * Parses the stock menu, applies the edit and writes the result to a new temp file for start.
     */
    private fun menuWith(edit: JSONObject.() -> Unit): File =
        File.createTempFile("menu", ".json").apply { writeText(JSONObject(menuFile.readText()).apply(edit).toString()) }

    private fun exists(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(5000) { exists(text) }

    /**
     * onNodeWithText needs exactly one match, so a label shown twice makes click fail.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    private fun checkout(tip: String = "No tip") {
        click("Fries")
        click("View order")
        click(tip)
        rule.onNodeWithText("First name").performTextInput("Ana")
        click("Checkout")
    }

    @After fun stop() {
        server.stop()
        // nextResult lives on the companion object and outlasts a test, so it is cleared here.
        PaymentSheet.nextResult = null
    }

    @Test fun menuShowsTheVenueLaneCategoriesAndItems() {
        start()
        listOf("Strike Alley", "Lane 7", "SNACKS", "DRINKS", "Fries", "Salted, crispy", "$4.50", "Nachos", "$8.50", "Soda", "$3.00", "Lager", "$6.00")
            .forEach { rule.onNodeWithText(it, substring = true).assertExists() }
    }

    @Test fun unknownQrShowsTheLoadError() {
        // An empty lanes table makes every QR unknown, so the server answers 404 with Unknown QR
        // code.
        start(menuWith { put("lanes", JSONObject()) })
        rule.onNodeWithText("Couldn’t load the menu").assertExists()
        rule.onNodeWithText("Unknown QR code").assertExists()
    }

    @Test fun plainItemAddsInOneTapAndMerges() {
        start()
        click("Fries")
        click("Fries")
        // Two taps of a plain item make one line of 2: 450 × 2 = 900, shown as $9.00.
        rule.onNodeWithText("View order").assert(hasText("2")).assert(hasText("$9.00"))
        click("View order")
        rule.onAllNodesWithText("2×").assertCountEquals(1)
    }

    @Test fun itemWithModifiersMergesOnTheSetAndSplitsOnTheNote() {
        start()
        for (picks in listOf(listOf("Jalapeños", "Extra cheese"), listOf("Extra cheese", "Jalapeños"), listOf("Guacamole"))) {
            click("Nachos")
            picks.forEach { click(it) }
            // Only the one-pick round adds a note, so that line differs in both modifiers and
            // note.
            if (picks.size == 1) rule.onNodeWithText("Note").performTextInput("No onions")
            click("Add to order")
        }
        // 2 × (8.50 + 0.50 + 1.00) + (8.50 + 1.50)
        rule.onNodeWithText("View order").assert(hasText("3")).assert(hasText("$30.00"))
        click("View order")
        listOf("2×", "$20.00", "1×", "$10.00", "“No onions”").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun cartSheetNeedsAFirstNameToCheckOut() {
        start()
        click("Fries")
        click("View order")
        listOf("1×", "Subtotal", "15%").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Checkout", substring = true).assertIsNotEnabled()
        rule.onNodeWithText("First name").performTextInput("  ")
        rule.onNodeWithText("Checkout", substring = true).assertIsNotEnabled()
        rule.onNodeWithText("First name").performTextInput("Ana")
        rule.onNodeWithText("Checkout", substring = true).assertIsEnabled()
    }

    @Test fun completedPaymentConfirmsWithTheServersTotalsAndStartsOver() {
        PaymentSheet.nextResult = PaymentSheetResult.Completed
        start()
        checkout("15%")
        waitFor("Order confirmed")
        // single also proves that exactly one order was posted.
        val order = server.orders.single()
        // 4.50 + tax 8.75% (0.39) + tip 15% (0.67)
        assertEquals(556, order.getInt("totalCents"))
        assertEquals(GuestToken.get(ApplicationProvider.getApplicationContext()), order.getString("guestToken"))
        // A001 is the first reference from the server's per-run order counter.
        rule.onNodeWithText("Order A001").assertExists()
        rule.onNodeWithText("Paid $5.56").assertExists()
        click("Start a new order")
        rule.onNodeWithText("Strike Alley").assertExists()
        rule.onNodeWithText("View order").assertDoesNotExist()
    }

    @Test fun canceledPaymentReopensTheCart() {
        start()
        // No nextResult is set, so presentation answers Canceled.
        checkout()
        rule.waitUntil(5000) { server.orders.isNotEmpty() }
        waitFor("Your order")
        rule.onNodeWithText("Order confirmed").assertDoesNotExist()
    }

    @Test fun failedPaymentShowsTheError() {
        PaymentSheet.nextResult = PaymentSheetResult.Failed(Exception("Card declined"))
        start()
        checkout()
        waitFor("Something went wrong")
        rule.onNodeWithText("Card declined").assertExists()
    }

    @Test fun venueWithoutPaymentKeysSaysPaymentsArentAvailable() {
        // Without publishableKey the server answers 409 payments_not_configured, which Api turns
        // into PaymentsNotConfiguredException.
        start(menuWith { remove("publishableKey") })
        checkout()
        waitFor("Payments aren't available yet")
    }

    @Test fun helpRequestAndMessagesReachTheServer() {
        start()
        click("Need help?")
        waitFor("Need help at Lane 7?")
        click("Drink refill")
        waitFor("Help is on the way")
        for ((n, text) in listOf("Two more sodas", "And straws").withIndex()) {
            rule.onNodeWithText("Message").performTextInput(text)
            click("Send")
            // Waits for the server to record each message before typing the next; req_1 is the
            // first id the server hands out.
            rule.waitUntil(5000) { server.requests["req_1"]!!.getJSONArray("messages").length() == n + 1 }
        }
        val request = server.requests.values.single()
        assertEquals("refill", request.getString("key"))
        assertEquals("8e599d03-2b6f-4464-8b5e-2980a8c278ec", request.getString("qr"))
        assertEquals("[\"Two more sodas\",\"And straws\"]", request.getJSONArray("messages").toString())
    }
}
