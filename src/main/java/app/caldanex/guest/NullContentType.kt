package app.caldanex.guest

// Default content type for the lazy menu items: none.
object NullContentType : (Any) -> Nothing? {
    /**
     * Null matches the lazy list default, so all items share one type.
     */
    override fun invoke(item: Any): Nothing? = null
}
