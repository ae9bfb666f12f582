package app.contacts

import android.content.ContentResolver
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import app.accounts.model.Account

/**
 * Builds SQLite WHERE clauses for contact data queries from
 * structured query filters.
 */
object SelectionBuilder {

    /**
     * Build a SQLite IN clause for a list of IDs.
     *
     * @param ids list of string IDs
     * @param field column name (defaults to "_id")
     * @return clause containing the IN expression fragment and its arguments
     */
    fun buildInClause(ids: List<String>?, field: String = "_id"): QueryClause {
        // A null or empty list gives QueryClause(null, null), never "IN ()". For example,
        // ["3","7"] gives "_id IN (?,?)" with args ["3","7"].
        return ids.takeIf { !it.isNullOrEmpty() }
            ?.let {
                QueryClause(
                    selection = "$field IN (${it.joinToString(",") { "?" }})",
                    selectionArgs = it.toTypedArray()
                )
            } ?: QueryClause(null, null)
    }

    /**
     * Build the selection and selectionArgs for a Data table query.
     *
     * - If [contactId] is not null → filter by single contact_id
     * - Else if [contactIds] is not empty → filter by multiple contact_ids
     * - If [mimeTypes] is not empty → filter by mimetype
     * - If rawContactIds is provided, or can be looked up for the account
     *   and the contact id(s) → also filter by raw_contact_id
     */
    fun buildSelection(
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        account: Account?,
        mimeTypes: Set<String>?,
        contentResolver: ContentResolver
    ): QueryClause {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()

        // A single contactId takes precedence over contactIds.
        if (contactId != null) {
            conditions.add("${CommonDataKinds.StructuredName.CONTACT_ID} = ?")
            args.add(contactId)
        } else if (!contactIds.isNullOrEmpty()) {
            conditions.add("${CommonDataKinds.StructuredName.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }})")
            args.addAll(contactIds)
        }

        if (!mimeTypes.isNullOrEmpty()) {
            conditions.add("${ContactsContract.Data.MIMETYPE} IN (${mimeTypes.joinToString(",") { "?" }})")
            args.addAll(mimeTypes)
        }

        // A non-null rawContactIds, even an empty one, skips the account lookup. The lookup runs
        // only when an account is given together with contact ids, for the id(s) filtered above.
        val effectiveRawContactIds: List<Long>? = when {
            rawContactIds != null -> rawContactIds
            account != null && contactId == null && !contactIds.isNullOrEmpty() ->
                ContactAccounts.getRawContactIdsForAccount(contentResolver, account, contactIds)
            account != null && contactId != null ->
                ContactAccounts.getRawContactIds(contentResolver, account, contactId)
            else -> null
        }

        // An empty raw contact id list adds no condition.
        if (!effectiveRawContactIds.isNullOrEmpty()) {
            conditions.add("${ContactsContract.Data.RAW_CONTACT_ID} IN (${effectiveRawContactIds.joinToString(",") { "?" }})")
            args.addAll(effectiveRawContactIds.map { it.toString() })
        }

        // Args follow condition order. With no conditions, the selection is "" and the args are
        // null.
        val selection = conditions.joinToString(" AND ")
        return QueryClause(selection, if (args.isNotEmpty()) args.toTypedArray() else null)
    }

}
