package app.contacts

import android.content.ContentResolver
import android.os.Build
import android.provider.ContactsContract
import app.accounts.model.Account
import app.contacts.fields.RawContactId
import model.Contact
import app.database.BatchRunner
import app.database.CursorReader

/**
 * Groups queries on the raw-contacts table that link contacts, their raw contacts and the accounts
 * those belong to. Each query is closed through use, and a null cursor gives an empty result.
 */
internal object ContactAccounts {
    /**
     * Returns the distinct accounts of the raw contacts under one contact, each turned into a map
     * by Account.toMap. The SQL already drops a NULL type or name; the Kotlin check also drops
     * empty strings, which the SQL lets through.
     */
    fun getAccountsForContact(contentResolver: ContentResolver, contactId: String): List<Map<String, String>> {
        val cursor =
            contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                ),
                "${ContactsContract.RawContacts.CONTACT_ID} = ? AND ${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NOT NULL AND ${ContactsContract.RawContacts.ACCOUNT_NAME} IS NOT NULL",
                arrayOf(contactId),
                null,
            )

        // Holds null for each skipped row so that filterNotNull can drop them at the end.
        val accounts = mutableListOf<Account?>()

        cursor?.use {
            // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
            // least one row exists.
            if (it.moveToFirst()) {
                do {
                    val type = CursorReader.getString(it, ContactsContract.RawContacts.ACCOUNT_TYPE)
                    val name = CursorReader.getString(it, ContactsContract.RawContacts.ACCOUNT_NAME)
                    accounts.add(
                        when {
                            name.isNullOrEmpty() -> null
                            type.isNullOrEmpty() -> null
                            else -> Account(type, name)
                        },
                    )
                } while (it.moveToNext())
            }
        }

        // Several raw contacts of one contact can share an account; distinct keeps one per
        // Account equality.
        return accounts.filterNotNull().distinct().map { it.toMap() }
    }

    /**
     * Batched form of getAccountsForContact over many contacts. A contact whose raw contacts have
     * no usable account gets no key at all rather than an empty list, so callers must read a
     * missing key as no accounts.
     */
    fun getAccountsByContactIds(
        contentResolver: ContentResolver,
        contactIds: List<String>,
    ): Map<String, List<Map<String, String>>> {
        if (contactIds.isEmpty()) return emptyMap()

        // The sets drop an account that repeats across a contact's raw contacts, and mutableSetOf
        // keeps insertion order.
        val accountsByContactId = mutableMapOf<String, MutableSet<Account>>()

        // forEachBatch hands over slices of contactIds, and each slice gets its own query with one
        // "?" per id, so three ids give "IN (?,?,?)".
        BatchRunner.forEachBatch(contactIds) { batch ->
            val placeholders = batch.joinToString(",") { "?" }
            contentResolver
                .query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(
                        ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.ACCOUNT_NAME,
                    ),
                    "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders) AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NOT NULL AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME} IS NOT NULL",
                    batch.toTypedArray(),
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            // continue in a Kotlin do-while jumps to the condition, so a skipped
                            // row still advances the cursor instead of looping on it.
                            val contactId = CursorReader.getString(cursor, ContactsContract.RawContacts.CONTACT_ID) ?: continue
                            val type = CursorReader.getString(cursor, ContactsContract.RawContacts.ACCOUNT_TYPE)
                            val name = CursorReader.getString(cursor, ContactsContract.RawContacts.ACCOUNT_NAME)
                            if (name.isNullOrEmpty() || type.isNullOrEmpty()) continue

                            val accounts = accountsByContactId.getOrPut(contactId) { mutableSetOf() }
                            accounts.add(Account(type, name))
                        } while (cursor.moveToNext())
                    }
                }
        }

        return accountsByContactId
            .mapValues { (_, accounts) -> accounts.map { it.toMap() } }
    }

    /**
     * Returns the ids of contacts with at least one raw contact in account. A null or empty
     * candidate list means no filter: every contact of the account is returned, not none.
     */
    fun getContactIdsForAccount(
        contentResolver: ContentResolver,
        account: Account,
        candidateContactIds: List<String>?,
    ): List<String> {
        // A set, so a contact id found in more than one batch, or repeated in the input, is
        // returned once.
        val result = mutableSetOf<String>()

        if (candidateContactIds.isNullOrEmpty()) {
            return contentResolver
                .query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
                    arrayOf(account.type, account.name),
                    null,
                )?.use { cursor ->
                    val ids = mutableListOf<String?>()
                    if (cursor.moveToFirst()) {
                        do {
                            val id = CursorReader.getString(cursor, ContactsContract.RawContacts.CONTACT_ID)
                            ids.add(id)
                        } while (cursor.moveToNext())
                    }
                    // toSet drops the repeats produced by a contact with several raw contacts in
                    // the same account.
                    ids.filterNotNull().toSet().toList()
                }.orEmpty()
        }

        // The arguments run type, name, then the batch ids, matching the order of the ? marks in
        // the selection.
        BatchRunner.forEachBatch(candidateContactIds) { batch ->
            val placeholders = batch.joinToString(",") { "?" }
            contentResolver
                .query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME} = ? AND " +
                        "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders)",
                    arrayOf(account.type, account.name) + batch,
                    null,
                )?.use { cursor ->
                    val ids = mutableListOf<String?>()
                    if (cursor.moveToFirst()) {
                        do {
                            val id = CursorReader.getString(cursor, ContactsContract.RawContacts.CONTACT_ID)
                            ids.add(id)
                        } while (cursor.moveToNext())
                    }
                    ids.filterNotNull().toSet().toList()
                }?.let { result.addAll(it) }
        }

        return result.toList()
    }

    /**
     * Returns the system default account only from TIRAMISU on, and only when both its name and
     * type are non-empty. Otherwise it returns null, which callers read as no default.
     */
    fun getDefaultAccount(contentResolver: ContentResolver): Account? {
        // The API 36 default (RawContacts.DefaultAccount) is not in the SDK this project compiles
        // against (35), so the settings default is read there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val systemDefault = ContactsContract.Settings.getDefaultAccount(contentResolver)
            if (systemDefault != null &&
                systemDefault.name.isNotEmpty() &&
                systemDefault.type.isNotEmpty()
            ) {
                return Account(systemDefault.type, systemDefault.name)
            }
        }
        return null
    }

    /**
     * Returns the ids of this contact's raw contacts that have no account, meaning both type and
     * name are NULL. Rows whose id reads as null are dropped.
     */
    fun getLocalRawContactIds(
        contentResolver: ContentResolver,
        contactId: String,
    ): List<Long> {
        return contentResolver
            .query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts.Entity._ID),
                "${ContactsContract.RawContacts.CONTACT_ID} = ? AND " +
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} IS NULL AND " +
                    "${ContactsContract.RawContacts.ACCOUNT_NAME} IS NULL",
                arrayOf(contactId),
                null,
            )?.use { cursor ->
                val ids = mutableListOf<Long?>()
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(CursorReader.getLong(cursor, ContactsContract.RawContacts._ID))
                    } while (cursor.moveToNext())
                }
                ids.filterNotNull()
            }
            .orEmpty()
    }

    /**
     * Picks the raw contact to treat as primary: first the one that owns the most data rows, then
     * a raw contact of this contact in the default account, then the first of rawContactIds.
     * getDefaultAccount is a lambda, so the default is looked up only when the first step gives
     * null. rawContactIds.first() throws NoSuchElementException on an empty list.
     */
    fun getPrimaryRawContactId(
        contentResolver: ContentResolver,
        contact: Contact,
        contactId: String,
        rawContactIds: List<Long>,
        getDefaultAccount: () -> Account?,
    ): Long {
        val bestId = findBestRawContactId(contentResolver, contact, rawContactIds)
        if (bestId != null) {
            return bestId
        }

        getDefaultAccount()?.let { default ->
            val defaultRawIds = getRawContactIds(contentResolver, default, contactId)
            defaultRawIds.firstOrNull()?.let {
                return it
            }
        }

        return rawContactIds.first()
    }

    /**
     * Scores each raw contact by how many of contact's data rows point at it through rawId, and
     * returns the highest. Ties, including all zeros, go to the earliest id in rawContactIds,
     * because counts keeps insertion order and maxByOrNull keeps the first maximum. Example: ids
     * [5, 9], with the name on 5 and two phones on 9, give {5=1, 9=2}, so the result is 9. Returns
     * null only for an empty list.
     */
    fun findBestRawContactId(
        contentResolver: ContentResolver,
        contact: Contact,
        rawContactIds: List<Long>,
    ): Long? {
        if (rawContactIds.isEmpty()) return null

        val rawContactLookup = rawContactIds.map { it.toString() }.toSet()
        val counts = mutableMapOf<Long, Int>()

        // Seeding every id with zero lets a raw contact that owns no data rows still win when it
        // comes first.
        rawContactIds.forEach { counts[it] = 0 }

        // Counts a data row for the raw contact it belongs to
        fun tally(value: RawContactId?) {
            // Drops a value that is null, is not among rawContactIds as a string, or does not
            // parse as a Long. The string lookup avoids parsing ids that cannot match.
            val rawId = value?.value?.takeIf { it in rawContactLookup }?.toLongOrNull() ?: return
            if (rawId in rawContactIds) {
                counts[rawId] = (counts[rawId] ?: 0) + 1
            }
        }

        // name is a single optional field; the others are lists, and each item is counted once.
        tally(contact.name?.rawId)
        contact.phones.forEach { tally(it.rawId) }
        contact.emails.forEach { tally(it.rawId) }
        contact.addresses.forEach { tally(it.rawId) }
        contact.organizations.forEach { tally(it.rawId) }
        contact.websites.forEach { tally(it.rawId) }
        contact.socialMedia.forEach { tally(it.rawId) }
        contact.events.forEach { tally(it.rawId) }
        contact.relations.forEach { tally(it.rawId) }
        contact.notes.forEach { tally(it.rawId) }

        return counts.maxByOrNull { it.value }?.key
    }

    /**
     * Returns the raw-contact ids in account. With contactId null it covers every contact in that
     * account; otherwise it covers only the given contact.
     */
    fun getRawContactIds(
        contentResolver: ContentResolver,
        account: Account,
        contactId: String?,
    ): List<Long> {
        val (selection, selectionArgs) = buildAccountSelection(account, contactId)
        return contentResolver
            .query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID),
                selection,
                selectionArgs,
                null,
            )?.use { cursor ->
                val ids = mutableListOf<Long?>()
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(CursorReader.getLong(cursor, ContactsContract.RawContacts._ID))
                    } while (cursor.moveToNext())
                }
                ids.filterNotNull()
            }.orEmpty()
    }

    /**
     * Batched lookup of raw-contact ids in account across contactIds. The results of each batch
     * are appended in batch order, with no deduplication.
     */
    fun getRawContactIdsForAccount(
        contentResolver: ContentResolver,
        account: Account,
        contactIds: List<String>,
    ): List<Long> {
        if (contactIds.isEmpty()) return emptyList()
        val result = mutableListOf<Long>()
        BatchRunner.forEachBatch(contactIds) { batch ->
            val placeholders = batch.joinToString(",") { "?" }
            contentResolver
                .query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts._ID),
                    "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND ${ContactsContract.RawContacts.ACCOUNT_NAME} = ? AND " +
                        "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders)",
                    arrayOf(account.type, account.name) + batch,
                    null,
                )?.use { cursor ->
                    val ids = mutableListOf<Long?>()
                    if (cursor.moveToFirst()) {
                        do {
                            ids.add(CursorReader.getLong(cursor, ContactsContract.RawContacts._ID))
                        } while (cursor.moveToNext())
                    }
                    ids
                }?.filterNotNull()
                    ?.let { result.addAll(it) }
        }
        return result
    }

    /**
     * Builds a WHERE clause and its args in matching order. Example: type "t", name "n" and
     * contactId "42" give "account_type = ? AND account_name = ? AND contact_id = ?" with ["t",
     * "n", "42"]. With contactId null, the last part and its arg are left out.
     */
    fun buildAccountSelection(
        account: Account,
        contactId: String?,
    ): Pair<String, Array<String>> {
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()

        selectionParts.add("${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?")
        selectionArgs.add(account.type)
        selectionParts.add("${ContactsContract.RawContacts.ACCOUNT_NAME} = ?")
        selectionArgs.add(account.name)

        if (contactId != null) {
            selectionParts.add("${ContactsContract.RawContacts.CONTACT_ID} = ?")
            selectionArgs.add(contactId)
        }

        return selectionParts.joinToString(" AND ") to selectionArgs.toTypedArray()
    }

    /**
     * Maps each requested contact id to its raw-contact ids. Every id is seeded with an empty list
     * first, so a contact with no raw contacts still appears. LinkedHashMap keeps the input order,
     * and duplicate input ids collapse to one key.
     */
    fun getRawContactIdsMap(
        contentResolver: ContentResolver,
        contactIds: List<String>,
    ): Map<String, MutableList<Long>> {
        if (contactIds.isEmpty()) return emptyMap()

        val result = LinkedHashMap<String, MutableList<Long>>()
        contactIds.forEach { id -> result[id] = mutableListOf() }

        BatchRunner.forEachBatch(contactIds) { batch ->
            val placeholders = batch.joinToString(",") { "?" }
            contentResolver
                .query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID),
                    "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders)",
                    batch.toTypedArray(),
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val contactId = CursorReader.getString(cursor, ContactsContract.RawContacts.CONTACT_ID)
                            val rawId = CursorReader.getLong(cursor, ContactsContract.RawContacts._ID)
                            if (contactId != null && rawId != null) {
                                // The ?. skips rows for contact ids that were not requested, since
                                // only seeded keys get filled.
                                result[contactId]?.add(rawId)
                            }
                        } while (cursor.moveToNext())
                    }
                }
        }

        return result
    }

    /**
     * Returns the raw-contact ids of one contact: all of them when account is null, otherwise only
     * those in that account. The account clauses are appended after CONTACT_ID, so the args stay
     * in the same order as the ? marks.
     */
    fun queryRawContactIds(
        contentResolver: ContentResolver,
        contactId: String,
        account: Account? = null,
    ): List<Long> {
        val selectionParts = mutableListOf("${ContactsContract.RawContacts.CONTACT_ID} = ?")
        val selectionArgs = mutableListOf(contactId)

        account?.let { selectedAccount ->
            selectionParts.add("${ContactsContract.RawContacts.ACCOUNT_TYPE} = ?")
            selectionArgs.add(selectedAccount.type)
            selectionParts.add("${ContactsContract.RawContacts.ACCOUNT_NAME} = ?")
            selectionArgs.add(selectedAccount.name)
        }

        return contentResolver
            .query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID),
                selectionParts.joinToString(" AND "),
                selectionArgs.toTypedArray(),
                null,
            )?.use { cursor ->
                val ids = mutableListOf<Long?>()
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(CursorReader.getLong(cursor, ContactsContract.RawContacts._ID))
                    } while (cursor.moveToNext())
                }
                ids.filterNotNull()
            }.orEmpty()
    }
}
