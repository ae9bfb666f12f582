/*
 * Bundles one log call's level, tag, message and optional throwable.
 */
package app.filelog

import cn.evvevia.logging.AilyLogLevel

data class PreparedLogEntry(
    val level: AilyLogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?
)
