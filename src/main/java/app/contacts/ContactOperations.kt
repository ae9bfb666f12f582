/*
 * Turns a contact model into Android contacts-provider writes in three forms: batch update
 * operations, batch insert operations, and plain ContentValues data rows. The update path hands
 * each selected list property to the matching ContactSync function with the old and new lists, and
 * the name to its own toUpdateOperations. It then appends at most one update on the aggregate
 * Contacts row, for starred, ringtone and voicemail. The insert path creates the raw contact first
 * and back-references it from every data operation, while counting each operation's batch index
 * for the yield filter. The ContentValues path shares the trimming and type/label helpers at the
 * bottom.
 */
package app.contacts

import model.Contact
import mappers.EmailTypeMapper
import mappers.EventTypeMapper
import mappers.ImProtocolMapper
import mappers.PhoneTypeMapper
import mappers.PostalTypeMapper
import mappers.RelationTypeMapper
import mappers.WebsiteTypeMapper
import model.Email
import model.Event
import model.Name
import model.Note
import model.Organization
import model.Phone
import model.PostalAddress
import model.Relation
import model.SocialMedia
import model.Website
import app.accounts.model.Account
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.BaseTypes
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.util.Locale

/**
 * Batch operations for contacts.
 *
 * Provides unified methods for building ContentProviderOperations for both updates and inserts.
 */
internal object ContactOperations {

    // ==================== Update Operations ====================

    /**
     * Builds content provider operations for updating an existing contact.
     *
     * For each selected property, adds the operations produced by comparing existingContact (DB)
     * with newContact. Contact-level options are only written when they changed.
     */
    fun buildUpdateOperations(
        contentResolver: ContentResolver,
        existingContact: Contact,
        newContact: Contact,
        properties: Set<String>,
        rawId: Long,
    ): List<ContentProviderOperation> {
        // Operations are appended in a fixed order: name, phone, email, address, organization,
        // website, social media, event, relation, note, and finally the contact-level options
        // update.
        val ops = mutableListOf<ContentProviderOperation>()

        // Local extension that runs a block only when the caller selected that exact property ID.
        // Matching is by exact string, so an ID with different spelling or case skips the property
        // without error.
        fun Set<String>.ifChosen(propertyId: String, action: () -> Unit) {
            if (contains(propertyId)) action()
        }

        // Name - targets the existing name's raw contact when its ID is known
        properties.ifChosen("name") {
            // Receives the same rawId as the list properties, but may redirect the name update to
            // a different raw contact.
            addNameDiff(newContact, existingContact, rawId, ops)
        }

        properties.ifChosen("phone") {
            addPhoneDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("email") {
            addEmailDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("address") {
            addAddressDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("organization") {
            addOrganizationDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("website") {
            addWebsiteDiff(ops, existingContact, newContact, rawId)
        }

        // Social Media = IM
        properties.ifChosen("socialMedia") {
            addSocialDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("event") {
            addEventDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("relation") {
            addRelationDiff(ops, existingContact, newContact, rawId)
        }

        properties.ifChosen("note") {
            addNoteDiff(ops, existingContact, newContact, rawId)
        }

        // Add contact-level options update if starred, ringtone, or sendToVoicemail changed
        addOptionsUpdateOp(ops, existingContact, newContact, properties)

        // With an empty properties set nothing is delegated and no option qualifies, so the list
        // is empty. Even then existingContact.id must be set, because addOptionsUpdateOp reads it
        // unconditionally.
        return ops
    }
    private fun addNameDiff(
        newContact: Contact,
        existingContact: Contact,
        rawId: Long,
        ops: MutableList<ContentProviderOperation>,
    ) {
        // A null new name adds nothing, so this path never removes an existing name row.
        val name = newContact.name ?: return
        // Prefers the raw contact that already owns the name row. It falls back to rawId when the
        // existing contact has no name, no rawId, or a value that is not a valid Long. For
        // example, "42" targets raw contact 42, while "abc" targets rawId.
        val targetRawId = existingContact.name?.rawId?.value?.toLongOrNull() ?: rawId
        // All operations returned for the name are appended at once.
        ops += name.toUpdateOperations(targetRawId)
    }

    private fun addPhoneDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        // Like the other diff helpers below, this passes the database list as oldList and the new
        // list as newList, all against the same rawId; the comparison itself happens in
        // ContactSync.
        ContactSync.addPhoneOperations(
            ops,
            oldList = existingContact.phones,
            newList = newContact.phones,
            rawContactId = rawId,
        )
    }

    private fun addEmailDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addEmailOperations(
            ops,
            oldList = existingContact.emails,
            newList = newContact.emails,
            rawContactId = rawId,
        )
    }

    private fun addAddressDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addAddressOperations(
            ops,
            oldList = existingContact.addresses,
            newList = newContact.addresses,
            rawContactId = rawId,
        )
    }

    private fun addOrganizationDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addOrganizationOperations(
            ops,
            oldList = existingContact.organizations,
            newList = newContact.organizations,
            rawContactId = rawId,
        )
    }

    private fun addWebsiteDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addWebsiteOperations(
            ops,
            oldList = existingContact.websites,
            newList = newContact.websites,
            rawContactId = rawId,
        )
    }

    private fun addSocialDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addSocialMediaOperations(
            ops,
            oldList = existingContact.socialMedia,
            newList = newContact.socialMedia,
            rawContactId = rawId,
        )
    }

    private fun addEventDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addEventOperations(
            ops,
            oldList = existingContact.events,
            newList = newContact.events,
            rawContactId = rawId,
        )
    }

    private fun addRelationDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addRelationOperations(
            ops,
            oldList = existingContact.relations,
            newList = newContact.relations,
            rawContactId = rawId,
        )
    }

    private fun addNoteDiff(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        rawId: Long,
    ) {
        ContactSync.addNoteOperations(
            ops,
            oldList = existingContact.notes,
            newList = newContact.notes,
            rawContactId = rawId,
        )
    }

    private fun addOptionsUpdateOp(
        ops: MutableList<ContentProviderOperation>,
        existingContact: Contact,
        newContact: Contact,
        properties: Set<String>,
    ) {
        // Options live on the aggregate Contacts row, so this uses the contact ID rather than
        // rawId. The contact's id must be non-null and convertible by toLong, otherwise this line
        // throws.
        val contactId = existingContact.id!!.toLong()
        val builder = ContentProviderOperation.newUpdate(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
        )
        // Set by either local helper once a column is written, so that an update with no values is
        // never added.
        var hasValues = false
        val newOpts = newContact.options
        val oldOpts = existingContact.options

        fun putBooleanIfChanged(
            propertyId: String,
            newValue: Boolean?,
            oldValue: Boolean?,
            columnName: String,
        ) {
            // All three conditions must hold: the property is selected, the value changed, and the
            // new value is non-null. A null new value therefore never clears the column. For
            // example, old starred true and new null writes nothing, while old false and new true
            // writes STARRED = 1.
            if (propertyId in properties && newValue != oldValue && newValue != null) {
                // The provider stores these boolean columns as the integers 1 and 0.
                builder.withValue(columnName, if (newValue) 1 else 0)
                hasValues = true
            }
        }

        fun putStringIfChanged(
            propertyId: String,
            newValue: String?,
            oldValue: String?,
            columnName: String,
        ) {
            if (propertyId in properties && newValue != oldValue && newValue != null) {
                builder.withValue(columnName, newValue)
                hasValues = true
            }
        }

        // The starred flag is selected by the property ID "favorite", not "starred".
        putBooleanIfChanged("favorite", newOpts?.starred, oldOpts?.starred, ContactsContract.Contacts.STARRED)
        putStringIfChanged("ringtone", newOpts?.ringtone, oldOpts?.ringtone, ContactsContract.Contacts.CUSTOM_RINGTONE)
        putBooleanIfChanged("sendToVoicemail", newOpts?.sendToVoicemail, oldOpts?.sendToVoicemail, ContactsContract.Contacts.SEND_TO_VOICEMAIL)

        // Only one Contacts-row update is ever added, however many of the three options changed.
        if (hasValues) {
            ops.add(builder.build())
        }
    }

    // ==================== Insert Operations ====================

    /**
     * Builds insert operations for a new contact.
     *
     * @param contact The contact to insert
     * @param account The account to associate with the contact (null for local contacts)
     * @param backRef The backreference index of the raw contact insert operation
     * @param startIndex The index of the first operation, as passed to filterResult
     * @param filterResult Optional callback receiving each operation's index; its result is passed on as the operation's yield-allowed flag
     */
    fun buildInsertOperations(
        contact: Contact,
        account: Account?,
        backRef: Int = 0,
        startIndex: Int = 0,
        filterResult: ((Int) -> Boolean)? = null,
    ): List<ContentProviderOperation> {
        // Holds every operation for this contact, with the raw contact insert first.
        val ops = mutableListOf<ContentProviderOperation>()
        // Counts each operation's position in the caller's whole batch, so the filter sees
        // absolute indices. For example, with startIndex 10 the raw contact insert is index 10 and
        // the first name operation is index 11.
        var operationIndex = startIndex

        // Without a callback every yield-allowed flag is false, whatever the index.
        fun passesFilter(): Boolean = filterResult != null && filterResult(operationIndex)

        // Adds one operation per item, each built with the filter result for its index
        fun <T> addOperationsFrom(
            items: List<T>,
            buildOperation: (T, Boolean) -> ContentProviderOperation,
        ) {
            for (item in items) {
                // The filter is evaluated before the increment, so the callback receives this
                // operation's own index.
                ops.add(buildOperation(item, passesFilter()))
                operationIndex++
            }
        }

        // 1. Raw contact insert
        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, account?.type)
            .withValue(RawContacts.ACCOUNT_NAME, account?.name)
            .build()
            .also { ops.add(it); operationIndex++ }

        // 2. Name
        contact.name?.let { name ->
            val nameOps = name.toInsertOperations(backRef, passesFilter())
            // The name may produce several operations, yet they all share the single yield flag
            // computed at the index of the first one.
            ops += nameOps
            // The index advances by the number of name operations. For example, from startIndex 0
            // with two name operations, the raw contact is 0, the name operations are 1 and 2, and
            // the first phone is 3.
            operationIndex += nameOps.size
        }

        // 3. Phone Numbers
        addOperationsFrom(contact.phones) { phone, yieldAllowed ->
            phone.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 4. Email Addresses
        addOperationsFrom(contact.emails) { email, yieldAllowed ->
            email.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 5. Addresses
        addOperationsFrom(contact.addresses) { address, yieldAllowed ->
            address.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 6. Organizations
        addOperationsFrom(contact.organizations) { org, yieldAllowed ->
            org.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 7. URLs / Websites
        addOperationsFrom(contact.websites) { website, yieldAllowed ->
            website.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 8. Social Media
        addOperationsFrom(contact.socialMedia) { social, yieldAllowed ->
            social.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 9. Events
        addOperationsFrom(contact.events) { event, yieldAllowed ->
            event.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 10. Relations
        addOperationsFrom(contact.relations) { relation, yieldAllowed ->
            relation.toOperation(
                backRef = backRef,
                yieldAllowed = yieldAllowed,
            )
        }

        // 11. Notes
        contact.notes
            .asSequence()
            .filter { it.text.isNotEmpty() }
            .forEach { note ->
                ops += note.toOperation(
                    backRef = backRef,
                    yieldAllowed = passesFilter(),
                )
                // Notes with empty text are skipped and use no index. Whitespace-only text passes,
                // because the check is isNotEmpty rather than isNotBlank.
                operationIndex++
            }

        // The raw contact insert always sits at startIndex and is built without a yield flag; the
        // filter is never asked about that index. Data operations point at the raw contact only
        // through backRef, so backRef must equal that insert's position in the applied batch.
        return ops
    }

    /**
     * Builds an update operation for contact-level options (STARRED, CUSTOM_RINGTONE, etc.).
     *
     * Returns null if no options are set (no update needed).
     *
     * @param contactId The contact ID (of the aggregate row, as the options live there)
     * @param contact The contact to extract options from
     */
    fun toUpdateOperation(contactId: Long, contact: Contact): ContentProviderOperation? {
        // Unlike addOptionsUpdateOp, this writes every non-null option, without comparing to
        // earlier values or checking a property selection.
        val builder = ContentProviderOperation.newUpdate(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
        )
        // Records whether any column was written, which decides between returning an operation and
        // returning null.
        var hasValues = false

        fun putBoolean(value: Boolean?, columnName: String) {
            if (value != null) {
                // Booleans are written as 1 or 0, as in the update path.
                builder.withValue(columnName, if (value) 1 else 0)
                hasValues = true
            }
        }

        fun putString(value: String?, columnName: String) {
            if (value != null) {
                builder.withValue(columnName, value)
                hasValues = true
            }
        }

        val opts = contact.options
        putBoolean(opts?.starred, ContactsContract.Contacts.STARRED)
        putString(opts?.ringtone, ContactsContract.Contacts.CUSTOM_RINGTONE)
        putBoolean(opts?.sendToVoicemail, ContactsContract.Contacts.SEND_TO_VOICEMAIL)

        // Null when options is null or all three of its values are null.
        return if (hasValues) builder.build() else null
    }

    // ==================== Conversion to ContentValues ====================

    /**
     * Converts a contact to a list of data row ContentValues.
     */
    fun toDataValues(contact: Contact): ArrayList<ContentValues> {
        // Rows are built in a fixed order: name, nickname, photo, then the list properties, then
        // notes. Each row carries only MIMETYPE and its data columns, with no raw contact ID.
        val list = ArrayList<ContentValues>()

        contact.name?.let { list.addName(it) }

        // Add photo as ContentValues
        val customPhoto = contact.photo
        // The full photo is preferred over the thumbnail, so at most one photo row is added.
        val photoBytes = customPhoto?.fullPhoto ?: customPhoto?.thumbnail
        if (photoBytes != null) {
            list.addPhoto(photoBytes)
        }

        contact.phones.forEach { phone -> list.addPhone(phone) }
        contact.emails.forEach { email -> list.addEmail(email) }
        contact.addresses.forEach { address -> list.addAddress(address) }
        contact.organizations.forEach { org -> list.addOrganization(org) }
        contact.websites.forEach { website -> list.addWebsite(website) }
        contact.socialMedia.forEach { social -> list.addIm(social) }
        contact.events.forEach { event -> list.addEvent(event) }
        contact.relations.forEach { relation -> list.addRelation(relation) }
        // Applies the same empty-text note filter as the insert path, so whitespace-only notes are
        // still written.
        contact.notes
            .filter { it.text.isNotEmpty() }
            .forEach { note -> list.addNote(note) }

        return list
    }

    // ==================== Internal Helpers ====================

    /**
     * Returns true if at least one of the values is neither null nor blank.
     */
    private fun hasAnyNonBlank(vararg values: String?): Boolean =
        values.any { !it.isNullOrBlank() }

    /**
     * Normalizes string values before they are written to the provider:
     * - Trims surrounding whitespace
     * - Omits empty strings to avoid polluting data with blank columns
     */
    private fun ContentValues.putTrimmed(key: String, value: String?) {
        // Null, empty and whitespace-only values leave the key absent rather than stored empty.
        // For example, " Bob " is stored as "Bob", and "   " is not stored at all.
        value?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { put(key, it) }
    }

    /**
     * Writes the type and label columns:
     * - Always writes the numeric TYPE column
     * - Writes the label column only when the label is non-empty and, if customType is given, the type equals it
     */
    private fun ContentValues.putTypedValue(
        typeColumn: String,
        labelColumn: String,
        type: Int,
        label: String,
        customType: Int? = null,
    ) {
        // The type is written even when the label is empty, so every typed row has a TYPE column.
        put(typeColumn, type)
        if (label.isNotEmpty()) {
            // The label is written only when it is non-empty and, if customType is given, the
            // type equals it. For example, a phone of TYPE_CUSTOM labelled "Lab" keeps its label,
            // while a mobile phone with the same label is written with the type alone.
            if (customType != null && type != customType) return
            put(labelColumn, label)
        }
    }

    private fun MutableList<ContentValues>.addPhoto(photoBytes: ByteArray) {
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            // The photo column receives the encoder's output, not the raw bytes passed in.
            put(ContactsContract.CommonDataKinds.Photo.PHOTO, PhotoEncoder.encode(photoBytes))
        }
        add(cv)
    }

    private fun MutableList<ContentValues>.addName(name: Name) {
        val nameCV = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

            // Name components
            putTrimmed(StructuredName.PREFIX, name.prefix)
            putTrimmed(StructuredName.GIVEN_NAME, name.givenName)
            putTrimmed(StructuredName.MIDDLE_NAME, name.middleName)
            putTrimmed(StructuredName.FAMILY_NAME, name.familyName)
            putTrimmed(StructuredName.SUFFIX, name.suffix)

            // Phonetic names
            putTrimmed(StructuredName.PHONETIC_GIVEN_NAME, name.phoneticGivenName)
            putTrimmed(StructuredName.PHONETIC_MIDDLE_NAME, name.phoneticMiddleName)
            putTrimmed(StructuredName.PHONETIC_FAMILY_NAME, name.phoneticFamilyName)
        }
        // The MIMETYPE entry always counts as one, so a size above 1 means at least one name
        // component survived trimming. A name whose components are all blank adds no
        // StructuredName row, but can still add a nickname row.
        if (nameCV.size() > 1) add(nameCV)

        // Nickname (separate MIME type)
        name.nickname
            ?.takeIf { it.isNotBlank() }
            ?.let { nicknameValue ->
                val nicknameCV = ContentValues().apply {
                    put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    // The nickname is checked with isNotBlank but written untrimmed, so
                    // surrounding spaces are kept.
                    put(ContactsContract.CommonDataKinds.Nickname.NAME, nicknameValue)
                }
                add(nicknameCV)
            }
    }

    private fun MutableList<ContentValues>.addPhone(phone: Phone) {
        // The mapper returns the provider type and label as a pair, which is destructured here.
        val (phoneType, phoneLabel) = PhoneTypeMapper.map(phone.type.value, phone.type.label)
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            // Unlike addresses and organizations, this has no emptiness check, so a phone with an
            // empty number still yields a row. The number is written untrimmed.
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number)
            putTypedValue(
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                phoneType,
                phoneLabel,
                customType = BaseTypes.TYPE_CUSTOM,
            )
        }
        add(cv)
    }

    private fun MutableList<ContentValues>.addEmail(email: Email) {
        val (emailType, emailLabel) = EmailTypeMapper.map(email.type.value, email.type.label)
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            // As with phones, the row is added whatever the address contains, and the value is
            // written untrimmed.
            put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.address)
            putTypedValue(
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL,
                emailType,
                emailLabel,
                customType = BaseTypes.TYPE_CUSTOM,
            )
        }
        add(cv)
    }

    private fun MutableList<ContentValues>.addAddress(address: PostalAddress) {
        // Check if we have any address data to write (either formatted or adr components)
        val hasData = hasAnyNonBlank(
            address.formatted,
            address.street,
            address.poBox,
            address.neighborhood,
            address.city,
            address.region,
            address.postcode,
            address.country,
        )

        // The row is skipped only when all eight text fields are null or blank; a type or label on
        // its own never produces an address row.
        if (!hasData) return

        val (addressType, addressLabel) = PostalTypeMapper.map(address.type.value, address.type.label)
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)

            // Write formatted address if available, otherwise build from adr components
            val formattedAddress = address.formatted?.takeIf { it.isNotBlank() }
                ?: listOf(
                    address.street,
                    address.poBox,
                    address.neighborhood,
                    address.city,
                    address.region,
                    address.postcode,
                    address.country,
                ).filter { !it.isNullOrBlank() }.joinToString(", ")

            // When formatted is blank, it is built from the non-blank components joined by ", ".
            // For example, street "1 Main St" and city "Springfield" give "1 Main St,
            // Springfield". Only the ends of the result are trimmed, so inner spaces in components
            // remain.
            putTrimmed(StructuredPostal.FORMATTED_ADDRESS, formattedAddress)

            // Write individual address components if available
            putTrimmed(StructuredPostal.STREET, address.street)
            putTrimmed(StructuredPostal.POBOX, address.poBox)
            putTrimmed(StructuredPostal.NEIGHBORHOOD, address.neighborhood)
            putTrimmed(StructuredPostal.CITY, address.city)
            putTrimmed(StructuredPostal.REGION, address.region)
            putTrimmed(StructuredPostal.POSTCODE, address.postcode)
            putTrimmed(StructuredPostal.COUNTRY, address.country)

            // TYPE and LABEL logic (same as other fields)
            putTypedValue(
                StructuredPostal.TYPE,
                StructuredPostal.LABEL,
                addressType,
                addressLabel,
            )
        }
        add(cv)
    }

    private fun MutableList<ContentValues>.addOrganization(org: Organization) {
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

            putTrimmed(ContactsContract.CommonDataKinds.Organization.COMPANY, org.companyName)
            putTrimmed(ContactsContract.CommonDataKinds.Organization.TITLE, org.title)
            putTrimmed(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, org.department)
            putTrimmed(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, org.phoneticName) // data8 column = PHONETIC_NAME
            putTrimmed(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, org.jobDescription) // data6 column = JOB_DESCRIPTION
            putTrimmed(ContactsContract.CommonDataKinds.Organization.SYMBOL, org.symbol) // data7 column = SYMBOL
            putTrimmed(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, org.officeLocation) // data9 column = OFFICE_LOCATION
        }
        // Organization rows, like name rows, are added only when at least one field survived
        // trimming.
        if (cv.size() > 1) add(cv)
    }

    private fun MutableList<ContentValues>.addWebsite(website: Website) {
        // A whitespace-only URL passes this check, and the URL is written untrimmed.
        if (website.url.isNotEmpty()) {
            val (websiteType, websiteLabel) = WebsiteTypeMapper.map(website.type.value, website.type.label)
            val cv = ContentValues().apply {
                put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                put(ContactsContract.CommonDataKinds.Website.URL, website.url)
                // As with addresses, no customType is passed, so any non-empty label is kept
                // whatever the website type.
                putTypedValue(
                    ContactsContract.CommonDataKinds.Website.TYPE,
                    ContactsContract.CommonDataKinds.Website.LABEL,
                    websiteType,
                    websiteLabel,
                )
            }
            add(cv)
        }
    }

    private fun MutableList<ContentValues>.addIm(social: SocialMedia) {
        // Only usernames that are non-empty are written; whitespace-only values pass the check.
        if (social.username.isNotEmpty()) {
            val (protocolInt, customLabel) = ImProtocolMapper.map(social.type.value, social.type.label)
            val cv = ContentValues().apply {
                put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                put(Im.DATA, social.username)
                put(Im.PROTOCOL, protocolInt)
                // The custom protocol is written exactly as the mapper returned it. Unlike the
                // typed helpers, there is no check tying it to a custom protocol.
                put(Im.CUSTOM_PROTOCOL, customLabel)
            }
            add(cv)
        }
    }

    private fun MutableList<ContentValues>.addEvent(event: Event) {
        // Locale.ROOT keeps ASCII digits and fixed padding whatever the device locale. With a
        // year, 1990/3/7 gives "1990-03-07"; without a year, it gives "--03-07".
        val dateStr = event.year?.let {
            String.format(Locale.ROOT, "%04d-%02d-%02d", it, event.month, event.day)
        } ?: String.format(Locale.ROOT, "--%02d-%02d", event.month, event.day)

        val (eventType, eventLabel) = EventTypeMapper.map(event.type.value, event.type.label)
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.Event.START_DATE, dateStr)
            // TYPE is always written, and the check below keeps the label only for custom events,
            // which is the same rule putTypedValue applies when given customType.
            put(ContactsContract.CommonDataKinds.Event.TYPE, eventType)

            // Only write LABEL if type is CUSTOM
            if (eventType == BaseTypes.TYPE_CUSTOM && eventLabel.isNotEmpty()) {
                put(ContactsContract.CommonDataKinds.Event.LABEL, eventLabel)
            }
        }
        add(cv)
    }

    private fun MutableList<ContentValues>.addRelation(relation: Relation) {
        // The label survives only when relationType is TYPE_CUSTOM, because customType is passed
        // to putTypedValue below.
        val (relationType, relationLabel) = RelationTypeMapper.map(relation.type.value, relation.type.label)

        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)

            // Relation.NAME
            put("data1", relation.name)

            putTypedValue(
                "data2", // Relation.TYPE
                "data3", // Relation.LABEL
                relationType,
                relationLabel,
                customType = BaseTypes.TYPE_CUSTOM,
            )
        }
        add(cv)
    }

    private fun MutableList<ContentValues>.addNote(note: Note) {
        val cv = ContentValues().apply {
            put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
            // The note text is written untrimmed; empty notes are removed by the callers before
            // this point.
            put(ContactsContract.CommonDataKinds.Note.NOTE, note.text)
        }
        add(cv)
    }
}
