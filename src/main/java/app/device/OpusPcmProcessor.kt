/*
 * Decodes streamed Opus audio to PCM through a recorder, for one model generation. The instance
 * holds an ExclusiveGate permit from init until close. init must come first and only once.
 */
package app.device

import com.daltabex.audio.AudioRecorder

class OpusPcmProcessor : OpusDecoder {
    private val recorder = AudioRecorder()
    private var session: ExclusiveGate.GatePermit? = null

    override fun init(generation: AsrModel) {
        // A second init throws IllegalStateException while a session is held.
        check(session == null) { "音频处理器不能重复初始化" }
        session = ExclusiveGate.instance.acquire()
        when (generation) {
            AsrModel.FIRST -> recorder.initProcessor()
            AsrModel.SECOND -> recorder.initProcessorSec()
            AsrModel.THIRD -> recorder.initProcessorThr()
        }
        val reset = recorder.streamReset()
        check(reset == 0) { "重置实时音频处理器失败，返回码：$reset" }
    }

    override fun decodeOpusToPcm(opus: ByteArray, pcm: ByteArray): Int =
        recorder.streamOpusToPcm(opus, pcm)

    override fun close() {
        // Closing an instance that was never initialised does nothing.
        val current = session ?: return
        // The nested finally blocks make sure release runs even if reset throws. The permit is
        // also closed and the session cleared even if release throws.
        try {
            try {
                recorder.streamReset()
            } finally {
                recorder.release()
            }
        } finally {
            session = null
            current.close()
        }
    }
}
