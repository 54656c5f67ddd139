/*
 * Sends guest text to the assistance request whose id is in shared state.
 */
package app.caldanex.guest

import androidx.compose.runtime.MutableState

import app.caldanex.core.Api

suspend fun sendAssistanceMessage(text: String, reqId: MutableState<String?>) {
    // Requires a stored request id; null here throws NullPointerException.
    Api.sendMessage(reqId.value!!, text)
}
