package photos

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract

/** A contact's photo: the thumbnail the provider keeps, and the full-size photo an update or insert brings. */
class ContactPhoto(
    val thumbnail: ByteArray? = null,
    val fullPhoto: ByteArray? = null,
) {
    /** This photo with what it lacks taken from [other]; null when this one holds no image. */
    fun merge(other: ContactPhoto): ContactPhoto? =
        if (thumbnail == null && fullPhoto == null) null else ContactPhoto(thumbnail ?: other.thumbnail, fullPhoto ?: other.fullPhoto)

    fun toMap(): Map<String, Any?> = mapOf("thumbnail" to thumbnail, "fullPhoto" to fullPhoto)

    companion object {
        fun fromMap(map: Map<String, Any?>) = ContactPhoto(map["thumbnail"] as? ByteArray, map["fullPhoto"] as? ByteArray)

        /** Reads the thumbnail behind a contact's photo URI (a contact's photo row); null when there is none. */
        fun fromUri(resolver: ContentResolver, uri: String?): ContactPhoto? {
            if (uri == null) return null
            val bytes = resolver.query(Uri.parse(uri), arrayOf(ContactsContract.Contacts.Photo.PHOTO), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.getBlob(0) else null
            }
            return bytes?.let { ContactPhoto(thumbnail = it) }
        }
    }
}
