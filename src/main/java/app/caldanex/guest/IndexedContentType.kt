/*
 * Adapts a per-item content-type function to the index-based form lazy lists take.
 */
package app.caldanex.guest

class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
