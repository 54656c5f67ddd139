/*
 * Requests payment sheet params for the cart from the server and presents the sheet, or reports
 * the failure through the shared state.
 */
package app.caldanex.guest

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.caldanex.core.Api
import app.caldanex.core.CartLine
import app.caldanex.core.PaymentSheetParams
import app.caldanex.core.PaymentsNotConfiguredException

import com.stripe.android.paymentsheet.PaymentSheet

internal suspend fun payWithPaymentSheet(
    qr: String,
    cart: SnapshotStateList<CartLine>,
    tip: Int,
    name: String,
    token: String,
    context: Context,
    sheet: PaymentSheet,
    pending: MutableState<PaymentSheetParams?>,
    paying: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The cart is copied with toList before sending. On failure, paying is cleared to drop the
    // overlay, and a payments-not-configured error gets a fixed message; on success, paying stays
    // true until the sheet's result callback.
    runCatching { Api.paymentSheetParams(qr, cart.toList(), tip, name, token, true) }
        .onSuccess { present(context, sheet, pending, it) }
        .onFailure {
            paying.value = false
            error.value = if (it is PaymentsNotConfiguredException)
                "Payments aren't available yet" else it.message
        }
}
