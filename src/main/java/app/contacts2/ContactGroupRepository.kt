/*
 * Reads contact groups from the Android contacts provider and edits which contacts belong to them.
 * The list and per-contact lookups query the Groups table without auto-add, favorites,
 * soft-deleted and invisible groups, and turn each row into a Group. A Group carries an Account
 * only when both account columns are present. Member counts come from countGroupMembers, which
 * runs one extra query per group. Adding resolves raw contact ids through ContactAccounts, then
 * applies all membership inserts as one batch. Removing deletes membership data rows directly.
 */
package app.contacts2

import app.accounts.model.Account
import app.contacts.ContactAccounts
import app.group.Group
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import app.database.BatchRunner
import app.database.CursorReader

/**
 * Reads groups and edits group membership.
 */
object ContactGroupRepository {
    /**
     * List all groups from all accounts, optionally filtering by accounts, optionally counting
     * the number of contacts in each group.
     */
    fun listGroups(
        contentResolver: ContentResolver,
        accounts: List<Account>?,
        includeContactCounts: Boolean,
    ): List<Group> {
        // Clauses and positional args are built side by side, so each "?" added to selectionParts
        // needs its value appended to selectionArgs in the same order.
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()

        // A null or empty accounts list adds no account filter, so groups from every account are
        // listed.
        if (!accounts.isNullOrEmpty()) {
            val accountClauses =
                accounts.map {
                    // The map also fills selectionArgs, with type before name to match the
                    // placeholder order. Two accounts give four args and a clause like "((..) OR
                    // (..))".
                    selectionArgs.add(it.type)
                    selectionArgs.add(it.name)
                    "(${Groups.ACCOUNT_TYPE} = ? AND ${Groups.ACCOUNT_NAME} = ?)"
                }
            // The OR group is wrapped in parentheses so it cannot bind with the AND filters that
            // follow.
            selectionParts.add("(${accountClauses.joinToString(" OR ")})")
        }
        // Filter out the 'AutoAdd', 'Favorites', soft-deleted and invisible groups.
        selectionParts.add("${Groups.AUTO_ADD} = 0")
        selectionParts.add("${Groups.FAVORITES} = 0")
        selectionParts.add("${Groups.DELETED} = 0")
        selectionParts.add("${Groups.GROUP_VISIBLE} = 1")

        val selection = selectionParts.joinToString(" AND ")
        // Without an account filter the selection has no placeholders, so null is passed instead
        // of an empty array.
        val args = if (selectionArgs.isEmpty()) null else selectionArgs.toTypedArray()

        return contentResolver
            .query(
                Groups.CONTENT_URI,
                arrayOf(
                    Groups._ID,
                    Groups.TITLE,
                    Groups.ACCOUNT_TYPE,
                    Groups.ACCOUNT_NAME,
                ),
                selection,
                args,
                Groups.TITLE,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return emptyList()

                // An empty cursor has already returned, so the do-while reads the first row before
                // advancing, and rows keep the title order from the query.
                buildList {
                    do {
                        // A missing id or title becomes an empty string rather than null.
                        val id = CursorReader.getString(cursor, Groups._ID, "")
                        val name = CursorReader.getString(cursor, Groups.TITLE, "")
                        val accountType = CursorReader.getString(cursor, Groups.ACCOUNT_TYPE)
                        val accountName = CursorReader.getString(cursor, Groups.ACCOUNT_NAME)
                        // Both account columns must be non-null to build an Account; otherwise the
                        // group has no account.
                        val account = if (accountType != null && accountName != null) Account(accountType, accountName) else null
                        // With includeContactCounts set, each row costs one more provider query.
                        add(
                            Group(
                                id,
                                name,
                                account,
                                if (includeContactCounts) countGroupMembers(contentResolver, id) else null,
                            ),
                        )
                    } while (cursor.moveToNext())
                }
            } ?: emptyList()
    }

    /**
     * Find a group by ID.
     */
    fun findGroup(
        contentResolver: ContentResolver,
        groupId: String,
        includeContactCounts: Boolean,
    ): Group? {
        // Only soft-deleted groups are excluded here, so auto-add, favorites and invisible groups
        // can still be found by id.
        val cursor =
            contentResolver.query(
                Groups.CONTENT_URI,
                arrayOf(
                    Groups._ID,
                    Groups.TITLE,
                    Groups.ACCOUNT_TYPE,
                    Groups.ACCOUNT_NAME,
                ),
                "${Groups._ID} = ? AND ${Groups.DELETED} = 0",
                arrayOf(groupId),
                null,
            )

        // A null cursor or an empty result falls through to return null.
        cursor?.use { c ->
            if (c.moveToFirst()) {
                val id = CursorReader.getString(c, Groups._ID, "")
                val name = CursorReader.getString(c, Groups.TITLE, "")
                val accountType = CursorReader.getString(c, Groups.ACCOUNT_TYPE)
                val accountName = CursorReader.getString(c, Groups.ACCOUNT_NAME)
                val account = if (accountType != null && accountName != null) Account(accountType, accountName) else null
                return Group(
                    id,
                    name,
                    account,
                    if (includeContactCounts) countGroupMembers(contentResolver, id) else null,
                )
            }
        }
        return null
    }

    /**
     * Get all groups that a contact belongs to.
     */
    fun getGroupsForContact(
        contentResolver: ContentResolver,
        contactId: String,
    ): List<Group> {
        // Get group IDs from membership data
        val groupIds = mutableListOf<String>()
        // First pass: collects the group row id from each membership data row of the contact. A
        // contact with several raw contacts in one group yields that id more than once.
        contentResolver
            .query(
                Data.CONTENT_URI,
                arrayOf(GroupMembership.GROUP_ROW_ID),
                "${GroupMembership.CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
                arrayOf(contactId, GroupMembership.CONTENT_ITEM_TYPE),
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // Empty group ids are skipped.
                        CursorReader.getString(cursor, GroupMembership.GROUP_ROW_ID, "")
                            .takeIf { it.isNotEmpty() }
                            ?.let { groupIds.add(it) }
                    } while (cursor.moveToNext())
                }
            }

        // Returning here avoids building an "IN ()" clause with no placeholders.
        if (groupIds.isEmpty()) return emptyList()

        // Fetch group details
        val groups = mutableListOf<Group>()
        // One "?" per collected id, so ids [3, 7, 3] give "?,?,?". A repeated id still matches its
        // group row only once.
        val idPlaceholders = groupIds.joinToString(",") { "?" }
        // The same visibility filters as listGroups apply, so memberships in hidden or deleted
        // groups are not returned.
        contentResolver
            .query(
                Groups.CONTENT_URI,
                arrayOf(
                    Groups._ID,
                    Groups.TITLE,
                    Groups.ACCOUNT_TYPE,
                    Groups.ACCOUNT_NAME,
                ),
                "${Groups._ID} IN ($idPlaceholders) " +
                    "AND ${Groups.AUTO_ADD} = 0 " +
                    "AND ${Groups.FAVORITES} = 0 " +
                    "AND ${Groups.DELETED} = 0 " +
                    "AND ${Groups.GROUP_VISIBLE} = 1",
                groupIds.toTypedArray(),
                Groups.TITLE,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val id = CursorReader.getString(cursor, Groups._ID, "")
                        val name = CursorReader.getString(cursor, Groups.TITLE, "")
                        val accountType = CursorReader.getString(cursor, Groups.ACCOUNT_TYPE)
                        val accountName = CursorReader.getString(cursor, Groups.ACCOUNT_NAME)
                        val account = if (accountType != null && accountName != null) Account(accountType, accountName) else null
                        // Counts are not loaded here, so contactCount is null.
                        groups.add(Group(id, name, account, null))
                    } while (cursor.moveToNext())
                }
            }

        return groups
    }

    /**
     * Add contacts to a group.
     *
     * @param contentResolver The ContentResolver
     * @param groupId The group ID
     * @param contactIds Contacts to add
     */
    @Throws(RemoteException::class)
    fun addContactsToGroup(
        contentResolver: ContentResolver,
        groupId: String,
        contactIds: List<String>,
    ) {
        // An empty list returns before any lookup, so a missing group raises no error in that
        // case.
        if (contactIds.isEmpty()) return

        // Throws IllegalStateException if the id is missing or soft-deleted. Because findGroup
        // does not check visibility, hidden groups are accepted.
        val group = findGroup(contentResolver, groupId, false)
            ?: throw IllegalStateException("Group not found: $groupId")
        val groupAccount = group.account
        val ops = mutableListOf<ContentProviderOperation>()
        for (contactId in contactIds) {
            // Membership rows attach to raw contacts, so those in the group's account are used, or
            // local raw contacts when the group has no account.
            val rawIds =
                if (groupAccount != null) {
                    ContactAccounts.queryRawContactIds(contentResolver, contactId, groupAccount)
                } else {
                    ContactAccounts.getLocalRawContactIds(contentResolver, contactId)
                }
            // Any contact without a matching raw contact aborts the call before the batch runs, so
            // nothing is inserted for the earlier contacts either.
            if (rawIds.isEmpty()) {
                val detail =
                    if (groupAccount != null) {
                        "matching group account: ${groupAccount.type}/${groupAccount.name}"
                    } else {
                        "in the local account, matching the group's"
                    }
                throw IllegalStateException("No raw contacts found for contact: $contactId $detail")
            }
            // Each matching raw contact gets its own membership insert.
            for (rawId in rawIds) {
                // withYieldAllowed lets the provider yield between operations during a long batch.
                ops.add(
                    ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValue(GroupMembership.RAW_CONTACT_ID, rawId)
                        .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                        .withYieldAllowed(true)
                        .build(),
                )
            }
        }
        // All inserts go through BatchRunner as one batch. OperationApplicationException is
        // rethrown as IllegalStateException, while RemoteException propagates as declared.
        try {
            BatchRunner.applyBatch(contentResolver, ContactsContract.AUTHORITY, ops)
        } catch (e: OperationApplicationException) {
            throw IllegalStateException("Failed to add contacts to group: ${e.message}", e)
        }
    }

    /**
     * Remove multiple contacts from a group.
     */
    fun removeContactsFromGroup(
        contentResolver: ContentResolver,
        groupId: String,
        contactIds: List<String>,
    ) {
        // Args are ordered as mime type, group id, then the contact ids. Two contacts give "?,?"
        // and four args.
        val placeholders = contactIds.joinToString(",") { "?" }
        // Matching on CONTACT_ID removes this group's membership rows for every raw contact of
        // each contact, whatever their account.
        contentResolver.delete(
            Data.CONTENT_URI,
            "${Data.MIMETYPE} = ? AND " +
                "${GroupMembership.GROUP_ROW_ID} = ? AND " +
                "${GroupMembership.CONTACT_ID} IN ($placeholders)",
            arrayOf(GroupMembership.CONTENT_ITEM_TYPE, groupId) + contactIds.toTypedArray(),
        )
    }

    /**
     * Count the number of distinct contacts in a group.
     */
    private fun countGroupMembers(
        contentResolver: ContentResolver,
        groupId: String,
    ): Int {
        // Returns one row per membership data row, so a contact whose several raw contacts are in
        // the group appears several times.
        val cursor =
            contentResolver.query(
                Data.CONTENT_URI,
                arrayOf(GroupMembership.CONTACT_ID),
                "${Data.MIMETYPE} = ? AND ${GroupMembership.GROUP_ROW_ID} = ?",
                arrayOf(
                    GroupMembership.CONTENT_ITEM_TYPE,
                    groupId,
                ),
                null,
            )
        // A null cursor counts as zero.
        return cursor?.use { c ->
            val contactIds: List<String> =
                if (!c.moveToFirst()) {
                    emptyList()
                } else {
                    buildList {
                        do {
                            add(CursorReader.getString(c, GroupMembership.CONTACT_ID, ""))
                        } while (c.moveToNext())
                    }
                }
            // Empty ids are dropped and duplicates collapsed, so contact ids [5, 5, 9] count as 2.
            contactIds.filter { it.isNotEmpty() }.toSet().size
        }
            ?: 0
    }
}
