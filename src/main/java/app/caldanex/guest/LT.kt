/*
 * Fixed dark color palette for the guest screens: background, two surfaces, divider line, text and
 * dim text, an accent with the ink drawn on it, and good and bad colors.
 */
package app.caldanex.guest

import androidx.compose.ui.graphics.Color

object LT {
    val bg = Color(0xFF0F1115)
    val surface = Color(0xFF171A21)
    val surface2 = Color(0xFF1F232C)
    val line = Color(0xFF2A2F3A)
    val text = Color(0xFFF4F6FB)
    val dim = Color(0xFFA6ADBB)
    val accent = Color(0xFFFFB020)
    val accentInk = Color(0xFF1A1205)
    val good = Color(0xFF34C759)
    val bad = Color(0xFFFF453A)
}
