/*
 * Base for typed extras: subclasses define how get looks up a key, while every instance keeps its
 * entries in one private mutable map, exposed internally as extras.
 */
package app.state2

/** Typed key/value extras backed by a map; equality and hash follow that map. */
abstract class ExtrasMap {
    abstract operator fun get(key: Key<*>): Any?

    private val values = mutableMapOf<Key<*>, Any?>()

    internal val extras: MutableMap<Key<*>, Any?>
        get() = values

    override fun hashCode(): Int {
        return extras.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is ExtrasMap && extras == other.extras
    }

    override fun toString(): String {
        return "CreationExtras(extras=${extras})"
    }

    /**
     * T is not used at runtime; it only types the values that set accepts.
     */
    interface Key<@Suppress("unused") T>

    internal object EmptyExtras : ExtrasMap() {
        /**
         * Returns null for every key, whatever the map holds.
         */
        override fun get(key: Key<*>): Any? {
            return null
        }
    }

    companion object
}
