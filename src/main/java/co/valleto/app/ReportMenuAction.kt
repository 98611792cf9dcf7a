/*
 * Opens a report page with the given label that requests app_payments of kind id for today only,
 * with branchID zero.
 */
package co.valleto.app

internal class ReportMenuAction(
    private val model: AppModel,
    private val label: String,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        model.push(
            Page(
                "report", label, obj(
                    "action" to "app_payments",
                    "params" to obj("kind" to id, "from" to today(), "to" to today(), "branchID" to 0)
                )
            )
        )
    }
}
