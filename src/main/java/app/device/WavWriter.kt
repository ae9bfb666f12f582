package app.device

import java.io.File
import java.io.RandomAccessFile

/** Writes 16 kHz mono 16-bit PCM as a WAV file; finish patches the header and returns the PCM bytes. */
class WavWriter(file: File) {
    private val output = RandomAccessFile(file, "rw").apply { setLength(0); write(ByteArray(HEADER_BYTES)) }
    private var pcmBytes = 0L

    fun writePcm(buffer: ByteArray, length: Int) {
        output.write(buffer, 0, length)
        pcmBytes += length
    }

    fun finish(): Long {
        output.seek(0)
        output.write(header(pcmBytes))
        output.close()
        return pcmBytes
    }

    private fun header(dataBytes: Long): ByteArray {
        val bytes = java.nio.ByteBuffer.allocate(HEADER_BYTES).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        bytes.put("RIFF".toByteArray()).putInt((dataBytes + HEADER_BYTES - 8).toInt()).put("WAVE".toByteArray())
        bytes.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        bytes.put("data".toByteArray()).putInt(dataBytes.toInt())
        return bytes.array()
    }

    companion object {
        const val HEADER_BYTES = 44
        private const val SAMPLE_RATE = 16000
    }
}

/** Decoding grows each 400-byte frame to 3200 bytes of PCM, so the output needs about 8× the source. */
fun ensureSpace(sourceBytes: Long, usableBytes: Long) {
    if (usableBytes < sourceBytes * 8 + WavWriter.HEADER_BYTES) throw IllegalStateException("phone_space_insufficient")
}
