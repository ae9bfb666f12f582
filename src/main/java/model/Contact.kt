/*
 * Models a whole contact for the method channel and converts it to and from the plain maps the
 * channel carries. toMap writes every property and nests each entry's own toMap. fromMap rebuilds
 * a Contact from a map sent by Dart, reading each entry list through one lenient helper. Missing
 * or mistyped values therefore fall back to null or to empty lists instead of failing.
 */
package model

import entities.RawContactRef
import photos.ContactPhoto

/** A contact as it crosses the channel: [toMap] gives the map Dart receives, [fromMap] reads the one it sends. */
data class Contact(
    val id: String? = null,
    val displayName: String? = null,
    val name: Name? = null,
    val phones: List<Phone> = emptyList(),
    val emails: List<Email> = emptyList(),
    val addresses: List<PostalAddress> = emptyList(),
    val organizations: List<Organization> = emptyList(),
    val websites: List<Website> = emptyList(),
    val socialMedia: List<SocialMedia> = emptyList(),
    val events: List<Event> = emptyList(),
    val relations: List<Relation> = emptyList(),
    val notes: List<Note> = emptyList(),
    val options: ContactOptions? = null,
    val photo: ContactPhoto? = null,
    val timestamp: Long? = null,
    val lookupKey: String? = null,
    val identifiers: List<RawContactRef>? = null,
    val metadata: ContactMetadata? = null,
) {
    /**
     * The metadata property set is sent as a list and options as a nested map; an absent nested
     * object becomes a null value, not a missing key.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "displayName" to displayName,
        "name" to name?.toMap(),
        "phones" to phones.map { it.toMap() },
        "emails" to emails.map { it.toMap() },
        "addresses" to addresses.map { it.toMap() },
        "organizations" to organizations.map { it.toMap() },
        "websites" to websites.map { it.toMap() },
        "socialMedia" to socialMedia.map { it.toMap() },
        "events" to events.map { it.toMap() },
        "relations" to relations.map { it.toMap() },
        "notes" to notes.map { it.toMap() },
        "options" to options?.let { mapOf("starred" to it.starred, "ringtone" to it.ringtone, "sendToVoicemail" to it.sendToVoicemail) },
        "photo" to photo?.toMap(),
        "timestamp" to timestamp,
        "lookupKey" to lookupKey,
        "identifiers" to identifiers?.map { it.toMap() },
        "metadata" to metadata?.let { mapOf("properties" to it.properties.toList(), "accounts" to it.accounts) },
    )

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun <T> Map<String, Any?>.list(key: String, read: (Map<String, Any?>) -> T): List<T> =
            (this[key] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().map(read)

        // Every value is read with a safe cast, so a wrong type gives null or a default instead of
        // throwing.
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any?>): Contact {
            // options and metadata must be nested maps; any other value is treated as absent.
            val options = map["options"] as? Map<String, Any?>
            // Only the property names are read from metadata. Non-string entries are dropped,
            // repeats collapse in the set, and accounts keep their empty default.
            val metadata = map["metadata"] as? Map<String, Any?>
            // id may arrive as a number, and toString turns 42 into "42".
            return Contact(
                id = map["id"]?.toString(),
                displayName = map.str("displayName"),
                name = (map["name"] as? Map<String, Any?>)?.let(Name::fromMap),
                phones = map.list("phones", Phone::fromMap),
                emails = map.list("emails", Email::fromMap),
                addresses = map.list("addresses", PostalAddress::fromMap),
                organizations = map.list("organizations", Organization::fromMap),
                websites = map.list("websites", Website::fromMap),
                socialMedia = map.list("socialMedia", SocialMedia::fromMap),
                events = map.list("events", Event::fromMap),
                relations = map.list("relations", Relation::fromMap),
                notes = map.list("notes", Note::fromMap),
                options = options?.let { ContactOptions(it["starred"] as? Boolean, it.str("ringtone"), it["sendToVoicemail"] as? Boolean) },
                photo = (map["photo"] as? Map<String, Any?>)?.let(ContactPhoto::fromMap),
                metadata = metadata?.let { m ->
                    ContactMetadata((m["properties"] as? List<*>).orEmpty().filterIsInstance<String>().toSet())
                },
            )
        }
    }
}

/** The contact-level options: favourite, own ringtone, calls sent to voicemail. */
data class ContactOptions(
    val starred: Boolean? = null,
    val ringtone: String? = null,
    val sendToVoicemail: Boolean? = null,
)

/** Which properties the contact was read with (and an update writes), and its raw contacts' accounts. */
data class ContactMetadata(
    val properties: Set<String>,
    val accounts: List<Map<String, String>> = emptyList(),
)
