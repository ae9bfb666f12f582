/*
 * Turns the current row of a contacts cursor into fields on a ContactBuilder. readProperties fills
 * the contact-level fields from a Contacts row, and readDataProperties adds one entry per Data
 * row, chosen by that row's MIME type. Both read through CursorReader, so a column missing from
 * the projection, or holding SQL NULL, comes out as null instead of throwing. A caller walking the
 * data rows of one contact calls readDataProperties once per row: list fields accumulate with +=,
 * while name and nickname are assigned, so the last matching row wins.
 */
package app.contacts

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import app.contacts.fields.RawContactId
import app.database.CursorReader
import builders.ContactBuilder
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
import photos.ContactPhoto

/** Reads contact rows and data rows into a [ContactBuilder]; columns left out of the projection read as null. */
internal object ContactFieldReader {
    @Suppress("UNUSED_PARAMETER")
    fun readProperties(c: Cursor, properties: Set<String>, builder: ContactBuilder) {
        // Replaces any earlier level fields as a whole. The flag columns are integers, so any
        // non-zero value reads as true, 0 as false, and a missing column stays null rather than
        // false.
        builder.levelFields = ContactLevelFields(
            displayName = CursorReader.getString(c, Contacts.DISPLAY_NAME),
            isFavorite = CursorReader.getLong(c, Contacts.STARRED)?.let { it != 0L },
            customRingtone = CursorReader.getString(c, Contacts.CUSTOM_RINGTONE),
            sendToVoicemail = CursorReader.getLong(c, Contacts.SEND_TO_VOICEMAIL)?.let { it != 0L },
            lastUpdatedTimestamp = CursorReader.getLong(c, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP),
            lookupKey = CursorReader.getString(c, Contacts.LOOKUP_KEY),
        )
    }

    /** Adds the row to the builder by its MIME type; the data columns mean what that type says. */
    @Suppress("UNUSED_PARAMETER")
    fun readDataProperties(c: Cursor, properties: Set<String>, builder: ContactBuilder) {
        // Local shorthands over CursorReader. type() reads the generic data2 column used as the
        // type code by most kinds below; Im reads its protocol code from data5 directly instead.
        fun s(column: String) = CursorReader.getString(c, column)
        fun type() = CursorReader.getLong(c, "data2")?.toInt()
        val dataId = s(Data._ID)
        // Null when the projection lacks RAW_CONTACT_ID; together with dataId and primary it is
        // passed into each entry built below.
        val raw = s(Data.RAW_CONTACT_ID)?.let(::RawContactId)
        val primary = CursorReader.getLong(c, Data.IS_PRIMARY)?.let { it != 0L }
        // A null or unrecognised MIME type matches no branch, and the row is ignored.
        when (s(Data.MIMETYPE)) {
            // Assigned, not appended: with several name rows the last one read wins.
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> builder.name = Name(
                prefix = s("data4"), givenName = s("data2"), middleName = s("data5"), familyName = s("data3"), suffix = s("data6"),
                phoneticGivenName = s("data7"), phoneticMiddleName = s("data8"), phoneticFamilyName = s("data9"), rawId = raw,
            )
            CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> builder.nickname = s("data1")
            // A missing number becomes an empty string instead of dropping the row. The mapper
            // gets both the type code and the label column data3.
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                builder.phones += Phone(s("data1").orEmpty(), PhoneTypeMapper.typeOf(type(), s("data3")), s("data4"), primary, dataId, raw)
            CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                builder.emails += Email(s("data1").orEmpty(), EmailTypeMapper.typeOf(type(), s("data3")), primary, dataId, raw)
            // Arguments are positional, data1 then data4 to data10, so their order must match
            // PostalAddress's constructor.
            CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> builder.addresses += PostalAddress(
                s("data1"), s("data4"), s("data5"), s("data6"), s("data7"), s("data8"), s("data9"), s("data10"),
                PostalTypeMapper.typeOf(type(), s("data3")), dataId, raw,
            )
            CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> builder.organizations += Organization(
                s("data1"), s("data4"), s("data5"), s("data6"), s("data7"), s("data8"), s("data9"), dataId, raw,
            )
            CommonDataKinds.Website.CONTENT_ITEM_TYPE ->
                builder.websites += Website(s("data1").orEmpty(), WebsiteTypeMapper.typeOf(type(), s("data3")), dataId, raw)
            CommonDataKinds.Im.CONTENT_ITEM_TYPE -> builder.socialMedia += SocialMedia(
                s("data1").orEmpty(), ImProtocolMapper.typeOf(CursorReader.getLong(c, "data5")?.toInt(), s("data6")), dataId, raw,
            )
            // If Event.parseDate cannot read data1 it returns null and the whole row is dropped,
            // unlike the other kinds, which keep empty values.
            CommonDataKinds.Event.CONTENT_ITEM_TYPE -> Event.parseDate(s("data1"))?.let { (year, month, day) ->
                builder.events += Event(year, month, day, EventTypeMapper.typeOf(type(), s("data3")), dataId, raw)
            }
            CommonDataKinds.Relation.CONTENT_ITEM_TYPE ->
                builder.relations += Relation(s("data1").orEmpty(), RelationTypeMapper.typeOf(type(), s("data3")), dataId, raw)
            CommonDataKinds.Note.CONTENT_ITEM_TYPE -> builder.notes += Note(s("data1").orEmpty(), dataId, raw)
            // Only the thumbnail blob in data15 is read; a null blob leaves the photo unset.
            CommonDataKinds.Photo.CONTENT_ITEM_TYPE -> CursorReader.getBlob(c, "data15")?.let { builder.setPhoto(ContactPhoto(thumbnail = it)) }
        }
    }
}
