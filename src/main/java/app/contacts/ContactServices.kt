package app.contacts

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import model.Contact
import java.io.ByteArrayOutputStream

/** The properties an update writes. */
internal object PropertySets {
    /** Those the contact was read with (its metadata), known property names only; none without metadata. */
    fun fromContact(contact: Contact): Set<String> =
        contact.metadata?.properties.orEmpty().filter { it in ContactQueries.PROPERTY_NAMES }.toSet()

    fun fromContacts(contacts: List<Contact>): Set<String> = contacts.flatMap(::fromContact).toSet()
}

internal object ReadOnlyChecker {
    /**
     * The properties that an update would change on a contact whose rows of that kind include a
     * read-only one (Data.IS_READ_ONLY, set by the account's sync adapter).
     */
    fun findReadOnlyProperties(
        resolver: ContentResolver,
        contacts: List<Pair<Contact, Contact>>,
        properties: Set<String>,
    ): Set<String> {
        val found = mutableSetOf<String>()
        for ((existing, update) in contacts) {
            for (property in properties) {
                if (property in found || !changes(existing, update, property)) continue
                val mimeTypes = ContactQueries.buildMimeTypes(setOf(property))
                val selection = "${Data.CONTACT_ID} = ? AND ${Data.IS_READ_ONLY} = 1 AND " +
                    "${Data.MIMETYPE} IN (${mimeTypes.joinToString(",") { "?" }})"
                resolver.query(Data.CONTENT_URI, arrayOf(Data._ID), selection, arrayOf(existing.id!!) + mimeTypes, null)?.use {
                    if (it.count > 0) found += property
                }
            }
        }
        return found
    }

    private fun changes(old: Contact, new: Contact, property: String): Boolean = when (property) {
        "name" -> new.name != null && new.name != old.name
        "phone" -> new.phones != old.phones
        "email" -> new.emails != old.emails
        "address" -> new.addresses != old.addresses
        "organization" -> new.organizations != old.organizations
        "website" -> new.websites != old.websites
        "socialMedia" -> new.socialMedia != old.socialMedia
        "event" -> new.events != old.events
        "relation" -> new.relations != old.relations
        "note" -> new.notes != old.notes
        else -> false
    }
}

/** Writes what goes beside the batch: the photo row of a raw contact. */
internal object SecondaryDataWriter {
    fun writePhoto(resolver: ContentResolver, rawContactId: Long, bytes: ByteArray) {
        val values = ContentValues().apply { put(Photo.PHOTO, bytes) }
        val selection = "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?"
        if (resolver.update(Data.CONTENT_URI, values, selection, arrayOf(rawContactId.toString(), Photo.CONTENT_ITEM_TYPE)) == 0) {
            values.put(Data.RAW_CONTACT_ID, rawContactId)
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
            resolver.insert(Data.CONTENT_URI, values)
        }
    }

    fun writePhotos(resolver: ContentResolver, photos: List<Pair<Long, ByteArray>>) {
        photos.forEach { (rawContactId, bytes) -> writePhoto(resolver, rawContactId, bytes) }
    }

    fun clearPhoto(resolver: ContentResolver, contactId: Long, rawContactIds: List<Long>) {
        resolver.delete(
            Data.CONTENT_URI,
            "${Data.CONTACT_ID} = ? AND ${Data.MIMETYPE} = ? AND ${Data.RAW_CONTACT_ID} IN (${rawContactIds.joinToString(",") { "?" }})",
            arrayOf(contactId.toString(), Photo.CONTENT_ITEM_TYPE) + rawContactIds.map { it.toString() },
        )
    }
}

/** A photo for a data row: re-encoded as JPEG when it decodes as an image, else as given. */
internal object PhotoEncoder {
    fun encode(bytes: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
