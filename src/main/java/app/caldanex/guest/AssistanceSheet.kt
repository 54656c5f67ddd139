package app.caldanex.guest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AssistanceSheet(qr: String, target: String) {
    val scope = rememberCoroutineScope()
    val reqId = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateListOf<String>() }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("Need help at $target?", color = LT.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (reqId.value == null) {
            // Each kind of help is sent as its key.
            listOf("server" to "Call a server", "refill" to "Drink refill", "lane" to "Lane problem", "bill" to "Bring the bill")
                .forEach { (key, label) ->
                    OutlinedButton(
                        onClick = { scope.launch { submitAssistanceRequest(qr, key, reqId) } },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    ) {
                        Text(label, color = LT.text)
                    }
                }
        } else {
            Text("Help is on the way", color = LT.good, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 8.dp))
            sent.forEach { Text(it, color = LT.dim, fontSize = 13.sp) }
            Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Message") }, modifier = Modifier.weight(1f))
                Button(
                    onClick = {
                        val t = text
                        text = ""
                        scope.launch { runCatching { sendAssistanceMessage(t, reqId) }.onSuccess { sent += t } }
                    },
                    enabled = text.isNotBlank(),
                    modifier = Modifier.padding(start = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
                ) {
                    Text("Send")
                }
            }
        }
    }
}
