/*
 * Unit-tests the pure rules without an Android runner. The tests cover how mergeMessages orders
 * and deduplicates two message lists, how PhoneAccount.parse validates an account JSON, how
 * accepts filters dialled addresses, and how assignmentCode normalises a typed code. Inputs are
 * built with obj, and each expected list spells out the exact order the rules must produce.
 */
package co.valleto.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Date, cursor and body default to empty strings, so a message has a cursor only when a test
     * passes one.
     */
    private fun message(id: Long, date: String = "", cursor: String = "", body: String = "") =
        Message(obj("id" to id, "date" to date, "timelineCursor" to cursor, "body" to body))

    @Test
    fun mergeMessagesKeepsTheLaterCopyAndOrdersByIdWithoutCursors() {
        // Id 1 appears in both lists. The copy from the second list, with body new, is kept, and
        // the ids come out ascending.
        val merged = mergeMessages(listOf(message(3), message(1, body = "old")), listOf(message(2), message(1, body = "new")))
        assertEquals(listOf(1L, 2L, 3L), merged.map { it.id })
        assertEquals("new", merged.first().body)
    }

    @Test
    fun mergeMessagesWithCursorsOrdersByDateThenPositiveIdsThenAbsoluteId() {
        val merged = mergeMessages(
            listOf(message(9, "2026-01-02", "c"), message(-2, "2026-01-01", "c")),
            listOf(message(5, "2026-01-01", "c"), message(-1, "2026-01-01", "c"), message(4, "2026-01-01")),
        )
        // Traced: messages with the earlier date come first. Within that date, positive ids ascend
        // as 4 then 5, and negative ids follow by absolute value as -1 then -2. 9, with the later
        // date, ends the list. 4 has no cursor yet sorts the same way.
        assertEquals(listOf(4L, 5L, -1L, -2L, 9L), merged.map { it.id })
    }

    @Test
    fun mergeMessagesKeepsOneOrderWhenOnlySomeHaveCursorsAndForIdZero() {
        val merged = mergeMessages(listOf(message(3, "2026-01-01"), message(1, "2026-01-03")), listOf(message(2, "2026-01-02", "c")))
        // A single message with a cursor is enough to order the whole list by date, giving 3, 2, 1
        // rather than ascending ids.
        assertEquals(listOf(3L, 2L, 1L), merged.map { it.id })
        // On the same date, id 0 sorts ahead of -1.
        assertEquals(listOf(0L, -1L), mergeMessages(listOf(message(-1, "2026-01-01", "c")), listOf(message(0, "2026-01-01", "c"))).map { it.id })
    }

    /**
     * The defaults form an account that parse accepts, and the rejection test spoils one field at
     * a time. lines is a vararg after parameters with defaults, so callers pass it by name.
     */
    private fun account(extension: String = "701", password: String = "Secret!2345", vararg lines: JSONObject) = JSONObject()
        .put("extension", extension).put("password", password)
        .put("domain", "www.voip.example").put("proxy", "sip:sip.voip.example:5061;transport=tls")
        .put("lines", JSONArray(lines.toList()))

    @Test
    fun phoneAccountParseReadsLinesAndTheirCallReadiness() {
        val parsed = PhoneAccount.parse(account(
            lines = arrayOf(
                obj("id" to 1, "prefix" to "883", "queue" to "q1", "canCall" to true, "externalCallsReady" to true),
                obj("id" to 2, "prefix" to "881", "canCall" to true),
            ),
        ))
        assertEquals("701", parsed.extension)
        assertEquals(listOf(true, false), parsed.lines.map { it.externalCallsReady })
        // Expected results: the short sip address is accepted, and so is a sips address with
        // prefix 883, whose line is ready for external calls. Prefix 881, whose line is not ready,
        // is refused, as is a bare number without a scheme.
        assertTrue(parsed.accepts("sip:123@host"))
        assertTrue(parsed.accepts("sips:883573001234567@host"))
        assertFalse(parsed.accepts("sip:881573001234567@host"))
        assertFalse(parsed.accepts("123"))
    }

    @Test
    fun phoneAccountParseRejectsBadCredentialsServersPrefixesAndRepeatedLines() {
        // Each JSON differs from the valid default in one way: extension 599, a short password,
        // another domain, a line with prefix 881 and nothing else, or two lines sharing id 1.
        listOf(
            account(extension = "599"),
            account(password = "short"),
            account().put("domain", "other.example"),
            account(lines = arrayOf(obj("id" to 1, "prefix" to "881"))),
            account(lines = arrayOf(obj("id" to 1, "prefix" to "883"), obj("id" to 1, "prefix" to "883"))),
        ).forEach { json -> assertThrows(IllegalArgumentException::class.java) { PhoneAccount.parse(json) } }
    }

    @Test
    fun assignmentCodeTrimsUppercasesAndAcceptsOnlyFourAllowedCharacters() {
        // Input is trimmed and uppercased and must then be exactly four characters. A hyphen is
        // refused, as are three or five characters.
        assertEquals("AB1#", assignmentCode(" ab1# "))
        assertEquals("@Z09", assignmentCode("@z09"))
        assertNull(assignmentCode("abc"))
        assertNull(assignmentCode("ab-1"))
        assertNull(assignmentCode("abcde"))
    }
}
