/*
 * Holds one reminder and converts it to and from the JSON kept in the encrypted snapshot.
 */
package app.reminder

import org.json.JSONObject

data class PrivateReminderItem(
    val key: String,
    val title: String,
    val body: String,
    val fireAt: Long,
    val dueAt: Long,
    val id: Int,
    val delivered: Boolean,
    val token: String?,
    val meeting: Boolean,
    val localAt: String?,
    val shown: Boolean
) {
    fun toJson(): JSONObject = JSONObject()
        .put("key", key).put("title", title).put("body", body)
        .put("fireAt", fireAt).put("dueAt", dueAt).put("id", id).put("delivered", delivered)
        .put("token", token).put("meeting", meeting).put("localAt", localAt).put("shown", shown)

    companion object {
        // key, title, body, fireAt and dueAt are required and throw when missing, while id and the
        // flags default to 0 or false.
        fun fromJson(json: JSONObject) = PrivateReminderItem(
            json.getString("key"),
            json.getString("title"),
            json.getString("body"),
            json.getLong("fireAt"),
            json.getLong("dueAt"),
            json.optInt("id"),
            json.optBoolean("delivered"),
            json.optString("token").takeIf { it.isNotEmpty() && !json.isNull("token") },
            json.optBoolean("meeting"),
            json.optString("localAt").takeIf { it.isNotEmpty() && !json.isNull("localAt") },
            json.optBoolean("shown")
        )
    }
}
