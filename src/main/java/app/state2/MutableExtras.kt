/*
 * Mutable extras whose get and set use its own map directly; the constructors copy initial entries
 * from another ExtrasMap or from a plain map.
 */
package app.state2

class MutableExtras(initialExtras: ExtrasMap = ExtrasMap.EmptyExtras) : ExtrasMap() {
    /**
     * Delegates to the primary constructor with EmptyExtras, then copies in the given entries.
     */
    constructor(initialExtras: Map<ExtrasMap.Key<*>, Any?>) : this() {
        extras += initialExtras
    }

    init {
        extras += initialExtras.extras
    }

    override operator fun get(key: ExtrasMap.Key<*>): Any? {
        return extras[key]
    }

    operator fun <T> set(key: ExtrasMap.Key<T>, value: T) {
        extras[key] = value
    }
}
