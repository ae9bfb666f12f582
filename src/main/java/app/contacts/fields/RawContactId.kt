package app.contacts.fields

/** The raw contact a contact's field was read from: [value] is that raw contact's id. */
data class RawContactId(val value: String)
