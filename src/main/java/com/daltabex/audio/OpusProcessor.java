/*
 * Declares the JNI bridge to the native opus_processor library, which the static initializer loads
 * when the class is first initialized. The create methods return a long handle, and
 * destroyProcessor and the playback, streaming and generation methods take that handle as their
 * first argument. getVersion takes no handle. The constants define 0 as success and negative
 * values from -1 to -13 as named error kinds.
 */
package com.daltabex.audio;

public class OpusProcessor {

    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails, so no native method is reachable.
        System.loadLibrary("opus_processor");
    }

    // Create functions
    public native long createProcessor(int sampleRate, int channels, int bits);
    /**
     * Same parameters as createProcessor. AudioRecorder treats a returned 0 as failure.
     */
    public native long createProcessorSec(int sampleRate, int channels, int bits);
    public native long createProcessorThr(int sampleRate, int channels, int bits);
    // Destroy function
    public native void destroyProcessor(long handle);
    
    // File operations
    public native int openFile(long handle, String fileName);
    public native int start(long handle);
    public native int startOffset(long handle, long ms);
    /**
     * nsMode is passed to native code as is; its valid values are not defined in Java.
     */
    public native int startOffsetAndNs(long handle, long ms, int nsMode);

    /**
     * Adds a float speed to the offset and nsMode arguments.
     */
    public native int startOffsetAndNsSpeed(long handle, long ms, int nsMode, float speed);
    
    // Playback control
    public native int pause(long handle);
    public native int resume(long handle);
    public native int stop(long handle);

    /**
     * Returns a float that AudioRecorder passes through unchanged.
     */
    public native float getProgress(long handle);
    
    // Streaming
    public native int processNextChunk(long handle, byte[] pcmBuffer, int bufferSize);

    /**
     * Progress of a generateFile or generateFileAndPcm run, reported separately from getProgress.
     */
    public native float getGenerateProgress(long handle);
    
    // File generation
    public native int generateFile(long handle,String filePath);
    /**
     * Writes the output file as generateFile does, and the PCM to pcmPath.
     */
    public native int generateFileAndPcm(long handle,String filePath,String pcmPath);
    /**
     * Returns no status; the native side decides what a pending generation does.
     */
    public native void cancelGenerate(long handle);
    
    // Streaming with Opus
    public native int streamOpusToPcm(long handle, byte[] opusBuffer, byte[] pcmBuffer);
    /**
     * Resets the streaming decoder state tied to the handle before a new streamOpusToPcm sequence.
     */
    public native int streamReset(long handle);
    
    // Utility
    public native String getVersion();
    
    // Return codes
    public static final int OPUS_PROCESSOR_SUCCESS = 0;
    /**
     * AudioRecorder returns -1 when it has no processor, which is the same value as this constant.
     */
    public static final int OPUS_PROCESSOR_ERROR_FILE_NOT_FOUND = -1;
    public static final int OPUS_PROCESSOR_ERROR_DECODER_INIT = -2;
    public static final int OPUS_PROCESSOR_ERROR_SO_LIBRARY = -3;
    public static final int OPUS_PROCESSOR_ERROR_MEMORY = -4;
    public static final int OPUS_PROCESSOR_ERROR_INVALID_PARAM = -5;
    public static final int OPUS_PROCESSOR_ERROR_PROCESSING = -6;
    public static final int OPUS_PROCESSOR_ERROR_NO_DATA = -7;
    public static final int OPUS_PROCESSOR_ERROR_END_OF_FILE = -8;
    public static final int OPUS_PROCESSOR_ERROR_BUFFER_TOO_SMALL = -9;
    public static final int OPUS_PROCESSOR_ERROR_CANCELLED = -10;
    public static final int OPUS_PROCESSOR_ERROR_GENERATING = -11;
    public static final int OPUS_PROCESSOR_ERROR_FILE_SEEK = -12;
    public static final int OPUS_PROCESSOR_ERROR_THREAD_CREATE = -13;
}
