/*
 * Stand-in for libstream_core, the Ixdavan SDK's native fingerprinter and decoder (the maker's
 * binary, which can't be had here). It implements the natives of FPXJNI and DECODERJNI.
 *
 * It reads 16-bit PCM: the fingerprint covers the first 6.5 seconds of audio, mixed to mono and
 * cut into 13 frames of half a second; each frame gives two bytes, its zero crossings per
 * second in tens of Hz and its level in dB above -100 dBFS. The same samples give the same
 * FP_BLOCK whichever way they come in. The decoder reads 16-bit PCM WAV files and wants at
 * least 20 seconds of audio (error -10 below that).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FP_SECONDS 6.5
#define FP_FRAMES 13
#define FILE_MIN_SECONDS 20
#define ERROR_NOT_ENOUGH_AUDIO (-10)

typedef struct {
    char alg[32];
    char version[16];
    int rate;
    int channels;
    int16_t *mono;
    size_t count;
    size_t window;
} fingerprinter;

static void mix_to_mono(const unsigned char *pcm, size_t frames, int channels, int16_t *out) {
    for (size_t i = 0; i < frames; i++) {
        long sum = 0;
        for (int c = 0; c < channels; c++) {
            const unsigned char *p = pcm + (i * channels + c) * 2;
            sum += (int16_t) (p[0] | (p[1] << 8));
        }
        out[i] = (int16_t) (sum / channels);
    }
}

/* The sum of squares of n samples, and how often their sign changes. */
static void stats(const int16_t *s, size_t n, double *energy, long *crossings) {
    *energy = 0;
    *crossings = 0;
    for (size_t i = 0; i < n; i++) {
        *energy += (double) s[i] * s[i];
        if (i > 0 && ((s[i] < 0) != (s[i - 1] < 0))) {
            (*crossings)++;
        }
    }
}

/* The fingerprint XML of the first window samples of mono; the caller frees it. */
static char *fingerprint_xml(const int16_t *mono, size_t window, int rate, int channels,
                             const char *alg, const char *version) {
    char block[FP_FRAMES * 4 + 1];
    size_t frame = window / FP_FRAMES;
    for (int f = 0; f < FP_FRAMES; f++) {
        long crossings;
        double energy;
        stats(mono + f * frame, frame, &energy, &crossings);
        double hz = crossings * (double) rate / frame / 2.0;
        double rms = sqrt(energy / frame) / 32768.0;
        double db = rms > 0 ? 20 * log10(rms) + 100 : 0;
        int pitch = (int) lround(hz / 10);
        int level = (int) lround(db);
        pitch = pitch > 255 ? 255 : pitch;
        level = level < 0 ? 0 : (level > 255 ? 255 : level);
        sprintf(block + f * 4, "%02X%02X", pitch, level);
    }
    const char *family = strcmp(alg, "GNFPALG_1") == 0 ? "Philips" : "Ixdavan";
    char *xml = malloc(512 + sizeof block);
    sprintf(xml,
            "<FINGERPRINT>\n"
            "  <FPX_ALGORITHM NAME=\"%s\" VERSION=\"%s\" FAMILY=\"%s\"/>\n"
            "  <AUDIO><SAMPLE_RATE>%d</SAMPLE_RATE><CHANNELS>%d</CHANNELS></AUDIO>\n"
            "  <FP_BLOCK>%s</FP_BLOCK>\n"
            "</FINGERPRINT>\n",
            alg, version, family, rate, channels, block);
    return xml;
}

static void set_blob(JNIEnv *env, jobject holder, const void *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    jclass cls = (*env)->GetObjectClass(env, holder);
    (*env)->SetObjectField(env, holder, (*env)->GetFieldID(env, cls, "blob", "[B"), array);
}

static fingerprinter *from_blob(JNIEnv *env, jbyteArray blob) {
    fingerprinter *fp = NULL;
    (*env)->GetByteArrayRegion(env, blob, 0, sizeof fp, (jbyte *) &fp);
    return fp;
}

static void read_string_field(JNIEnv *env, jobject obj, const char *name, char *out, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring value = (jstring) (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    out[0] = 0;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static int read_int_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeInitialize(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stream_core stand-in 1.1");
}

JNIEXPORT void JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeShutdown(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeCreateFingerprinter(
        JNIEnv *env, jobject self, jobject info, jobject holder) {
    int rate = read_int_field(env, info, "sample_rate");
    int channels = read_int_field(env, info, "channels");
    /* encoding 1 is 16-bit PCM, the only one read here */
    if (read_int_field(env, info, "encoding") != 1 || rate <= 0 || channels <= 0) {
        return -1;
    }
    fingerprinter *fp = calloc(1, sizeof *fp);
    read_string_field(env, info, "alg_name", fp->alg, sizeof fp->alg);
    read_string_field(env, info, "alg_version", fp->version, sizeof fp->version);
    fp->rate = rate;
    fp->channels = channels;
    fp->window = (size_t) (FP_SECONDS * rate);
    fp->mono = calloc(fp->window, sizeof(int16_t));
    set_blob(env, holder, &fp, sizeof fp);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeAddSamples(
        JNIEnv *env, jobject self, jbyteArray blob, jbyteArray buffer, jint length) {
    fingerprinter *fp = from_blob(env, blob);
    size_t frames = (size_t) length / (2 * fp->channels);
    if (frames > fp->window - fp->count) {
        frames = fp->window - fp->count;
    }
    jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
    mix_to_mono((const unsigned char *) pcm, frames, fp->channels, fp->mono + fp->count);
    (*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
    fp->count += frames;
    return fp->count >= fp->window;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetFingerprint(
        JNIEnv *env, jobject self, jbyteArray blob, jobject holder) {
    fingerprinter *fp = from_blob(env, blob);
    if (fp->count < fp->window) {
        return -1;
    }
    char *xml = fingerprint_xml(fp->mono, fp->window, fp->rate, fp->channels, fp->alg, fp->version);
    set_blob(env, holder, xml, strlen(xml));
    free(xml);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeDestroyFingerprinter(
        JNIEnv *env, jobject self, jbyteArray blob) {
    fingerprinter *fp = from_blob(env, blob);
    free(fp->mono);
    free(fp);
}

/* Loudness 0..999 from the RMS level, and noise 0..100 from the zero-crossing rate. */
static void measure(JNIEnv *env, jbyteArray data, jint size, jint channels, double *rms, double *zcr) {
    size_t frames = (size_t) size / (2 * (channels > 0 ? channels : 1));
    int16_t *mono = malloc((frames ? frames : 1) * sizeof(int16_t));
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    mix_to_mono((const unsigned char *) pcm, frames, channels > 0 ? channels : 1, mono);
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    double energy;
    long crossings;
    stats(mono, frames, &energy, &crossings);
    free(mono);
    *rms = frames ? sqrt(energy / frames) / 32768.0 : 0;
    *zcr = frames > 1 ? (double) crossings / (frames - 1) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetNoiseLevel(
        JNIEnv *env, jobject self, jbyteArray data, jint size, jint rate, jint channels) {
    double rms, zcr;
    measure(env, data, size, channels, &rms, &zcr);
    long noise = lround(zcr * 200);
    return (jint) (noise > 100 ? 100 : noise);
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_FPXJNI_nativeGetLoudnessLevel(
        JNIEnv *env, jobject self, jbyteArray data, jint size, jint rate, jint channels) {
    double rms, zcr;
    measure(env, data, size, channels, &rms, &zcr);
    long loudness = lround(rms * M_SQRT2 * 999);
    return (jint) (loudness > 999 ? 999 : loudness);
}

/* Reads a 16-bit PCM WAV file; returns the PCM bytes (caller frees) or NULL if it is not one. */
static unsigned char *read_wav(const char *path, size_t *length, int *rate, int *channels) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    unsigned char header[12], chunk[8], fmt[16];
    unsigned char *pcm = NULL;
    int format = 0, bits = 0;
    if (fread(header, 1, 12, f) == 12 && memcmp(header, "RIFF", 4) == 0 && memcmp(header + 8, "WAVE", 4) == 0) {
        while (fread(chunk, 1, 8, f) == 8) {
            uint32_t size = chunk[4] | (chunk[5] << 8) | (chunk[6] << 16) | ((uint32_t) chunk[7] << 24);
            if (memcmp(chunk, "fmt ", 4) == 0 && size >= 16) {
                if (fread(fmt, 1, 16, f) != 16) {
                    break;
                }
                format = fmt[0] | (fmt[1] << 8);
                *channels = fmt[2] | (fmt[3] << 8);
                *rate = fmt[4] | (fmt[5] << 8) | (fmt[6] << 16) | (fmt[7] << 24);
                bits = fmt[14] | (fmt[15] << 8);
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (memcmp(chunk, "data", 4) == 0) {
                if (format == 1 && bits == 16 && *channels > 0 && *rate > 0) {
                    pcm = malloc(size ? size : 1);
                    *length = fread(pcm, 1, size, f);
                }
                break;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
    return pcm;
}

JNIEXPORT jboolean JNICALL Java_com_ixdavan_mmid_MobileSDK_DECODERJNI_nativeIsSupported(
        JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    size_t length;
    int rate, channels;
    unsigned char *pcm = read_wav(p, &length, &rate, &channels);
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(pcm);
    return pcm != NULL;
}

JNIEXPORT jint JNICALL Java_com_ixdavan_mmid_MobileSDK_DECODERJNI_nativeFingerprintFile(
        JNIEnv *env, jobject self, jstring path, jobject holder) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    size_t length = 0;
    int rate = 0, channels = 0;
    unsigned char *pcm = read_wav(p, &length, &rate, &channels);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (pcm == NULL) {
        return -1;
    }
    size_t frames = length / (2 * channels);
    if (frames < (size_t) FILE_MIN_SECONDS * rate) {
        free(pcm);
        return ERROR_NOT_ENOUGH_AUDIO;
    }
    size_t window = (size_t) (FP_SECONDS * rate);
    int16_t *mono = malloc(window * sizeof(int16_t));
    mix_to_mono(pcm, window, channels, mono);
    free(pcm);
    char *xml = fingerprint_xml(mono, window, rate, channels, "GNFPALG_7", "1.1");
    free(mono);
    set_blob(env, holder, xml, strlen(xml));
    free(xml);
    return 0;
}
