/*
 * Compose content for the guest flow: choosing modifiers and a note for one item, reviewing the
 * cart with a tip and first name, asking for help and sending messages, and the confirmation after
 * payment. ItemSheet and CartSheet keep their inputs in remembered state and hand results out only
 * through callbacks, so the caller owns the cart and the order. AssistanceSheet instead launches
 * its own coroutines and switches from picking a kind of help to sending messages once its request
 * id is set. Prices shown are computed locally with CartLine.lineCents and usd.
 */
package app.caldanex.guest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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

import app.caldanex.core.CartLine
import app.caldanex.core.Menu
import app.caldanex.core.MenuItem
import app.caldanex.core.OrderCreated
import app.caldanex.core.usd

// Light input text and labels on the dark sheets.
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LT.text,
    unfocusedTextColor = LT.text,
    focusedBorderColor = LT.accent,
    focusedLabelColor = LT.accent,
    unfocusedLabelColor = LT.dim,
)

/**
 * onAdd gets a copy of the picked ids and the note, with a blank note passed as null; the sheet
 * keeps its picks and note after the tap.
 */
@Composable
fun ItemSheet(item: MenuItem, onAdd: (List<String>, String?) -> Unit) {
    // Picked modifier ids in tap order.
    val picked = remember { mutableStateListOf<String>() }
    var note by remember { mutableStateOf("") }
    // One unit priced by the cart's own rule.
    val unitCents = CartLine(item, 1, null, item.modifierGroups.flatMap { it.modifiers }.filter { it.id in picked }).lineCents
    // Scrolls so that long modifier lists and the button below them stay reachable.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(item.name, color = LT.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        item.description?.let { Text(it, color = LT.dim, fontSize = 13.sp) }
        // Groups set no limits: any mix of modifiers, including none from a group, can be picked.
        item.modifierGroups.forEach { group ->
            Text(group.name.uppercase(), color = LT.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
            group.modifiers.forEach { mod ->
                val checked = mod.id in picked
                // The whole row is the toggle target, so tapping the name or the price toggles
                // too; toggling off removes the id wherever it sits in the list.
                Row(
                    Modifier.fillMaxWidth().toggleable(checked) { if (it) picked.add(mod.id) else picked.remove(mod.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange null the box takes no clicks itself and only mirrors
                    // checked, so one tap toggles once.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = LT.accent, checkmarkColor = LT.accentInk, uncheckedColor = LT.dim),
                    )
                    // weight(1f) lets the name fill the row and pushes the price to the right end.
                    Text(mod.name, color = LT.text, modifier = Modifier.weight(1f))
                    Text("+" + usd(mod.priceCents), color = LT.dim, fontSize = 13.sp)
                }
            }
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            label = { Text("Note") },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            colors = fieldColors(),
        )
        Button(
            onClick = { onAdd(picked.toList(), note.ifBlank { null }) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
        ) {
            // Re-priced on each recomposition: picked is snapshot state, so every toggle updates
            // the total, e.g. 850 with modifiers of 50 and 100 picked shows $10.00.
            Text("Add to order · ${usd(unitCents)}", fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Lists each line with quantity, modifier names, quoted note and line total, then the subtotal,
 * tip chips and first-name field; onCheckout gets the tip in cents and the trimmed name.
 */
@Composable
fun CartSheet(cart: List<CartLine>, onCheckout: (Int, String) -> Unit) {
    // An empty cart gives a subtotal of 0, and so a tip of 0 at every percent.
    val subtotal = cart.sumOf { it.lineCents }
    // Tip as a percent of the subtotal, handed on in cents.
    var tipPercent by remember { mutableIntStateOf(0) }
    // Integer division rounds down: 450 at 15% gives 6750 / 100 = 67 cents.
    val tipCents = subtotal * tipPercent / 100
    var firstName by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("Your order", color = LT.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        cart.forEach { line ->
            Row(Modifier.padding(vertical = 8.dp)) {
                Text("${line.qty}×", color = LT.accent, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp))
                Column(Modifier.weight(1f)) {
                    Text(line.item.name, color = LT.text, fontWeight = FontWeight.SemiBold)
                    // Names are joined with joinToString's default ", " separator.
                    if (line.modifiers.isNotEmpty()) Text(line.modifiers.joinToString { it.name }, color = LT.dim, fontSize = 13.sp)
                    // The note is wrapped in curly quotes, the form the tests look for.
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
            // Four fixed percentages; 0 is labelled No tip and, since tipPercent starts at 0, is
            // the one selected first.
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
            colors = fieldColors(),
        )
        // Enabled only once the name has a non-space character, so a name of spaces alone cannot
        // check out; the trimmed name is what gets passed on.
        Button(
            onClick = { onCheckout(tipCents, firstName.trim()) },
            enabled = firstName.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
        ) {
            // Shows subtotal plus tip only; no tax is added on this screen.
            Text("Checkout · ${usd(subtotal + tipCents)}", fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Before a request exists it offers one button per kind of help; once reqId holds an id it shows
 * the confirmation, the messages sent so far and a message field.
 */
@Composable
fun AssistanceSheet(qr: String, target: String) {
    val scope = rememberCoroutineScope()
    // The state holder itself, not its value, goes to the submit and send helpers; the view
    // switches as soon as its value is non-null.
    val reqId = remember { mutableStateOf<String?>(null) }
    // Holds only messages whose send returned without throwing, in the order those sends finished.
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
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Message") }, modifier = Modifier.weight(1f), colors = fieldColors())
                // The text is copied and the field cleared before launching, so typing can go on
                // at once; runCatching keeps a thrown send inside the coroutine.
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

/**
 * menu may be null, and the target then falls back to your spot; the paid amount is the order's
 * own total, not the local cart sum, and onDone is wired only to the button.
 */
@Composable
fun ConfirmationScreen(menu: Menu?, created: OrderCreated, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Order confirmed", color = LT.good, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Order ${created.orderRef}", color = LT.text, fontSize = 17.sp)
        Text("Paid ${usd(created.totals.total)}", color = LT.text)
        Text("We'll bring it to ${menu?.target ?: "your spot"}", color = LT.dim, fontSize = 13.sp)
        Button(
            onClick = onDone,
            modifier = Modifier.padding(top = 24.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
        ) {
            Text("Start a new order", fontWeight = FontWeight.Black)
        }
    }
}
