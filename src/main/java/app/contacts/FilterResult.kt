/*
 * Wraps matched contact ids; null when no filter criterion applied.
 */
package app.contacts

data class FilterResult(
    val contactIds: List<String>?
)
