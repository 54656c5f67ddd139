/*
 * Adapts a per-item key function to an index-based key lambda; each index must fall within items.
 */
package app.caldanex.guest

class IndexedKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
