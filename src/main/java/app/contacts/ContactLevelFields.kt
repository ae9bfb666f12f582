/*
 * Holds contact-level values; every field is nullable, so any may be absent.
 */
package app.contacts

data class ContactLevelFields(
    val displayName: String?,
    val isFavorite: Boolean?,
    val customRingtone: String?,
    val sendToVoicemail: Boolean?,
    val lastUpdatedTimestamp: Long?,
    val lookupKey: String?,
)
