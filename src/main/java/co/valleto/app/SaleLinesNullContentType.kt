package co.valleto.app

// Default per-item lambda: yields no value for any item.
internal object SaleLinesNullContentType : (Any) -> Nothing? {
    /**
     * Every item, whatever its content, maps to null.
     */
    override fun invoke(item: Any): Nothing? = null
}
