/*
 * Shows the options sheet for the item held in configItem; adding puts that item in the cart and
 * clears configItem, which closes the sheet.
 */
package app.caldanex.guest

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.caldanex.core.CartLine
import app.caldanex.core.MenuItem

@Composable
fun ColumnScope.ItemSheetContent(
    configItem: MutableState<MenuItem?>,
    cart: SnapshotStateList<CartLine>,
) {
    val item = configItem.value!!
    // Remembered with no keys, so the callback reads configItem at tap time rather than keeping
    // the first item it saw.
    val onAdd = remember {
        { mods: List<String>, note: String? ->
            addToCart(cart, configItem.value!!, mods, note)
            configItem.value = null
        }
    }
    ItemSheet(item = item, onAdd = onAdd)
}
