package app.caldanex.guest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.caldanex.core.MenuItem
import app.caldanex.core.usd

@Composable
fun ItemSheet(item: MenuItem, onAdd: (List<String>, String?) -> Unit) {
    // Picked modifier ids in tap order.
    val picked = remember { mutableStateListOf<String>() }
    var note by remember { mutableStateOf("") }
    val unitCents = item.priceCents + item.modifierGroups.flatMap { it.modifiers }.filter { it.id in picked }.sumOf { it.priceCents }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(item.name, color = LT.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        item.description?.let { Text(it, color = LT.dim, fontSize = 13.sp) }
        item.modifierGroups.forEach { group ->
            Text(group.name.uppercase(), color = LT.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
            group.modifiers.forEach { mod ->
                val checked = mod.id in picked
                Row(
                    Modifier.fillMaxWidth().toggleable(checked) { if (it) picked.add(mod.id) else picked.remove(mod.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = LT.accent, checkmarkColor = LT.accentInk, uncheckedColor = LT.dim),
                    )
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
        )
        Button(
            onClick = { onAdd(picked.toList(), note.ifBlank { null }) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LT.accent, contentColor = LT.accentInk),
        ) {
            Text("Add to order · ${usd(unitCents)}", fontWeight = FontWeight.Black)
        }
    }
}
