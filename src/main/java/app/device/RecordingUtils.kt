/*
 * Guards throwing on a non-positive recording duration or an unusable file name.
 */
package app.device

fun checkDuration(duration: Long) {
    if (duration <= 0L) {
        throw IllegalStateException("\u5f55\u97f3\u5185\u5bb9\u4e3a\u7a7a")
    }
}

fun checkFileName(name: String) {
    // Refuses separators, dot names and NUL, so the name stays one path segment.
    require(
        name.isNotBlank() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && '\u0000' !in name
    ) { "\u5f55\u97f3\u6587\u4ef6\u540d\u4e0d\u5408\u6cd5" }
}
