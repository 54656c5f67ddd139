/*
 * Value types for menu, cart, payment and assistance data, most of them built by Api from server
 * JSON, with all money in whole cents; CartLine holds the one pricing rule and usd turns cents
 * into display text.
 */
package app.caldanex.core

import java.util.Locale

data class Menu(val venueName: String, val target: String, val categories: List<MenuCategory>)

data class MenuCategory(val name: String, val items: List<MenuItem>)

data class MenuItem(
    val id: String,
    val name: String,
    val description: String?,
    val priceCents: Int,
    val modifierGroups: List<ModifierGroup>,
)

data class ModifierGroup(val name: String, val modifiers: List<MenuModifier>)

data class MenuModifier(val id: String, val name: String, val priceCents: Int)

/**
 * Example: an 850-cent item with modifiers of 50 and 100 at qty 2 gives (850 + 150) × 2 = 2000.
 */
data class CartLine(val item: MenuItem, val qty: Int, val note: String?, val modifiers: List<MenuModifier>) {
    // One unit with its modifiers, times the quantity.
    val lineCents: Int get() = (item.priceCents + modifiers.sumOf { it.priceCents }) * qty
}

// All amounts in cents.
data class OrderTotals(val subtotal: Int, val tax: Int, val tip: Int, val total: Int)

data class OrderCreated(val orderId: String, val orderRef: String, val totals: OrderTotals)

data class PaymentSheetParams(
    val orderId: String,
    val orderRef: String,
    val totalCents: Int,
    val publishableKey: String,
    val customerId: String,
    val ephemeralKeySecret: String,
    val paymentIntentClientSecret: String,
)

data class AssistanceRequest(val id: String)

// The venue has no payment keys yet.
class PaymentsNotConfiguredException : Exception()

/**
 * Whole dollars, then the remainder padded to two digits: 450 gives $4.50 and 5 gives $0.05.
 */
fun usd(cents: Int): String = String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100)
