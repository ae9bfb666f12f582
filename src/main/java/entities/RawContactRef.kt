package entities

import app.accounts.model.Account

/** One raw contact behind a contact: its id, the sync source's id for it, and its account. */
data class RawContactRef(
    val id: String?,
    val sourceId: String?,
    val account: Account?,
) {
    fun toMap(): Map<String, Any?> = mapOf("id" to id, "sourceId" to sourceId, "account" to account?.toMap())
}
