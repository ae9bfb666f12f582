package app.contacts

/** A WHERE clause and its arguments, in placeholder order. */
data class QueryClause(
    val selection: String?,
    val selectionArgs: Array<String>?,
)
