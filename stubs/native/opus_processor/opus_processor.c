/*
 * Stand-in for the native library opus_processor (no build of it can be had): the JNI methods of
 * com.daltabex.audio.OpusProcessor that the app's streaming decoder reaches, done by Debian's
 * libopus. A handle is one 16 kHz mono Opus decoder.
 *
 * Frame layout (what the device sends): a buffer is a run of Opus packets of PACKET_BYTES bytes
 * each, every packet 20 ms of 16 kHz mono; the device's 400-byte frame is five of them and decodes
 * to 1600 samples, 3200 bytes of 16-bit little-endian PCM.
 * The other native methods of OpusProcessor (file playback and generation) are not here.
 */
#include <jni.h>
#include <opus/opus.h>
#include <stdint.h>
#include <stdlib.h>

#define PACKET_BYTES 80
#define MAX_PACKET_SAMPLES 5760

/* OpusProcessor's return codes. */
#define OPUS_PROCESSOR_SUCCESS 0
#define OPUS_PROCESSOR_ERROR_DECODER_INIT -2
#define OPUS_PROCESSOR_ERROR_INVALID_PARAM -5
#define OPUS_PROCESSOR_ERROR_PROCESSING -6
#define OPUS_PROCESSOR_ERROR_NO_DATA -7
#define OPUS_PROCESSOR_ERROR_BUFFER_TOO_SMALL -9

/* Every generation decodes the same 16 kHz mono stream; channels and bits are not used. */
static jlong create(jint sampleRate) {
    int error = OPUS_OK;
    OpusDecoder *decoder = opus_decoder_create(sampleRate, 1, &error);
    return error == OPUS_OK ? (jlong)(intptr_t)decoder : 0;
}

JNIEXPORT jlong JNICALL Java_com_daltabex_audio_OpusProcessor_createProcessor(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint bits) {
    return create(sampleRate);
}

JNIEXPORT jlong JNICALL Java_com_daltabex_audio_OpusProcessor_createProcessorSec(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint bits) {
    return create(sampleRate);
}

JNIEXPORT jlong JNICALL Java_com_daltabex_audio_OpusProcessor_createProcessorThr(
        JNIEnv *env, jobject self, jint sampleRate, jint channels, jint bits) {
    return create(sampleRate);
}

JNIEXPORT void JNICALL Java_com_daltabex_audio_OpusProcessor_destroyProcessor(
        JNIEnv *env, jobject self, jlong handle) {
    if (handle != 0) opus_decoder_destroy((OpusDecoder *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_com_daltabex_audio_OpusProcessor_streamReset(
        JNIEnv *env, jobject self, jlong handle) {
    if (handle == 0) return OPUS_PROCESSOR_ERROR_INVALID_PARAM;
    return opus_decoder_ctl((OpusDecoder *)(intptr_t)handle, OPUS_RESET_STATE) == OPUS_OK
        ? OPUS_PROCESSOR_SUCCESS : OPUS_PROCESSOR_ERROR_DECODER_INIT;
}

/* Decodes every packet in opusBuffer into pcmBuffer; returns the PCM byte count or an error code. */
JNIEXPORT jint JNICALL Java_com_daltabex_audio_OpusProcessor_streamOpusToPcm(
        JNIEnv *env, jobject self, jlong handle, jbyteArray opusBuffer, jbyteArray pcmBuffer) {
    if (handle == 0 || opusBuffer == NULL || pcmBuffer == NULL) return OPUS_PROCESSOR_ERROR_INVALID_PARAM;
    jsize opusLength = (*env)->GetArrayLength(env, opusBuffer);
    jsize pcmLength = (*env)->GetArrayLength(env, pcmBuffer);
    if (opusLength == 0) return OPUS_PROCESSOR_ERROR_NO_DATA;
    if (opusLength % PACKET_BYTES != 0) return OPUS_PROCESSOR_ERROR_INVALID_PARAM;

    OpusDecoder *decoder = (OpusDecoder *)(intptr_t)handle;
    jbyte *opus = (*env)->GetByteArrayElements(env, opusBuffer, NULL);
    opus_int16 samples[MAX_PACKET_SAMPLES];
    jsize written = 0;
    jint result = 0;
    for (jsize offset = 0; offset < opusLength; offset += PACKET_BYTES) {
        int count = opus_decode(decoder, (const unsigned char *)opus + offset, PACKET_BYTES,
                                samples, MAX_PACKET_SAMPLES, 0);
        if (count < 0) { result = OPUS_PROCESSOR_ERROR_PROCESSING; break; }
        if (written + count * 2 > pcmLength) { result = OPUS_PROCESSOR_ERROR_BUFFER_TOO_SMALL; break; }
        /* 16-bit little-endian, as the callers read it. */
        jbyte bytes[MAX_PACKET_SAMPLES * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (jbyte)(samples[i] & 0xFF);
            bytes[2 * i + 1] = (jbyte)((samples[i] >> 8) & 0xFF);
        }
        (*env)->SetByteArrayRegion(env, pcmBuffer, written, count * 2, bytes);
        written += count * 2;
    }
    (*env)->ReleaseByteArrayElements(env, opusBuffer, opus, JNI_ABORT);
    return result < 0 ? result : written;
}
