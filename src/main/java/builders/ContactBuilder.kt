/*
 * Accumulates one contact's data rows into fields and lists, merges builders read for the same
 * contact, and turns the result into a Contact. Single values keep the first non-null value seen,
 * while lists and raw-contact identifiers are concatenated. buildContact sorts every list through
 * ContactQueries and fills options and identifiers only when the requested properties ask for
 * them.
 */
package builders

import android.content.ContentResolver
import app.contacts.ContactLevelFields
import app.contacts.ContactQueries
import entities.RawContactRef
import model.Contact
import model.ContactMetadata
import model.ContactOptions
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

/** Gathers one contact from its contact row and its data rows, which may come from several queries. */
class ContactBuilder(val id: String, private val displayName: String?) {
    var levelFields: ContactLevelFields? = null
    var name: Name? = null
    var nickname: String? = null
    val phones = mutableListOf<Phone>()
    val emails = mutableListOf<Email>()
    val addresses = mutableListOf<PostalAddress>()
    val organizations = mutableListOf<Organization>()
    val websites = mutableListOf<Website>()
    val socialMedia = mutableListOf<SocialMedia>()
    val events = mutableListOf<Event>()
    val relations = mutableListOf<Relation>()
    val notes = mutableListOf<Note>()
    private var photo: ContactPhoto? = null
    private var accounts: List<Map<String, String>> = emptyList()
    private val identifiers = mutableListOf<RawContactRef>()

    fun setAccounts(accounts: List<Map<String, String>>) {
        this.accounts = accounts
    }

    /**
     * Returns the mutable list itself, so callers add RawContactRef entries to it directly.
     */
    fun identifiers() = identifiers

    fun photo() = photo

    fun setPhoto(photo: ContactPhoto?) {
        this.photo = photo
    }

    /** Takes in what another builder of the same contact read. */
    fun merge(other: ContactBuilder) {
        // Single values keep this builder's value when it is set; the other builder only fills a
        // null.
        levelFields = levelFields ?: other.levelFields
        name = name ?: other.name
        nickname = nickname ?: other.nickname
        // Lists are appended as they are, so a row read by both builders ends up here twice.
        phones += other.phones
        emails += other.emails
        addresses += other.addresses
        organizations += other.organizations
        websites += other.websites
        socialMedia += other.socialMedia
        events += other.events
        relations += other.relations
        notes += other.notes
        // A null incoming photo leaves this one unchanged; otherwise the incoming photo is merged
        // into this one through ContactPhoto.merge, or taken as is when this builder has none.
        other.photo?.let { incoming -> photo = photo?.merge(incoming) ?: incoming }
        identifiers += other.identifiers
    }

    @Suppress("UNUSED_PARAMETER")
    fun buildContact(properties: Set<String>, resolver: ContentResolver): Contact {
        val level = levelFields
        // Options are built only for these three property names; for example, properties
        // {"identifiers"} yields null options but a copy of the identifiers list.
        val hasOptions = properties.any { it == "favorite" || it == "ringtone" || it == "sendToVoicemail" }
        // The contact row's display name wins over the one given to the constructor. The nickname
        // is copied onto the name, or becomes a Name holding only the nickname when no name row
        // was read.
        return Contact(
            id = id,
            displayName = level?.displayName ?: displayName,
            name = name?.copy(nickname = nickname) ?: nickname?.let { Name(nickname = it) },
            phones = ContactQueries.sortPhones(phones),
            emails = ContactQueries.sortEmails(emails),
            addresses = ContactQueries.sortAddresses(addresses),
            organizations = ContactQueries.sortOrganizations(organizations),
            websites = ContactQueries.sortWebsites(websites),
            socialMedia = ContactQueries.sortSocialMedia(socialMedia),
            events = ContactQueries.sortEvents(events),
            relations = ContactQueries.sortRelations(relations),
            notes = ContactQueries.sortNotes(notes),
            options = if (hasOptions) ContactOptions(level?.isFavorite, level?.customRingtone, level?.sendToVoicemail) else null,
            photo = photo,
            timestamp = level?.lastUpdatedTimestamp,
            lookupKey = level?.lookupKey,
            identifiers = if ("identifiers" in properties) identifiers.toList() else null,
            metadata = ContactMetadata(properties, accounts),
        )
    }
}
