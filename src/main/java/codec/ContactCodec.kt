package codec

/** Reads contact maps as the channel delivers them. */
object ContactCodec {
    /** The map with every Integer widened to Long, in nested maps and lists too. */
    fun normalize(map: Map<String, Any?>): Map<String, Any?> = map.mapValues { (_, value) -> normalizeValue(value) }

    private fun normalizeValue(value: Any?): Any? = when (value) {
        is Int -> value.toLong()
        is Map<*, *> -> value.entries.associate { (key, v) -> key.toString() to normalizeValue(v) }
        is List<*> -> value.map(::normalizeValue)
        else -> value
    }
}
