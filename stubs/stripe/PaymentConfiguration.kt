// Stand-in for the Stripe Android SDK's PaymentConfiguration (the SDK is not served here): keeps
// the publishable key the app passes in.
package com.stripe.android

import android.content.Context

object PaymentConfiguration {
    var publishableKey: String? = null

    fun init(context: Context, publishableKey: String) {
        this.publishableKey = publishableKey
    }
}
