package app.caldanex.guest

import app.caldanex.core.MenuItem

/**
 * Binds one menu item to the onItem callback as a no-argument click handler.
 */
internal class MenuItemClick(private val onItem: (MenuItem) -> Unit, private val item: MenuItem) :
    () -> Unit {
    override fun invoke() {
        onItem(item)
    }
}
