/*
 * Turns rows from the Android contacts provider into Contact objects, keeping one ContactBuilder
 * per contact id in a map that every later step writes into. Base fields come from the Contacts
 * (or Profile) table. The requested MIME types are then read from the Data table, either in one
 * query or split across the shared thread pool, with each part merged back on the calling thread.
 * Accounts and raw-contact identifiers are attached next, and buildContact runs last, once all of
 * these have been set. When the only MIME type is the photo type, the Data query is skipped and
 * the photo comes from the contact row's thumbnail URI.
 */
package app.contacts

import model.Contact
import entities.RawContactRef
import photos.ContactPhoto
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import app.accounts.model.Account
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import app.database.BatchRunner
import app.database.CursorReader
import builders.ContactBuilder

object ContactsLoader {
    /**
     * Shared by every call of fetchInto that has more than one chunk. chunkSets never yields more
     * than four chunks, so all of one call's data queries can run at the same time on the four
     * threads.
     */
    private val executor = Executors.newFixedThreadPool(4)

    /**
     * Returns contacts in the cursor's display-name order, after the account filter and the limit.
     * Within each batch handed over by BatchRunner, contacts are added in cappedIds order. Ids
     * with an empty _ID are dropped.
     */
    fun loadContacts(
        contentResolver: ContentResolver,
        properties: Set<String>,
        contactMap: Map<String, Any?>?,
        account: Account?,
        limit: Int?,
    ): List<Contact> {
        val idSet = ContactSource.findContacts(contentResolver, contactMap).contactIds
        // A null set is passed on to buildInClause. Only a non-null empty set, meaning the search
        // matched nothing, ends the call here.
        if (idSet != null && idSet.isEmpty()) {
            return emptyList()
        }

        val selectionQuery = SelectionBuilder.buildInClause(idSet)
        val mimeTypes = ContactQueries.buildMimeTypes(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProjection = ContactQueries.buildDataProjection(properties)
        val contactIds = mutableListOf<String>()
        val contactsMap = mutableMapOf<String, ContactBuilder>()

        // Directory.DEFAULT selects the default (local) contacts directory.
        val contactUri = ContactsContract.Contacts.CONTENT_URI
            .buildUpon()
            .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, ContactsContract.Directory.DEFAULT.toString())
            .build()

        // The UNICODE-collated sort is what sets the final order, because contactIds is filled in
        // cursor order and every later step keeps list order.
        val cursor: Cursor? = contentResolver.query(
            contactUri,
            ContactQueries.buildContactProjection(properties, photoOnly),
            selectionQuery.selection,
            selectionQuery.selectionArgs,
            "${ContactsContract.Contacts.DISPLAY_NAME} COLLATE UNICODE ASC"
        )

        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    // The empty default makes getOrCreate return null, so a row without an id adds
                    // nothing to contactsMap or contactIds.
                    val id = CursorReader.getString(c, ContactsContract.Contacts._ID, "")
                    val builder = getOrCreate(contactsMap, id)
                    if (builder != null) {
                        ContactFieldReader.readProperties(c, properties, builder)
                        // For a photo-only request, the Data query is skipped later, so the
                        // thumbnail URI on this row is the photo's only source.
                        if (photoOnly) {
                            applyPhotoUri(
                                builder,
                                contentResolver,
                                CursorReader.getString(c, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI),
                            )
                        }
                        contactIds.add(id)
                    }
                } while (c.moveToNext())
            }
        }

        // The account's contact ids go into a set for fast lookups, and filtering contactIds
        // rather than that set keeps the name order.
        val filteredIds = if (account != null) {
            val accountContactIds = ContactAccounts.getContactIdsForAccount(
                contentResolver,
                account,
                contactIds,
            ).toSet()
            contactIds.filter { accountContactIds.contains(it) }
        } else {
            contactIds
        }

        // The limit is applied after the account filter, so it counts matching contacts only. With
        // 10 contacts, 6 of them in the account and a limit of 3, the result is the first 3 of
        // those 6 by name. A negative limit makes take throw IllegalArgumentException.
        val cappedIds = if (limit != null) {
            filteredIds.take(limit)
        } else {
            filteredIds
        }

        if (cappedIds.isEmpty()) {
            return emptyList()
        }

        val contacts = mutableListOf<Contact>()
        // Builders in contactsMap whose ids were filtered out or capped are never built, because
        // fillBatch only builds the ids in each batch.
        BatchRunner.forEachBatch(cappedIds) { batch ->
            fillBatch(
                mimeTypes,
                photoOnly,
                contentResolver,
                account,
                properties,
                dataProjection,
                contactsMap,
                contacts,
                batch,
            )
        }

        return contacts
    }

    /**
     * With usePermanentId, id is treated as a lookup key and resolved to the current contact URI.
     * The call returns null if the key resolves to nothing or the URI has no last segment.
     */
    fun loadContact(
        contentResolver: ContentResolver,
        id: String,
        properties: Set<String>,
        account: Account?,
        rawContactIds: List<Long>?,
        usePermanentId: Boolean = false,
    ): Contact? {
        val contactId = if (usePermanentId) {
            val lookupUri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                id,
            )
            val contactUri = ContactsContract.Contacts.lookupContact(contentResolver, lookupUri) ?: return null
            // The last path segment of the resolved contact URI is used as the contact id for
            // every query below.
            contactUri.lastPathSegment ?: return null
        } else {
            id
        }

        val mimeTypes = ContactQueries.buildMimeTypes(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val contactsMap = queryContacts(
            contentResolver,
            listOf(contactId),
            properties,
            photoOnly,
        )
        // Returns null when the Contacts query returned no row for this id.
        val builder = contactsMap[contactId] ?: return null
        val dataProjection = ContactQueries.buildDataProjection(properties)

        // Skipped when no MIME types are wanted, and also for photo-only requests, whose photo was
        // already set from the thumbnail URI.
        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInto(
                contentResolver,
                contactId,
                null,
                rawContactIds,
                account,
                properties,
                dataProjection,
                mimeTypes,
                contactsMap,
            )
        }

        // Accounts are set after the data merge and before buildContact, which runs only after all
        // fields are in place.
        val accounts = ContactAccounts.getAccountsForContact(contentResolver, contactId)
        builder.setAccounts(accounts)

        if (properties.contains("identifiers")) {
            loadIdentifiers(contentResolver, listOf(contactId), contactsMap)
        }

        return builder.buildContact(properties, contentResolver)
    }

    /**
     * Returns one entry for each requested id that has a builder, keyed by contact id.
     * rawContactIdsMap narrows the Data query for each batch to the listed raw contacts.
     */
    fun loadContactsById(
        contentResolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        rawContactIdsMap: Map<String, List<Long>>,
    ): Map<String, Contact?> {
        if (contactIds.isEmpty()) return emptyMap()

        val result = mutableMapOf<String, Contact?>()
        val mimeTypes = ContactQueries.buildMimeTypes(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProjection = ContactQueries.buildDataProjection(properties)

        val contactsMap = queryContacts(
            contentResolver,
            contactIds,
            properties,
            photoOnly,
        )

        // When no requested id has a contact row, no batch work is done at all.
        if (contactsMap.isEmpty()) {
            return emptyMap()
        }

        // Batches follow the requested ids, not only the ones found. fillBatchMap builds only
        // those ids that have a builder.
        BatchRunner.forEachBatch(contactIds) { batch ->
            fillBatchMap(
                mimeTypes,
                photoOnly,
                contentResolver,
                properties,
                dataProjection,
                contactsMap,
                rawContactIdsMap,
                result,
                batch,
            )
        }

        return result
    }

    /**
     * Reads the device owner's profile. Only the first row of the Profile cursor is used, and null
     * is returned when that cursor is empty.
     */
    fun loadProfile(
        contentResolver: ContentResolver,
        properties: Set<String>,
    ): Contact? {
        val uri = ContactsContract.Profile.CONTENT_URI
        val mimeTypes = ContactQueries.buildMimeTypes(properties)
        val photoOnly = isPhotoOnly(mimeTypes)
        val dataProjection = ContactQueries.buildDataProjection(properties)
        val contactsMap = mutableMapOf<String, ContactBuilder>()

        var profileId: String? = null
        val cursor = contentResolver.query(
            uri,
            ContactQueries.buildContactProjection(properties, photoOnly),
            null,
            null,
            null,
        )

        cursor?.use { c ->
            if (c.moveToFirst()) {
                val id = CursorReader.getString(c, ContactsContract.Contacts._ID, "")
                if (id != null) {
                    // Here the builder is created directly, with no check for an empty id.
                    val builder = contactsMap.getOrPut(id) { ContactBuilder(id, null) }
                    ContactFieldReader.readProperties(c, properties, builder)
                    profileId = id

                    if (photoOnly) {
                        applyPhotoUri(
                            builder,
                            contentResolver,
                            CursorReader.getString(c, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI),
                        )
                    }
                }
            }
        }

        val contactId = profileId ?: return null
        // The profile's Data query is filtered by contact id and MIME types only, with no raw
        // contact ids and no account.
        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInto(
                contentResolver,
                contactId,
                null,
                null,
                null,
                properties,
                dataProjection,
                mimeTypes,
                contactsMap,
            )
        }

        val builder = contactsMap[contactId] ?: return null
        val accounts = ContactAccounts.getAccountsForContact(contentResolver, contactId)
        builder.setAccounts(accounts)

        if (properties.contains("identifiers")) {
            loadIdentifiers(contentResolver, listOf(contactId), contactsMap)
        }

        return builder.buildContact(properties, contentResolver)
    }

    /**
     * Returns every column of every Data row for one contact, grouped by MIME type, without going
     * through ContactBuilder. It returns null when no row with a non-empty MIME type is found.
     */
    fun queryContactData(
        contentResolver: ContentResolver,
        contactId: String,
    ): Map<String, MutableList<Map<String, Any?>>>? {
        val out = mutableMapOf<String, MutableList<Map<String, Any?>>>()

        // A null projection asks the provider for all columns, so each row map's keys are whatever
        // columns the provider returns.
        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            "${ContactsContract.Data.CONTACT_ID} = ?",
            arrayOf(contactId),
            null,
        )

        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val row = mutableMapOf<String, Any?>()
                    for (i in 0 until c.columnCount) {
                        val columnName = c.getColumnName(i)
                        // Each value keeps its SQLite storage type. Blobs become single-line
                        // Base64 text, and any other type is read as a string.
                        val value: Any? = when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(
                                c.getBlob(i),
                                Base64.NO_WRAP,
                            )
                            else -> c.getString(i)
                        }
                        row[columnName] = value
                    }

                    // A row whose MIMETYPE is empty or missing is read but not added to any group.
                    CursorReader.getString(c, ContactsContract.Data.MIMETYPE, "")
                        .takeIf { it.isNotEmpty() }
                        ?.let { mimeType ->
                            out.getOrPut(mimeType) { mutableListOf() }.add(row)
                        }
                } while (c.moveToNext())
            }
        }

        // An empty result is reported as null rather than an empty map.
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Runs one unsorted Contacts query for the given ids and returns a new map of builders with
     * the base fields filled in. When photoOnly is set, the thumbnail photo is attached as well.
     */
    private fun queryContacts(
        contentResolver: ContentResolver,
        contactIds: List<String>,
        properties: Set<String>,
        photoOnly: Boolean,
    ): MutableMap<String, ContactBuilder> {
        val contactsMap = mutableMapOf<String, ContactBuilder>()
        val query = SelectionBuilder.buildInClause(contactIds)

        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            ContactQueries.buildContactProjection(properties, photoOnly),
            query.selection,
            query.selectionArgs,
            null,
        )

        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = CursorReader.getString(c, ContactsContract.Contacts._ID, "")
                    val builder = getOrCreate(contactsMap, id)
                    if (builder != null) {
                        ContactFieldReader.readProperties(c, properties, builder)
                        if (photoOnly) {
                            applyPhotoUri(
                                builder,
                                contentResolver,
                                CursorReader.getString(
                                    c,
                                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                                ),
                            )
                        }
                    }
                } while (c.moveToNext())
            }
        }

        return contactsMap
    }

    /**
     * Steps for one batch: data rows, then accounts, then identifiers, then buildContact. Building
     * must come last, because the built Contact can only reflect fields that were set before it.
     */
    private fun fillBatch(
        mimeTypes: Set<String>,
        photoOnly: Boolean,
        contentResolver: ContentResolver,
        account: Account?,
        properties: Set<String>,
        dataProjection: List<String>,
        contactsMap: MutableMap<String, ContactBuilder>,
        contacts: MutableList<Contact>,
        batch: List<String>,
    ) {
        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInto(
                contentResolver,
                null,
                batch,
                null,
                account,
                properties,
                dataProjection,
                mimeTypes,
                contactsMap,
            )
        }

        // Accounts come from a single query per batch. A contact with no accounts gets an explicit
        // empty list.
        val accountsMap = ContactAccounts.getAccountsByContactIds(contentResolver, batch)
        batch.forEach { contactId ->
            contactsMap[contactId]?.setAccounts(accountsMap[contactId] ?: emptyList())
        }

        if (properties.contains("identifiers")) {
            loadIdentifiers(contentResolver, batch, contactsMap)
        }

        // Contacts are appended in batch order, and ids that have no builder are skipped.
        contacts.addAll(
            batch.mapNotNull { id ->
                contactsMap[id]?.buildContact(properties, contentResolver)
            },
        )
    }

    /**
     * Same steps as fillBatch, except that the batch's raw contact ids narrow the Data query, no
     * account filter is used, and the results go into a map keyed by contact id.
     */
    private fun fillBatchMap(
        mimeTypes: Set<String>,
        photoOnly: Boolean,
        contentResolver: ContentResolver,
        properties: Set<String>,
        dataProjection: List<String>,
        contactsMap: MutableMap<String, ContactBuilder>,
        rawContactIdsMap: Map<String, List<Long>>,
        result: MutableMap<String, Contact?>,
        batch: List<String>,
    ) {
        // The raw contact ids of every contact in the batch are merged into one list. Contacts
        // missing from rawContactIdsMap add nothing to it.
        val rawIds = mutableListOf<Long>()
        batch.forEach { contactId ->
            rawContactIdsMap[contactId]?.let { rawIds.addAll(it) }
        }

        if (mimeTypes.isNotEmpty() && !photoOnly) {
            fetchInto(
                contentResolver,
                null,
                batch,
                rawIds,
                null,
                properties,
                dataProjection,
                mimeTypes,
                contactsMap,
            )
        }

        val accountsMap = ContactAccounts.getAccountsByContactIds(contentResolver, batch)
        batch.forEach { contactId ->
            contactsMap[contactId]?.setAccounts(accountsMap[contactId] ?: emptyList())
        }

        if (properties.contains("identifiers")) {
            loadIdentifiers(contentResolver, batch, contactsMap)
        }

        batch.forEach { contactId ->
            contactsMap[contactId]?.let { builder ->
                result[contactId] = builder.buildContact(properties, contentResolver)
            }
        }
    }

    /**
     * Callers pass either a single contactId or a list of contactIds, and the other one as null.
     * Each chunk of MIME types gets its own Data query into a fresh map, and all results are
     * merged into contactsMap.
     */
    private fun fetchInto(
        contentResolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        account: Account?,
        properties: Set<String>,
        dataProjection: List<String>,
        mimeTypes: Set<String>,
        contactsMap: MutableMap<String, ContactBuilder>,
    ) {
        val chunks = chunkSets(mimeTypes)
        if (chunks.isEmpty()) return

        // With a single chunk, the query runs on the calling thread and the pool is not used.
        if (chunks.size == 1) {
            val chunk = chunks.first()
            val partialMap = queryDataMap(
                contentResolver,
                contactId,
                contactIds,
                rawContactIds,
                account,
                properties,
                dataProjection,
                chunk,
            )
            mergeInto(contactsMap, partialMap)
            return
        }

        // Each task fills a map of its own, so no builder is shared between pool threads. Only
        // mergeInto, on the calling thread, touches contactsMap.
        val tasks = chunks.map { chunk ->
            executor.submit(
                Callable {
                    loadChunk(
                        contentResolver,
                        contactId,
                        contactIds,
                        rawContactIds,
                        account,
                        properties,
                        dataProjection,
                        chunk,
                    )
                },
            )
        }

        // get blocks until each task finishes, and rethrows a task's failure as
        // ExecutionException. Merging follows chunk order, so the merge order is the same on every
        // run.
        tasks.forEach { task ->
            mergeInto(contactsMap, task.get())
        }
    }

    /**
     * The body of each pool task: a plain delegation to queryDataMap for one chunk of MIME types.
     */
    private fun loadChunk(
        contentResolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        account: Account?,
        properties: Set<String>,
        dataProjection: List<String>,
        mimeTypes: Set<String>,
    ): Map<String, ContactBuilder> {
        return queryDataMap(
            contentResolver,
            contactId,
            contactIds,
            rawContactIds,
            account,
            properties,
            dataProjection,
            mimeTypes,
        )
    }

    /**
     * Builds the selection from whichever filters are non-null, then reads each Data row into a
     * builder keyed by the row's CONTACT_ID. Several rows for one contact accumulate in the same
     * builder, and rows with an empty contact id are skipped.
     */
    private fun queryDataMap(
        contentResolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<Long>?,
        account: Account?,
        properties: Set<String>,
        dataProjection: List<String>,
        mimeTypes: Set<String>,
    ): Map<String, ContactBuilder> {
        val contactsMap = mutableMapOf<String, ContactBuilder>()
        val query = SelectionBuilder.buildSelection(
            contactId,
            contactIds,
            rawContactIds,
            account,
            mimeTypes,
            contentResolver,
        )

        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            dataProjection.toTypedArray(),
            query.selection,
            query.selectionArgs,
            null,
        )

        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val cid = CursorReader.getString(c, ContactsContract.Data.CONTACT_ID, "")
                    val builder = getOrCreate(contactsMap, cid)
                    if (builder != null) {
                        ContactFieldReader.readDataProperties(c, properties, builder)
                    }
                } while (c.moveToNext())
            }
        }

        return contactsMap
    }

    /**
     * For each incoming builder, finds the matching target builder or creates a new one, then
     * merges the incoming builder into it. So an id found only in Data rows also gets a builder in
     * target.
     */
    private fun mergeInto(
        target: MutableMap<String, ContactBuilder>,
        incoming: Map<String, ContactBuilder>,
    ) {
        for ((id, builder) in incoming) {
            val existing = getOrCreate(target, id) ?: continue
            existing.merge(builder)
        }
    }

    /**
     * Returns null for an empty id and otherwise a single builder per id, created on first use
     * with a null second argument. Later calls with the same id get that same builder back.
     */
    private fun getOrCreate(
        map: MutableMap<String, ContactBuilder>,
        id: String,
    ): ContactBuilder? {
        val safeId = id.takeIf { it.isNotEmpty() } ?: return null
        return map.getOrPut(safeId) { ContactBuilder(safeId, null) }
    }

    /**
     * Reads every raw contact of the given contacts in a single query and adds a RawContactRef to
     * the matching builder for each one. Raw contacts whose contact id is not in contactsMap are
     * ignored.
     */
    private fun loadIdentifiers(
        resolver: ContentResolver,
        contactIds: List<String>,
        contactsMap: Map<String, ContactBuilder>,
    ) {
        if (contactIds.isEmpty()) return

        val projection = arrayOf(
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.ACCOUNT_NAME,
        )

        // There is one placeholder per id, so the number of arguments always matches. For example,
        // three ids give "?,?,?".
        val placeholders = contactIds.joinToString(",") { "?" }
        val cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            projection,
            "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders)",
            contactIds.toTypedArray(),
            null,
        )

        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    CursorReader.getString(c, ContactsContract.RawContacts.CONTACT_ID)
                        ?.let { contactsMap[it] }
                        ?.let { builder ->
                            val rawContactId =
                                CursorReader.getLong(c, ContactsContract.RawContacts._ID)?.toString()
                            val sourceId = CursorReader.getString(c, ContactsContract.RawContacts.SOURCE_ID)
                            val accountType = CursorReader.getString(c, ContactsContract.RawContacts.ACCOUNT_TYPE)
                            val accountName = CursorReader.getString(c, ContactsContract.RawContacts.ACCOUNT_NAME)
                            // An Account is built only when both the type and the name are
                            // non-empty. Otherwise the reference has no account.
                            val account = if (!accountType.isNullOrEmpty() && !accountName.isNullOrEmpty()) {
                                Account(accountType, accountName)
                            } else {
                                null
                            }
                            // A raw contact with no id, no source id and no account adds no
                            // reference.
                            if (rawContactId != null || sourceId != null || account != null) {
                                builder.identifiers().add(
                                    RawContactRef(
                                        id = rawContactId,
                                        sourceId = sourceId,
                                        account = account,
                                    ),
                                )
                            }
                        }
                } while (c.moveToNext())
            }
        }
    }

    /**
     * Does nothing when fromUri returns null. Otherwise the new photo is merged into the builder's
     * current photo, and if that merge returns null, the new photo replaces the old one.
     */
    private fun applyPhotoUri(
        builder: ContactBuilder,
        contentResolver: ContentResolver,
        photoUri: String?,
    ) {
        val photo = ContactPhoto.fromUri(contentResolver, photoUri) ?: return
        val current = builder.photo()
        val mergedPhoto = if (current != null) {
            current.merge(photo) ?: photo
        } else {
            photo
        }
        builder.setPhoto(mergedPhoto)
    }

    // The photo alone is read from the contact's thumbnail URI instead of the data table.
    private fun isPhotoOnly(mimeTypes: Set<String>): Boolean {
        return mimeTypes.size == 1 && mimeTypes.contains(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
    }

    // Splits the MIME types into at most four sets, one data query each.
    private fun chunkSets(mimeTypes: Set<String>): List<Set<String>> {
        if (mimeTypes.isEmpty()) return emptyList()
        val list = mimeTypes.toList()
        val desired = Math.min(4, list.size)
        // The chunk size is rounded up so that no more than desired chunks are made. With 10
        // types, desired is 4 and the chunk size is 13/4 = 3, which gives sets of 3, 3, 3 and 1.
        // With 5 types, the chunk size is 2, which gives three sets. With 3 types, there are three
        // sets of one.
        val chunkSize = (list.size + desired - 1) / desired
        return list.chunked(chunkSize).map { it.toSet() }
    }
}
