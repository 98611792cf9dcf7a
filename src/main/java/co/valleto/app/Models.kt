package co.valleto.app

import java.net.URI
import java.text.Normalizer
import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (key, value) -> put(key, when (value) { is Collection<*> -> JSONArray(value); is Map<*, *> -> JSONObject(value); null -> JSONObject.NULL; else -> value }) } }
/**
 * A JSON null yields the fallback, not the text "null".
 */
fun JSONObject.str(key: String, fallback: String = ""): String = if (isNull(key)) fallback else optString(key, fallback)
/**
 * Entries that are not objects are dropped.
 */
fun JSONObject.arr(key: String): List<JSONObject> = optJSONArray(key)?.let { a -> List(a.length()) { a.optJSONObject(it) }.filterNotNull() } ?: emptyList()
fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
fun JSONObject.child(key: String): JSONObject = optJSONObject(key) ?: JSONObject()
fun JSONObject.copyJSON(): JSONObject = JSONObject(toString())
/**
 * Keys from other overwrite copied keys; the receiver is left unchanged.
 */
fun JSONObject.merged(other: JSONObject): JSONObject = copyJSON().also { result -> other.keys().forEach { key -> result.put(key, other.get(key)) } }
fun JSONObject.stringMap(): Map<String, String> = keys().asSequence().associateWith { str(it) }
fun normalized(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()
/**
 * Ignores accents and case, and every token must appear, so "jose" matches "José".
 */
fun matches(text: String, query: String): Boolean = normalized(query).split(Regex("\\s+")).all { token -> normalized(text).contains(token) }
fun money(number: Double): String = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply { maximumFractionDigits = 0 }.format(number)
fun today(): String = LocalDate.now(ZoneId.of("America/Bogota")).toString()
fun statusIsInactive(status: String): Boolean { val label = normalized(status); return "eliminad" in label || "cancelad" in label || "no activo" in label || "inactivo" in label }
/**
 * For example, " ab1# " becomes "AB1#"; anything other than four of A-Z, 0-9, @ or # gives null.
 */
fun assignmentCode(text: String): String? = text.trim().uppercase().takeIf { it.matches(Regex("^[A-Z0-9@#]{4}$")) }
/**
 * Merges both lists, keeping one message per id (later entries win), and sorts them.
 * When no message has a timeline cursor they are ordered by id; otherwise all by date, then
 * non-negative ids before negative ones, then by absolute id.
 */
fun mergeMessages(old: List<Message>, new: List<Message>): List<Message> =
    (old + new)
        .associateBy { it.id }
        .values
        .let { messages ->
            // One order for the whole list, so pairs with and without cursors never disagree.
            val byId = messages.all { it.timelineCursor.isBlank() }
            messages.sortedWith { a, b ->
                if (byId) {
                    return@sortedWith a.id.compareTo(b.id)
                }
                // Dates are compared as plain text.
                a.json.str("date").compareTo(b.json.str("date")).takeIf { it != 0 }?.let { return@sortedWith it }
                if ((a.id < 0L) != (b.id < 0L)) {
                    // With mixed signs, the non-negative id sorts first.
                    return@sortedWith if (a.id < 0L) 1 else -1
                }
                kotlin.math.abs(a.id).compareTo(kotlin.math.abs(b.id))
            }
        }

/** Accepts only the exact HTTPS administration launch URL carrying a 64-hex-digit token. */
fun trustedAdministrationURL(value: String): Boolean =
    runCatching {
        // Unparseable input throws here and yields false.
        val uri = URI(value)
        val query = uri.rawQuery.orEmpty()
        uri.scheme == "https" &&
            uri.host == "www.company.example" &&
            uri.userInfo == null &&
            uri.port == -1 &&
            uri.path == "/app/chat/native_admin_web_launch.php" &&
            uri.fragment == null &&
            query.matches(Regex("^token=[0-9a-f]{64}$"))
    }.getOrDefault(false)

/**
 * Positional forms of the helpers above. A null object reads as empty. A dotted key such as
 * "service.title" that is not a key of its own walks the nested objects.
 */
@JvmName("strOf")
fun str(o: JSONObject?, key: String, fallback: String = ""): String {
    if (o == null) return fallback
    if (!o.has(key) && '.' in key) {
        val path = key.split('.')
        val parent = path.dropLast(1).fold(o as JSONObject?) { current, part -> current?.optJSONObject(part) }
        return parent?.str(path.last(), fallback) ?: fallback
    }
    return o.str(key, fallback)
}
@JvmName("arrOf")
fun arr(o: JSONObject?, key: String): List<JSONObject> = o?.arr(key) ?: emptyList()
@JvmName("childOf")
fun child(o: JSONObject?, key: String): JSONObject = o?.child(key) ?: JSONObject()
@JvmName("mergedOf")
fun merged(a: JSONObject, b: JSONObject): JSONObject = a.merged(b)
@JvmName("stringsOf")
fun strings(o: JSONObject?, key: String): List<String> = o?.strings(key) ?: emptyList()
@JvmName("moneyOf")
fun Double.money(): String = money(this)
