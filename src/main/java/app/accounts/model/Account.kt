/*
 * Holds an account's type and name and converts it to and from the string-keyed map used on the
 * method channel.
 */
package app.accounts.model

data class Account(
    val type: String,
    val name: String
) {
    companion object {
        fun fromMap(map: Map<String, *>?): Account? {
            val name = map?.get("name") as? String
            val type = map?.get("type") as? String

            // A missing, non-string or empty name or type gives null rather than a partial
            // Account.
            return if (name != null && name.isNotEmpty() &&
                type != null && type.isNotEmpty()
            ) {
                Account(name = name, type = type)
            } else {
                null
            }
        }
    }

    fun toMap(): Map<String, String> {
        return mapOf("type" to type, "name" to name)
    }

}
