package app.group

import app.accounts.model.Account

/**
 * Represents a contact group.
 */
data class Group(
    val id: String?,
    val name: String,
    val account: Account?,
    val contactCount: Int?, // null if not loaded
) {
    /**
     * Convert to a map.
     * Excludes id and account if null. Excludes contactCount if null.
     */
    fun toMap(): Map<String, Any> {
        val map =
            mutableMapOf<String, Any>(
                "name" to name,
            )
        // Map values are non-null Any, so absent fields are left out rather than stored as null.
        id?.let { map["id"] = it }
        account?.let { map["account"] = it.toMap() }
        contactCount?.let { map["contactCount"] = it }
        return map
    }

    companion object
}
