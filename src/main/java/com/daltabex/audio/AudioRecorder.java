/*
 * Drives one native Opus processor through the long handle held in processorHandle. One of the
 * three init methods creates the processor at 16000 Hz, 2 channels and 16 bits and stores its
 * handle. Every other method forwards to the native call with that handle. Before init or after
 * release, opusProcessor is null and the methods return -1 (0.0f for the progress getters, nothing
 * for cancelGenerate) without touching native code.
 */
package com.daltabex.audio;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class AudioRecorder {
    /**
     * Zero means no native processor. Any other value is the handle returned by a create call, and
     * it is passed to every native method.
     */
    public long processorHandle;
    /**
     * Null before init and after release. Each forwarding method reads this field once into a
     * local and checks that local for null.
     */
    public OpusProcessor opusProcessor;

    /**
     * The previous handle is overwritten without destroyProcessor, so call release before
     * initializing again. If creation returns 0, the exception is thrown but opusProcessor stays
     * set, and later calls forward handle 0.
     */
    public final void initProcessor() {
        this.opusProcessor = new OpusProcessor();
        this.processorHandle = this.opusProcessor.createProcessor(16000, 2, 16);
        if (processorHandle == 0L) {
            throw new IllegalStateException("Failed to create audio processor");
        }
    }

    /**
     * Same arguments and failure check as initProcessor; only the native create entry point
     * differs.
     */
    public final void initProcessorSec() {
        this.opusProcessor = new OpusProcessor();
        this.processorHandle = this.opusProcessor.createProcessorSec(16000, 2, 16);
        if (processorHandle == 0L) {
            throw new IllegalStateException("Failed to create audio processor");
        }
    }

    /**
     * Third create variant, with the same arguments and the same zero-handle check.
     */
    public final void initProcessorThr() {
        this.opusProcessor = new OpusProcessor();
        this.processorHandle = this.opusProcessor.createProcessorThr(16000, 2, 16);
        if (processorHandle == 0L) {
            throw new IllegalStateException("Failed to create audio processor");
        }
    }

    /**
     * Returns the native result code. The -1 fallback has the same value as
     * OPUS_PROCESSOR_ERROR_FILE_NOT_FOUND.
     */
    public final int openFile(@NotNull String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.openFile(processorHandle, filePath) : -1;
    }

    public final int start() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.start(processorHandle) : -1;
    }

    /**
     * offsetMs is passed unchanged as the native ms argument.
     */
    public final int startOffset(long offsetMs) {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.startOffset(processorHandle, offsetMs) : -1;
    }

    /**
     * level is forwarded as the native nsMode argument.
     */
    public final int startOffsetAndNs(long offsetMs, int level) {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.startOffsetAndNs(processorHandle, offsetMs, level) : -1;
    }

    /**
     * speed is forwarded as a float with no range check on this side.
     */
    public final int startOffsetAndNsSpeed(long offsetMs, int level, float speed) {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.startOffsetAndNsSpeed(processorHandle, offsetMs, level, speed) : -1;
    }

    public final int pause() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.pause(processorHandle) : -1;
    }

    public final int resume() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.resume(processorHandle) : -1;
    }

    public final int stop() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.stop(processorHandle) : -1;
    }

    /**
     * Returns 0.0f without a processor, so "no processor" and "no progress yet" give the same
     * value.
     */
    public final float getProgress() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.getProgress(processorHandle) : 0.0f;
    }

    /**
     * Passes the caller's buffer and bufferSize straight through; any size checking happens in
     * native code.
     */
    public final int processNextChunk(@NotNull byte[] buffer, int bufferSize) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.processNextChunk(processorHandle, buffer, bufferSize) : -1;
    }

    public final int generateFile(@NotNull String outputPath) {
        Intrinsics.checkNotNullParameter(outputPath, "outputPath");
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.generateFile(processorHandle, outputPath) : -1;
    }

    public final int generateFileAndPcm(@NotNull String outputPath, @NotNull String pcmPath) {
        Intrinsics.checkNotNullParameter(outputPath, "outputPath");
        Intrinsics.checkNotNullParameter(pcmPath, "pcmPath");
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.generateFileAndPcm(processorHandle, outputPath, pcmPath) : -1;
    }

    /**
     * Returns nothing, so callers cannot tell whether a cancel reached a processor.
     */
    public final void cancelGenerate() {
        OpusProcessor opusProcessor = this.opusProcessor;
        if (opusProcessor != null) {
            opusProcessor.cancelGenerate(processorHandle);
        }
    }

    public final float getGenerateProgress() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.getGenerateProgress(processorHandle) : 0.0f;
    }

    /**
     * Destroys the native processor only when the handle is nonzero, then zeroes the handle, so a
     * second call skips destroyProcessor. opusProcessor is cleared in every case.
     */
    public final void release() {
        if (processorHandle != 0L) {
            OpusProcessor opusProcessor = this.opusProcessor;
            if (opusProcessor != null) {
                opusProcessor.destroyProcessor(processorHandle);
            }
            processorHandle = 0L;
        }
        opusProcessor = null;
    }

    public final int streamReset() {
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.streamReset(processorHandle) : -1;
    }

    /**
     * Both arrays go to native code unchanged; the int result comes from the native call.
     */
    public final int streamOpusToPcm(@NotNull byte[] opusData, @NotNull byte[] pcmBuffer) {
        Intrinsics.checkNotNullParameter(opusData, "opusData");
        Intrinsics.checkNotNullParameter(pcmBuffer, "pcmBuffer");
        OpusProcessor opusProcessor = this.opusProcessor;
        return opusProcessor != null ? opusProcessor.streamOpusToPcm(processorHandle, opusData, pcmBuffer) : -1;
    }
}
