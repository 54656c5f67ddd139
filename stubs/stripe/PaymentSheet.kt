// Stand-in for the Stripe Android SDK's PaymentSheet (the SDK is not served here and only talks to
// Stripe's servers). It is a billing stand-in: it shows nothing and takes no money, and answers
// every presentation with Canceled unless a test's own call has set nextResult.
package com.stripe.android.paymentsheet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}

class PaymentSheet(private val callback: (PaymentSheetResult) -> Unit) {
    class CustomerConfiguration(val id: String, val ephemeralKeySecret: String)

    class GooglePayConfiguration(val environment: Environment, val countryCode: String) {
        enum class Environment { Test }
    }

    class Configuration {
        class Builder(merchantDisplayName: String) {
            fun customer(customer: CustomerConfiguration) = this
            fun googlePay(googlePay: GooglePayConfiguration) = this
            fun build() = Configuration()
        }
    }

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration) {
        val result = nextResult ?: PaymentSheetResult.Canceled
        nextResult = null
        callback(result)
    }

    companion object {
        // Set by a test only; each presentation takes it once.
        var nextResult: PaymentSheetResult? = null
    }
}

@Composable
fun rememberPaymentSheet(callback: (PaymentSheetResult) -> Unit): PaymentSheet = remember { PaymentSheet(callback) }
