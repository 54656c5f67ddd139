/*
 * Draws one menu row, looked up by index in its category's list, followed by 10dp of spacing.
 */
package app.caldanex.guest

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.caldanex.core.MenuItem

@Composable
fun LazyItemScope.MenuItemSlot(
    items: List<MenuItem>,
    index: Int,
    onItem: (MenuItem) -> Unit,
) {
    val item = items[index]
    // Keyed on onItem and item, so the row receives the same click object across recompositions
    // until either of them changes.
    val onClick = remember(onItem, item) {
        MenuItemClick(onItem, item)
    }
    ItemRow(item, onClick)
    Spacer(Modifier.height(10.dp))
}
