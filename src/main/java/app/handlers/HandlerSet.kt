/*
 * Bundles a tag with two required and one optional three-argument function.
 */
package app.handlers

internal class HandlerSet(
    override val tag: Any,
    override val first: Function3<*, *, *, *>,
    override val second: Function3<*, *, *, *>,
    override val third: Function3<*, *, *, *>? = null
) : Handlers
