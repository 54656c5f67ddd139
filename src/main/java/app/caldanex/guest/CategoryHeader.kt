/*
 * Draws a menu category's name as a small, bold, letter-spaced heading in the dim palette color,
 * used as one lazy-list item above that category's rows.
 */
package app.caldanex.guest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.caldanex.core.MenuCategory

@Composable
fun LazyItemScope.CategoryHeader(category: MenuCategory) {
    // Only the displayed text is uppercased; category.name itself is left unchanged.
    Text(
        category.name.uppercase(),
        color = LT.dim,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
    )
}
