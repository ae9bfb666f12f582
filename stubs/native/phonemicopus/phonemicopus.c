/*
 * Stand-in for the native library phonemicopus (not to be had): the two JNI functions that
 * cn.galbelia.app.OmiAudioImportPlugin declares, over Debian's libsndfile (reads WAV and MP3) and
 * libsamplerate. Replies are comma-separated: "error,<code>" on failure,
 * "ok,<frames>" from nativeDecodeToWav (a 16 kHz mono 16-bit WAV) and
 * "ok,<sampleRate>,<channels>,<durationMs>" from nativeInfo.
 * Built by the pom with gcc into target/native/libphonemicopus.so.
 */
#include <jni.h>
#include <samplerate.h>
#include <sndfile.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OUT_RATE 16000
#define CHUNK 4096

static jstring reply(JNIEnv *env, const char *text) { return (*env)->NewStringUTF(env, text); }

/* sf_open fails both for a file that can't be read and for one it can't parse. */
static SNDFILE *open_source(const char *path, SF_INFO *info, const char **error) {
    memset(info, 0, sizeof *info);
    SNDFILE *file = sf_open(path, SFM_READ, info);
    if (file == NULL) *error = access(path, R_OK) == 0 ? "error,unsupported_audio_format" : "error,io_error";
    return file;
}

static void put_le(unsigned char *p, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (value >> (8 * i));
}

static int write_header(FILE *out, uint32_t data_size) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put_le(h + 4, 36 + data_size, 4); memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4); put_le(h + 20, 1, 2); put_le(h + 22, 1, 2);
    put_le(h + 24, OUT_RATE, 4); put_le(h + 28, OUT_RATE * 2, 4); put_le(h + 32, 2, 2); put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4); put_le(h + 40, data_size, 4);
    return fseek(out, 0, SEEK_SET) == 0 && fwrite(h, 1, sizeof h, out) == sizeof h ? 0 : -1;
}

/* Decodes, mixes to mono and resamples to 16 kHz; returns the error reply or NULL, and the frames. */
static const char *decode(SNDFILE *in, const SF_INFO *info, FILE *out, long long max, long long *frames) {
    const char *error = NULL;
    int err = 0;
    SRC_STATE *src = src_new(SRC_SINC_MEDIUM_QUALITY, 1, &err);
    float *multi = malloc(sizeof(float) * CHUNK * info->channels), mono[CHUNK];
    double ratio = (double) OUT_RATE / info->samplerate;
    long out_cap = (long) (CHUNK * ratio) + 64;
    float *resampled = malloc(sizeof(float) * out_cap);
    short *pcm = malloc(sizeof(short) * out_cap);
    if (src == NULL || multi == NULL || resampled == NULL || pcm == NULL || write_header(out, 0) != 0) {
        error = "error,io_error";
        goto done;
    }
    int end = 0;
    while (!end) {
        sf_count_t got = sf_readf_float(in, multi, CHUNK);
        end = got < CHUNK;
        for (sf_count_t i = 0; i < got; i++) {
            float sum = 0;
            for (int c = 0; c < info->channels; c++) sum += multi[i * info->channels + c];
            mono[i] = sum / info->channels;
        }
        SRC_DATA data = {.data_in = mono, .input_frames = got, .data_out = resampled,
                         .output_frames = out_cap, .end_of_input = end, .src_ratio = ratio};
        /* All input is fed; at the end of input the resampler may need more calls to drain. */
        do {
            if (src_process(src, &data) != 0) { error = "error,unsupported_audio_format"; goto done; }
            *frames += data.output_frames_gen;
            if (*frames > max) { error = "error,audio_import_too_long"; goto done; }
            src_float_to_short_array(resampled, pcm, (int) data.output_frames_gen);
            if (fwrite(pcm, sizeof(short), data.output_frames_gen, out) != (size_t) data.output_frames_gen) {
                error = "error,io_error";
                goto done;
            }
            data.data_in += data.input_frames_used;
            data.input_frames -= data.input_frames_used;
        } while (data.input_frames > 0 || (end && data.output_frames_gen > 0));
    }
    if (*frames == 0) error = "error,unsupported_audio_format";
    else if (*frames * 2 > 0xFFFFFFFFLL) error = "error,audio_import_too_long";
    else if (write_header(out, (uint32_t) (*frames * 2)) != 0) error = "error,io_error";
done:
    if (src != NULL) src_delete(src);
    free(multi);
    free(resampled);
    free(pcm);
    return error;
}

JNIEXPORT jstring JNICALL Java_cn_galbelia_app_OmiAudioImportPlugin_nativeDecodeToWav(
        JNIEnv *env, jobject self, jstring source, jstring destination, jlong max_output_samples) {
    const char *source_path = (*env)->GetStringUTFChars(env, source, NULL);
    const char *destination_path = (*env)->GetStringUTFChars(env, destination, NULL);
    const char *error = NULL;
    long long frames = 0;
    SF_INFO info;
    SNDFILE *in = open_source(source_path, &info, &error);
    if (in != NULL) {
        FILE *out = fopen(destination_path, "wb");
        if (out == NULL) {
            error = "error,io_error";
        } else {
            error = decode(in, &info, out, max_output_samples, &frames);
            if (fclose(out) != 0 && error == NULL) error = "error,io_error";
            if (error != NULL) remove(destination_path);
        }
        sf_close(in);
    }
    char text[64];
    if (error == NULL) snprintf(text, sizeof text, "ok,%lld", frames);
    (*env)->ReleaseStringUTFChars(env, source, source_path);
    (*env)->ReleaseStringUTFChars(env, destination, destination_path);
    return reply(env, error != NULL ? error : text);
}

JNIEXPORT jstring JNICALL Java_cn_galbelia_app_OmiAudioImportPlugin_nativeInfo(JNIEnv *env, jobject self, jstring path) {
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    const char *error = NULL;
    char text[96];
    SF_INFO info;
    SNDFILE *in = open_source(file_path, &info, &error);
    if (in != NULL) {
        snprintf(text, sizeof text, "ok,%d,%d,%lld", info.samplerate, info.channels,
                 (long long) info.frames * 1000 / info.samplerate);
        sf_close(in);
    }
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    return reply(env, error != NULL ? error : text);
}
