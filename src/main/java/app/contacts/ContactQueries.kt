/*
 * Builds the column lists and MIME-type filters for querying the Android contacts provider from a
 * set of requested property names, and then orders the typed detail lists read back from it. One
 * `fields` set drives three builders: `buildContactProjection` picks columns on the Contacts
 * table, `buildDataProjection` picks generic Data columns, and `buildMimeTypes` names the Data row
 * kinds those columns are read from. The `sort*` functions order the resulting model lists by each
 * item's type sort key. Emails and phones are first deduplicated and then put primary-first. No
 * mutable state is shared, so the calls can happen in any order.
 */
package app.contacts

import android.provider.ContactsContract
import model.Email
import model.Event
import model.Note
import model.Organization
import model.Phone
import model.PostalAddress
import model.Relation
import model.SocialMedia
import model.Website
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareValues

internal object ContactQueries {

    // Projection column names.
    private const val COL_DISPLAY_NAME = "display_name"
    /**
     * Each constant is added to a projection only when its matching property is requested;
     * `is_primary` is shared by phone and email rows.
     */
    private const val COL_CUSTOM_RINGTONE = "custom_ringtone"
    private const val COL_SEND_TO_VOICEMAIL = "send_to_voicemail"
    private const val COL_CONTACT_LAST_UPDATED_TIMESTAMP = "contact_last_updated_timestamp"
    private const val COL_STARRED = "starred"
    private const val COL_RAW_CONTACT_ID = "raw_contact_id"
    private const val COL_IS_PRIMARY = "is_primary"

    // Generic data columns of ContactsContract.Data.
    private const val DATA1 = "data1"
    private const val DATA2 = "data2"
    private const val DATA3 = "data3"
    private const val DATA4 = "data4"
    private const val DATA5 = "data5"
    private const val DATA6 = "data6"
    private const val DATA7 = "data7"
    private const val DATA8 = "data8"
    private const val DATA9 = "data9"
    private const val DATA10 = "data10"
    /**
     * For Photo rows, `data15` holds the thumbnail bytes, and it is requested only for
     * "photoThumbnail".
     */
    private const val DATA15 = "data15"

    /**
     * Recognised property names, published read-only through `PROPERTY_NAMES`.
     */
    private val propertyNames = setOf(
        "name", "phone", "email", "address", "organization",
        "website", "socialMedia", "event", "relation", "note", "favorite", "ringtone", "sendToVoicemail",
        "timestamp", "photoThumbnail",
    )

    val PROPERTY_NAMES: Set<String> = propertyNames

    /**
     * The projection always starts with `_ID` and `display_name`, and optional columns follow in
     * the order of the checks below. For example, fields {"favorite","timestamp"} with the flag
     * false give [_id, display_name, starred, contact_last_updated_timestamp]. The thumbnail URI
     * column depends only on `includePhotoThumbnailUri`, not on "photoThumbnail" in `fields`.
     */
    fun buildContactProjection(
        fields: Set<String>,
        includePhotoThumbnailUri: Boolean,
    ): Array<String> {
        val projection = mutableListOf(
            ContactsContract.Contacts._ID,
            COL_DISPLAY_NAME,
        )

        if (fields.contains("favorite")) projection.add(COL_STARRED)
        if (fields.contains("ringtone")) projection.add(COL_CUSTOM_RINGTONE)
        if (fields.contains("sendToVoicemail")) projection.add(COL_SEND_TO_VOICEMAIL)
        if (fields.contains("timestamp")) projection.add(COL_CONTACT_LAST_UPDATED_TIMESTAMP)
        if (fields.contains("identifiers")) projection.add(ContactsContract.Data.LOOKUP_KEY)
        if (includePhotoThumbnailUri) projection.add(ContactsContract.Data.PHOTO_THUMBNAIL_URI)

        return projection.toTypedArray()
    }

    /**
     * Every Data row kind reuses the same generic columns, so a column's meaning depends on the
     * row's MIME type. The list is not deduplicated: fields {"phone","email"} add data1 and
     * `is_primary` twice. The four leading id and type columns are always present.
     */
    fun buildDataProjection(fields: Set<String>): List<String> {
        val projection = mutableListOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data._ID,
            COL_RAW_CONTACT_ID,
        )

        if (fields.contains("photoThumbnail")) {
            projection.add(DATA15)
        }

        // StructuredName keeps prefix, given, middle, family, suffix and the phonetic parts in
        // data2–data9, with display name in data1. Nickname rows, also requested for "name", keep
        // their name in data1.
        if (fields.contains("name")) {
            projection.addAll(listOf(DATA4, DATA2, DATA5, DATA3, DATA6, DATA7, DATA9, DATA8, DATA1))
        }

        // Phone rows keep number in data1, normalized number in data4, and type and custom label
        // in data2 and data3.
        if (fields.contains("phone")) {
            projection.addAll(listOf(DATA1, DATA4, DATA2, DATA3, COL_IS_PRIMARY))
        }

        // Email rows keep address in data1, with type and label in data2 and data3.
        if (fields.contains("email")) {
            projection.addAll(listOf(DATA1, DATA2, DATA3, COL_IS_PRIMARY))
        }

        // StructuredPostal keeps the formatted address in data1, street through country in
        // data4–data10, and type and label in data2 and data3.
        if (fields.contains("address")) {
            projection.addAll(listOf(DATA1, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10, DATA2, DATA3))
        }

        // Organization uses data1 and data4–data9 (company, title, department and related fields),
        // with no type columns.
        if (fields.contains("organization")) {
            projection.addAll(listOf(DATA1, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9))
        }

        if (fields.contains("website")) {
            projection.addAll(listOf(DATA1, DATA2, DATA3))
        }

        // Im rows keep the handle in data1, the protocol in data5 and a custom protocol name in
        // data6.
        if (fields.contains("socialMedia")) {
            projection.addAll(listOf(DATA1, DATA5, DATA6))
        }

        // Event rows keep the start date in data1, with type and label in data2 and data3.
        if (fields.contains("event")) {
            projection.addAll(listOf(DATA1, DATA2, DATA3))
        }

        // Relation rows keep the related name in data1, with type and label in data2 and data3.
        if (fields.contains("relation")) {
            projection.addAll(listOf(DATA1, DATA2, DATA3))
        }

        // Note rows keep the note text in data1.
        if (fields.contains("note")) {
            projection.add(DATA1)
        }

        return projection
    }

    /**
     * Returns an empty set when no listed property is requested. "name" contributes two types, so
     * {"name","phone"} gives three entries.
     */
    fun buildMimeTypes(fields: Set<String>): Set<String> {
        val mimeTypes = mutableSetOf<String>()

        if (fields.contains("photoThumbnail")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("name")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            mimeTypes.add(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("phone")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("email")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("address")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("organization")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("website")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("socialMedia")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("event")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("relation")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
        }

        if (fields.contains("note")) {
            mimeTypes.add(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
        }

        return mimeTypes
    }

    // Emails with a blank address are always kept; the rest are unique by address and type.
    fun dedupeEmails(emails: List<Email>): List<Email> {
        val seen = hashSetOf<Triple<String, String, String?>>()
        val deduped = mutableListOf<Email>()

        emails.forEach { email ->
            val normalizedEmail = email.address.trim().lowercase()
            val key = Triple(normalizedEmail, email.type.value, email.type.label)
            // A blank address short-circuits before `seen.add`, so blanks never enter the set and
            // never suppress each other.
            if (normalizedEmail.isEmpty() || seen.add(key)) {
                deduped.add(email)
            }
        }

        return deduped
    }

    // Phones without a number key are always kept; the rest are unique by number and type.
    fun dedupePhones(phones: List<Phone>): List<Phone> {
        val seen = hashSetOf<Triple<String, String, String?>>()
        val deduped = mutableListOf<Phone>()

        phones.forEach { phone ->
            val key = phone.numberE164?.let { Triple(it, phone.type.value, phone.type.label) }
            if (key == null || seen.add(key)) {
                deduped.add(phone)
            }
        }

        return deduped
    }

    private fun isEmailPrimary(email: Email): Boolean? = email.primary

    private fun emailSortKey(email: Email): String? = email.type.sortKey()

    /**
     * Organizations and notes have no key, so every item compares equal and `sortedWith`, being
     * stable, keeps their input order.
     */
    private fun organizationSortKey(organization: Organization): String? = null

    private fun phoneSortKey(phone: Phone): String? = phone.type.sortKey()

    private fun relationSortKey(relation: Relation): String? = relation.type.sortKey()

    private fun socialMediaSortKey(socialMedia: SocialMedia): String? = socialMedia.type.sortKey()

    private fun noteSortKey(note: Note): String? = null

    private fun eventSortKey(event: Event): String? = event.type.sortKey()

    private fun addressSortKey(address: PostalAddress): String? = address.type.sortKey()

    private fun websiteSortKey(website: Website): String? = website.type.sortKey()

    private fun isPhonePrimary(phone: Phone): Boolean? = phone.primary

    // Compares by the key, treating a missing key as an empty string.
    private class KeyComparator<T>(
        private val key: (T) -> String?,
    ) : Comparator<T> {
        /**
         * Missing keys become "", which sorts before any non-empty key. Comparison is
         * case-sensitive `String` ordering.
         */
        override fun compare(o1: T, o2: T): Int {
            return compareValues(key(o1) ?: "", key(o2) ?: "")
        }
    }

    private fun <T> sortByKey(
        values: List<T>,
        key: (T) -> String?,
    ): List<T> = values.sortedWith(KeyComparator(key))

    private fun <T> sortKeyOrEmpty(
        key: (T) -> String?,
    ): (T) -> String = { value -> key(value) ?: "" }

    /**
     * Maps primary to false and both false and null to true. Because false sorts before true,
     * `[work(null), home(primary)]` becomes `[home, work]`.
     */
    private fun <T> isNotPrimary(
        isPrimary: (T) -> Boolean?,
    ): (T) -> Boolean = { value -> isPrimary(value) != true }

    // Primary entries first, then by key.
    private fun <T> sortByFlagThenKey(
        values: List<T>,
        isPrimary: (T) -> Boolean?,
        key: (T) -> String?,
    ): List<T> = values.sortedWith(
        compareBy(
            isNotPrimary(isPrimary),
            sortKeyOrEmpty(key),
        ),
    )

    /**
     * Deduplication runs before sorting, so among duplicates the earliest in input order survives
     * even if a later copy is primary.
     */
    fun sortEmails(emails: List<Email>): List<Email> = sortByFlagThenKey(
        dedupeEmails(emails),
        ::isEmailPrimary,
        ::emailSortKey,
    )

    /**
     * Same order of steps as emails: phones sharing an E.164 number and type collapse to the first
     * one given, then primaries go first.
     */
    fun sortPhones(phones: List<Phone>): List<Phone> = sortByFlagThenKey(
        dedupePhones(phones),
        ::isPhonePrimary,
        ::phoneSortKey,
    )

    /**
     * Addresses and the lists below are only sorted by type key, never deduplicated or ordered by
     * a primary flag.
     */
    fun sortAddresses(addresses: List<PostalAddress>): List<PostalAddress> = sortByKey(
        addresses,
        ::addressSortKey,
    )

    fun sortOrganizations(organizations: List<Organization>): List<Organization> = sortByKey(
        organizations,
        ::organizationSortKey,
    )

    fun sortWebsites(websites: List<Website>): List<Website> = sortByKey(
        websites,
        ::websiteSortKey,
    )

    fun sortSocialMedia(socialMedia: List<SocialMedia>): List<SocialMedia> = sortByKey(
        socialMedia,
        ::socialMediaSortKey,
    )

    fun sortNotes(notes: List<Note>): List<Note> = sortByKey(
        notes,
        ::noteSortKey,
    )

    fun sortEvents(events: List<Event>): List<Event> = sortByKey(
        events,
        ::eventSortKey,
    )

    fun sortRelations(relations: List<Relation>): List<Relation> = sortByKey(
        relations,
        ::relationSortKey,
    )
}
