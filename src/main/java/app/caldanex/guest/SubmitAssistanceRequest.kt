package app.caldanex.guest

import androidx.compose.runtime.MutableState

import app.caldanex.core.Api

/**
 * On failure reqId keeps its previous value, which may be null.
 */
suspend fun submitAssistanceRequest(
    qr: String,
    key: String,
    reqId: MutableState<String?>,
) {
    // Failures are ignored; the request id is only stored on success.
    val result = runCatching { Api.createAssistance(qr, key, null) }
    if (result.isSuccess) reqId.value = result.getOrThrow().id
}
