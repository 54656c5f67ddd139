package app.caldanex.guest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.caldanex.core.CartLine
import app.caldanex.core.usd

@Composable
fun CartSheet(cart: List<CartLine>, onCheckout: (Int, String) -> Unit) {
    val subtotal = cart.sumOf { it.lineCents }
    // Tip as a percent of the subtotal, handed on in cents.
    var tipPercent by remember { mutableIntStateOf(0) }
    val tipCents = subtotal * tipPercent / 100
    var firstName by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("Your order", color = LT.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        cart.forEach { line ->
            Row(Modifier.padding(vertical = 8.dp)) {
                Text("${line.qty}×", color = LT.accent, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp))
                Column(Modifier.weight(1f)) {
                    Text(line.item.name, color = LT.text, fontWeight = FontWeight.SemiBold)
                    if (line.modifiers.isNotEmpty()) Text(line.modifiers.joinToString { it.name }, color = LT.dim, fontSize = 13.sp)
                    line.note?.let { Text("“$it”", color = LT.dim, fontSize = 13.sp) }
                }
                Text(usd(line.lineCents), color = LT.text)
            }
        }
        HorizontalDivider(color = LT.line)
        Row(Modifier.padding(vertical = 8.dp)) {
            Text("Subtotal", color = LT.dim, modifier = Modifier.weight(1f))
            Text(usd(subtotal), color = LT.text)
        }
        Text("Tip", color = LT.dim)
        Row {
            listOf(0, 10, 15, 20).forEach { p ->
                FilterChip(
                    selected = tipPercent == p,
                    onClick = { tipPercent = p },
                    label = { Text(if (p == 0) "No tip" else "$p%") },
                    modifier = Modifier.padding(end = 8.dp),
                    colors = FilterChipDefaults.filterChipColors(labelColor = LT.text, selectedContainerColor = LT.accent, selectedLabelColor = LT.accentInk),
                )
            }
        }
        OutlinedTextField(
            value = firstName,
            onValueChange = { firstName = it },
            label = { Text("First name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Button(
            onClick = { onCheckout(tipCents, firstName.trim()) },
            enabled = firstName.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
        ) {
            Text("Checkout · ${usd(subtotal + tipCents)}", fontWeight = FontWeight.Black)
        }
    }
}
