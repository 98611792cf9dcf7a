/*
 * Agenda status filters pair a match key with full and short display labels.
 */
package co.valleto.app

enum class AgendaFilter(
    val key: String,
    val title: String,
    val shortTitle: String,
) {
    ALL("all", "Todas", "Todas"),
    PENDING("pending", "Pendientes", "Pend."),
    PROVIDED("provided", "Prestadas", "Prest."),
    CANCELLED("cancelled", "Canceladas", "Cancel.");

    fun includes(status: String): Boolean {
        // ALL matches any status, even null-free unknown ones; others need an exact case-sensitive
        // key match, so PENDING accepts only "pending".
        return this == ALL || key == status
    }
}
