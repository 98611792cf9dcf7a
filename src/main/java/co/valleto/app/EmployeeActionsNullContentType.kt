package co.valleto.app

// Content type provider that gives every item no type.
object EmployeeActionsNullContentType : (Any?) -> Void? {
    /**
     * Returning null for every item puts all rows under one shared content type.
     */
    override fun invoke(o: Any?): Void? = null
}
