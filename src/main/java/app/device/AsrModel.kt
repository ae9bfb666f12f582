package app.device

/**
 * 录音设备的麦克风代数，决定解码用哪一代音频处理器（AudioRecorder.initProcessor / Sec / Thr）。
 * Dart passes the generation by key ("first", "second", "third") for file decoding and by name for
 * the live waveform; an unknown or empty one decodes as the first generation.
 */
enum class AsrModel(val key: String) {
    FIRST("first"),
    SECOND("second"),
    THIRD("third");

    companion object {
        fun fromName(name: String): AsrModel = entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: FIRST

        fun fromKey(key: String): AsrModel = entries.firstOrNull { it.key == key } ?: FIRST
    }
}
