/*
 * Checks dial targets with a whole-string match. For example, a user part of 101 or
 * 882573001234567 passes, while 8865730012345678 fails at the third digit.
 */
package co.valleto.app

object PhoneRules {
    /**
     * A dial target from softphone_dial: a sip: URI on the voip domain whose user part is a
     * three-digit extension, or a line prefix (881 to 885) followed by 57 and ten digits.
     */
    fun target(target: String): Boolean =
        Regex("sip:([0-9]{3}|88[1-5]57[0-9]{10})@www\\.voip\\.example").matches(target)
}
