package app.device

/**
 * A streaming decoder of the recorder's Opus frames into 16 kHz mono 16-bit PCM: init for a
 * generation, decode frame by frame (the PCM byte count, or a negative error code), then close.
 */
interface OpusDecoder {
    fun init(generation: AsrModel)

    fun decodeOpusToPcm(opus: ByteArray, pcm: ByteArray): Int

    fun close()
}
