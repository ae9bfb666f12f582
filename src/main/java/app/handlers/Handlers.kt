package app.handlers

/** A tagged group of two handlers and an optional third. */
internal interface Handlers {
    val tag: Any
    val first: Function3<*, *, *, *>
    val second: Function3<*, *, *, *>
    val third: Function3<*, *, *, *>?
}
