/*
 * Defines the contact entries of each kind, such as phones, emails and events, and turns each one
 * into content-provider operations or channel maps. Each entry kind extends DataField, which
 * builds its provider row by placing the entry alone in a Contact and passing that to
 * ContactOperations.toDataValues. DataField then wraps the first resulting row in an insert,
 * update or delete. Name follows the same route but can yield several rows. Each kind's fromMap
 * reads a map from Dart through the lenient helpers here, and its toMap writes the same keys back
 * along with dataId and rawContactId.
 */
package model

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import app.contacts.ContactOperations
import app.contacts.fields.RawContactId

/** A field's type as the Dart side names it ("mobile", "home", "custom", ...) and its custom label. */
data class FieldType(val value: String, val label: String = "") {
    /** The key that orders entries of one kind. */
    fun sortKey(): String = value

    companion object {
        /**
         * A missing label reads as "other" and a missing custom label as empty, whatever default
         * the entry's constructor declares.
         */
        fun fromMap(map: Map<String, Any?>) = FieldType(map["label"] as? String ?: "other", map["customLabel"] as? String ?: "")
    }
}

/**
 * One data row of a contact. [dataId] is its row in the provider, null until it is stored;
 * [rawId] names the raw contact it belongs to.
 */
abstract class DataField(private val mimeType: String) {
    /**
     * Must hold the numeric row id before toUpdateOperation or toDeleteOperation is called.
     */
    abstract val dataId: String?
    abstract val rawId: RawContactId?

    /** This entry alone in a contact, so that its row is built as ContactOperations builds a contact's. */
    protected abstract fun inContact(): Contact

    /** The row's values; an entry that gives no row (a blank one) gives its MIME type alone. */
    fun values(): ContentValues =
        ContactOperations.toDataValues(inContact()).firstOrNull() ?: ContentValues().apply { put(Data.MIMETYPE, mimeType) }

    /** An insert into the raw contact that the operation at [backRef] of the batch inserts. */
    fun toOperation(backRef: Int, yieldAllowed: Boolean): ContentProviderOperation =
        ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, backRef)
            .withValues(values())
            .withYieldAllowed(yieldAllowed)
            .build()

    /**
     * For a raw contact that is already stored, so the id is set directly rather than through a
     * back-reference.
     */
    fun toInsertOperation(rawContactId: Long): ContentProviderOperation =
        ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(Data.RAW_CONTACT_ID, rawContactId)
            .withValues(values())
            .build()

    /** Overwrites the stored row; its data columns that the new values leave out are cleared. */
    fun toUpdateOperation(): ContentProviderOperation {
        // The fourteen data columns are nulled first and the new values are laid over them, so the
        // new values win. Putting the nulls after the new values would wipe them.
        val values = ContentValues().apply { (1..14).forEach { putNull("data$it") } }
        values.putAll(values())
        return ContentProviderOperation.newUpdate(rowUri()).withValues(values).build()
    }

    /**
     * Deletes by the row's URI, so dataId must be set.
     */
    fun toDeleteOperation(): ContentProviderOperation = ContentProviderOperation.newDelete(rowUri()).build()

    /**
     * Throws if dataId is null or not a number; "17", for example, gives Data.CONTENT_URI with 17
     * appended.
     */
    private fun rowUri() = ContentUris.withAppendedId(Data.CONTENT_URI, dataId!!.toLong())

    /**
     * Each kind's toMap uses this, so the map carries back the ids that dataId() and rawRef() read
     * on the way in.
     */
    protected fun refMap(): Map<String, Any?> = mapOf("dataId" to dataId, "rawContactId" to rawId?.value)
}

/**
 * A value that is not a String reads as null.
 */
internal fun Map<String, Any?>.str(key: String) = this[key] as? String

/**
 * Accepts any value and keeps its text, so an id sent as 42 reads as "42".
 */
internal fun Map<String, Any?>.dataId() = this["dataId"]?.toString()

/**
 * Wraps the text of rawContactId, numeric or not, in RawContactId; a missing value gives null.
 */
internal fun Map<String, Any?>.rawRef() = this["rawContactId"]?.toString()?.let(::RawContactId)

/**
 * Any Number is accepted and cut to an Int, so 1990.0 reads as 1990; any other type gives null.
 */
internal fun Map<String, Any?>.int(key: String) = (this[key] as? Number)?.toInt()

/**
 * Unlike the DataField kinds, a name is written as a set of rows under one raw contact, so it has
 * its own operations and no dataId.
 */
data class Name(
    val prefix: String? = null,
    val givenName: String? = null,
    val middleName: String? = null,
    val familyName: String? = null,
    val suffix: String? = null,
    val phoneticGivenName: String? = null,
    val phoneticMiddleName: String? = null,
    val phoneticFamilyName: String? = null,
    val nickname: String? = null,
    val rawId: RawContactId? = null,
) {
    // Places the name alone in a Contact so that ContactOperations builds its rows as it does for
    // a whole contact; the list may be empty.
    private fun rows() = ContactOperations.toDataValues(Contact(name = this))

    /** The name and nickname rows of the raw contact inserted at [backRef] of the batch. */
    fun toInsertOperations(backRef: Int, yieldAllowed: Boolean): List<ContentProviderOperation> =
        rows().map {
            // Every row gets the same back-reference, so all of them land in the raw contact
            // inserted at backRef.
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, backRef)
                .withValues(it)
                .withYieldAllowed(yieldAllowed)
                .build()
        }

    /** Replaces the raw contact's name and nickname rows with this name's. */
    fun toUpdateOperations(rawContactId: Long): List<ContentProviderOperation> =
        listOf(
            ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(
                    "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} IN (?, ?)",
                    arrayOf(rawContactId.toString(), CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE),
                ).build(),
        ) + rows().map {
            // The delete comes first in the list. Batch operations run in order, so the new rows
            // are inserted after the old ones are gone and escape the delete. With no rows, the
            // update only removes the name and nickname.
            ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawContactId).withValues(it).build()
        }

    // The raw contact id is sent as its value so that fromMap can read it back through rawRef.
    fun toMap(): Map<String, Any?> = mapOf(
        "prefix" to prefix, "givenName" to givenName, "middleName" to middleName, "familyName" to familyName,
        "suffix" to suffix, "phoneticGivenName" to phoneticGivenName, "phoneticMiddleName" to phoneticMiddleName,
        "phoneticFamilyName" to phoneticFamilyName, "nickname" to nickname, "rawContactId" to rawId?.value,
    )

    companion object {
        // The arguments are positional and follow the constructor's order, so reordering either
        // side shifts the fields.
        fun fromMap(m: Map<String, Any?>) = Name(
            m.str("prefix"), m.str("givenName"), m.str("middleName"), m.str("familyName"), m.str("suffix"),
            m.str("phoneticGivenName"), m.str("phoneticMiddleName"), m.str("phoneticFamilyName"), m.str("nickname"), m.rawRef(),
        )
    }
}

/**
 * numberE164 travels as "normalizedNumber" and primary as "isPrimary".
 */
data class Phone(
    val number: String,
    val type: FieldType = FieldType("mobile"),
    val numberE164: String? = null,
    val primary: Boolean? = null,
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(phones = listOf(this))

    fun toMap() = refMap() + mapOf(
        "number" to number, "normalizedNumber" to numberE164, "label" to type.value, "customLabel" to type.label, "isPrimary" to primary,
    )

    companion object {
        // A missing number becomes an empty string rather than an error.
        fun fromMap(m: Map<String, Any?>) =
            Phone(m.str("number").orEmpty(), FieldType.fromMap(m), m.str("normalizedNumber"), m["isPrimary"] as? Boolean, m.dataId(), m.rawRef())
    }
}

data class Email(
    val address: String,
    val type: FieldType = FieldType("home"),
    val primary: Boolean? = null,
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(emails = listOf(this))

    fun toMap() = refMap() + mapOf("address" to address, "label" to type.value, "customLabel" to type.label, "isPrimary" to primary)

    companion object {
        fun fromMap(m: Map<String, Any?>) =
            Email(m.str("address").orEmpty(), FieldType.fromMap(m), m["isPrimary"] as? Boolean, m.dataId(), m.rawRef())
    }
}

data class PostalAddress(
    val formatted: String? = null,
    val street: String? = null,
    val poBox: String? = null,
    val neighborhood: String? = null,
    val city: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val country: String? = null,
    val type: FieldType = FieldType("home"),
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(addresses = listOf(this))

    fun toMap() = refMap() + mapOf(
        "formatted" to formatted, "street" to street, "poBox" to poBox, "neighborhood" to neighborhood, "city" to city,
        "region" to region, "postcode" to postcode, "country" to country, "label" to type.value, "customLabel" to type.label,
    )

    companion object {
        fun fromMap(m: Map<String, Any?>) = PostalAddress(
            m.str("formatted"), m.str("street"), m.str("poBox"), m.str("neighborhood"), m.str("city"), m.str("region"),
            m.str("postcode"), m.str("country"), FieldType.fromMap(m), m.dataId(), m.rawRef(),
        )
    }
}

/**
 * An organization has no type, so its map carries no label keys.
 */
data class Organization(
    val companyName: String? = null,
    val title: String? = null,
    val department: String? = null,
    val jobDescription: String? = null,
    val symbol: String? = null,
    val phoneticName: String? = null,
    val officeLocation: String? = null,
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Organization.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(organizations = listOf(this))

    fun toMap() = refMap() + mapOf(
        "companyName" to companyName, "title" to title, "department" to department, "jobDescription" to jobDescription,
        "symbol" to symbol, "phoneticName" to phoneticName, "officeLocation" to officeLocation,
    )

    companion object {
        fun fromMap(m: Map<String, Any?>) = Organization(
            m.str("companyName"), m.str("title"), m.str("department"), m.str("jobDescription"), m.str("symbol"),
            m.str("phoneticName"), m.str("officeLocation"), m.dataId(), m.rawRef(),
        )
    }
}

data class Website(
    val url: String,
    val type: FieldType = FieldType("homepage"),
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Website.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(websites = listOf(this))

    fun toMap() = refMap() + mapOf("url" to url, "label" to type.value, "customLabel" to type.label)

    companion object {
        fun fromMap(m: Map<String, Any?>) = Website(m.str("url").orEmpty(), FieldType.fromMap(m), m.dataId(), m.rawRef())
    }
}

/**
 * Stored as an Im row; its type holds the protocol name.
 */
data class SocialMedia(
    val username: String,
    val type: FieldType = FieldType("other"),
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Im.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(socialMedia = listOf(this))

    fun toMap() = refMap() + mapOf("username" to username, "label" to type.value, "customLabel" to type.label)

    companion object {
        fun fromMap(m: Map<String, Any?>) = SocialMedia(m.str("username").orEmpty(), FieldType.fromMap(m), m.dataId(), m.rawRef())
    }
}

/**
 * year is null for a date without a year.
 */
data class Event(
    val year: Int? = null,
    val month: Int,
    val day: Int,
    val type: FieldType = FieldType("birthday"),
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Event.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(events = listOf(this))

    fun toMap() = refMap() + mapOf("year" to year, "month" to month, "day" to day, "label" to type.value, "customLabel" to type.label)

    companion object {
        // A missing month or day reads as 1, so {"year": 2000} becomes 1 January 2000.
        fun fromMap(m: Map<String, Any?>) =
            Event(m.int("year"), m.int("month") ?: 1, m.int("day") ?: 1, FieldType.fromMap(m), m.dataId(), m.rawRef())

        /** Reads "yyyy-MM-dd" or the yearless "--MM-dd" of a row; anything else gives null. */
        fun parseDate(date: String?): Triple<Int?, Int, Int>? {
            // The trimmed text must match in full: " 2001-3-09 " gives (2001, 3, 9), "--03-09"
            // gives (null, 3, 9) because "-" fails toIntOrNull, and "2001/03/09" gives null.
            val match = date?.let { Regex("""(\d{4}|-)-(\d{1,2})-(\d{1,2})""").matchEntire(it.trim()) } ?: return null
            val (year, month, day) = match.destructured
            return Triple(year.toIntOrNull(), month.toInt(), day.toInt())
        }
    }
}

data class Relation(
    val name: String,
    val type: FieldType = FieldType("other"),
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Relation.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(relations = listOf(this))

    fun toMap() = refMap() + mapOf("name" to name, "label" to type.value, "customLabel" to type.label)

    companion object {
        // A missing name becomes an empty string.
        fun fromMap(m: Map<String, Any?>) = Relation(m.str("name").orEmpty(), FieldType.fromMap(m), m.dataId(), m.rawRef())
    }
}

data class Note(
    val text: String,
    override val dataId: String? = null,
    override val rawId: RawContactId? = null,
) : DataField(CommonDataKinds.Note.CONTENT_ITEM_TYPE) {
    override fun inContact() = Contact(notes = listOf(this))

    fun toMap() = refMap() + mapOf("text" to text)

    companion object {
        // A missing text becomes an empty string.
        fun fromMap(m: Map<String, Any?>) = Note(m.str("text").orEmpty(), m.dataId(), m.rawRef())
    }
}
