/*
 * Stores a reminder state snapshot as an immutable value and converts it to and from org.json
 * objects. toJson writes each field under its property name, with a null owner as JSON null, and
 * fromJson reads the same keys back.
 */
package app.reminder

import org.json.JSONArray
import org.json.JSONObject

data class PrivateReminderState(
    val owner: String? = null,
    val lease: Long = 0L,
    val revision: Long = -1L,
    val nextId: Int = 1,
    val slot: Int = 0,
    val items: List<PrivateReminderItem> = emptyList(),
    val facts: Map<String, Long> = emptyMap(),
    val cancellations: Set<Int> = emptySet(),
    val channelName: String = "",
    val channelDesc: String = "",
) {
    companion object {
        /**
         * Every key except channelName and channelDesc is required, so a missing one makes its
         * getter throw JSONException; the two channel strings fall back to empty via optString.
         */
        fun fromJson(j: JSONObject) = PrivateReminderState(
            owner = if (j.isNull("owner")) null else j.getString("owner"),
            lease = j.getLong("lease"),
            revision = j.getLong("revision"),
            nextId = j.getInt("nextId"),
            slot = j.getInt("slot"),
            items = (0 until j.getJSONArray("items").length()).map {
                PrivateReminderItem.fromJson(
                    j.getJSONArray("items").getJSONObject(it)
                )
            },
            facts = j.getJSONObject("facts").keys().asSequence().associateWith { k ->
                j.getJSONObject("facts").getLong(k)
            },
            cancellations = (0 until j.getJSONArray("cancellations").length()).map {
                j.getJSONArray("cancellations").getInt(it)
            }.toSet(),
            channelName = j.optString("channelName"),
            channelDesc = j.optString("channelDesc"),
        )
    }

    /**
     * Items keep list order in the array; cancellations are written in set iteration order.
     */
    fun toJson() = JSONObject()
        .put("owner", owner ?: JSONObject.NULL)
        .put("lease", lease)
        .put("revision", revision)
        .put("nextId", nextId)
        .put("slot", slot)
        .put(
            "items",
            JSONArray(items.map(PrivateReminderItem::toJson))
        )
        .put("facts", JSONObject(facts))
        .put("cancellations", JSONArray(cancellations.toList()))
        .put("channelName", channelName)
        .put("channelDesc", channelDesc)
}
