/*
 * Collects byte chunks of any size into fixed 400-byte frames and hands each full frame to a
 * callback. A partial frame carries over to the next feed call.
 */
package app.device

internal class FrameBuffer {
    private val buffer = ByteArray(FRAME_SIZE)
    var bufferPosition = 0
        private set

    // 缓冲区凑满一帧时回调 onFrame，随后清空缓冲区
    fun feed(chunk: ByteArray, onFrame: (ByteArray) -> Unit) {
        var index = 0
        while (index < chunk.size) {
            // Example: with 390 bytes buffered, a 25-byte chunk copies 10 bytes and emits a frame.
            // The remaining 15 bytes then start the next frame.
            val copySize = minOf(FRAME_SIZE - bufferPosition, chunk.size - index)
            chunk.copyInto(buffer, bufferPosition, index, index + copySize)
            bufferPosition += copySize
            if (bufferPosition == FRAME_SIZE) {
                // The callback receives the internal array, which is zero-filled right after it
                // returns, so keep a copy if the bytes are needed later. The finally block resets
                // the buffer even if the callback throws.
                try { onFrame(buffer) } finally { clear() }
            }
            index += copySize
        }
    }

    fun clear() {
        buffer.fill(0)
        bufferPosition = 0
    }

    companion object {
        private const val FRAME_SIZE = 400
    }
}
