// Stand-in for the Stripe Android SDK's PaymentConfiguration (the SDK is not served here); the
// payment-sheet stand-in takes no money, so the key goes nowhere.
package com.stripe.android

import android.content.Context

object PaymentConfiguration {
    fun init(context: Context, publishableKey: String) {}
}
