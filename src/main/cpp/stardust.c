/*
 * libstardust: the native side of com.pridavo.sdk.Bootstrapper.
 *
 * Bootstrapper is a Kotlin object whose externals are not @JvmStatic, so every function below is
 * an instance method: its second JNI argument is the object (jobject), not a class.
 *
 * Protocol cipher (shared with the SDK server stand-in, which must do exactly the same):
 *   key      bytes K[0..n-1]; by default the 8 ASCII bytes "stardust"; g(byte[]) replaces it
 *            (at most 256 bytes are kept; a null or empty array restores the default).
 *   plain    the UTF-8 bytes P[0..m-1] of the text.
 *   cipher   C[i] = P[i] XOR K[i mod n] XOR prev, where prev = C[i-1], and for i = 0
 *            prev = n (the key length, as a byte).
 *   text     the bytes C as lowercase hex, two characters per byte (an empty text gives "").
 *   decrypt  hex-decode (upper or lower case; an odd length or any other character fails),
 *            then P[i] = C[i] XOR K[i mod n] XOR prev with the same prev, then UTF-8 decode.
 * a(context, text) encrypts (the context is not used); b(text) and f(text) decrypt and give null
 * on failure.
 *
 * Save files (local only): c(data, path) writes
 *   "SDF1" | length m (4 bytes, big-endian) | FNV-1a 32 of P (4 bytes, big-endian) | C (m bytes)
 * and gives null on success or an error text. d(path) gives [data, message]: data is null when the
 * file cannot be read or is not such a file (message says why); on a checksum mismatch the data is
 * given together with the message "checksum mismatch".
 * e() runs the cipher both ways over a fixed text and gives 1 when it comes back unchanged, else 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define MAX_KEY 256

static unsigned char g_key[MAX_KEY] = "stardust";
static size_t g_key_len = 8;

static void cipher_encrypt(unsigned char *buf, size_t len) {
    unsigned char prev = (unsigned char) g_key_len;
    for (size_t i = 0; i < len; i++) {
        buf[i] = (unsigned char) (buf[i] ^ g_key[i % g_key_len] ^ prev);
        prev = buf[i];
    }
}

static void cipher_decrypt(unsigned char *buf, size_t len) {
    unsigned char prev = (unsigned char) g_key_len;
    for (size_t i = 0; i < len; i++) {
        unsigned char c = buf[i];
        buf[i] = (unsigned char) (c ^ g_key[i % g_key_len] ^ prev);
        prev = c;
    }
}

static uint32_t fnv1a(const unsigned char *buf, size_t len) {
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < len; i++) {
        h ^= buf[i];
        h *= 16777619u;
    }
    return h;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* The UTF-8 bytes of a Java string via String.getBytes("UTF-8"); malloc'd, NULL on failure. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, size_t *out_len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    if (cls == NULL) return NULL;
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes == NULL) return NULL;
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || arr == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc((size_t) len + 1);
    if (buf == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) buf);
    *out_len = (size_t) len;
    return buf;
}

/* new String(bytes, "UTF-8"). */
static jstring utf8_string(JNIEnv *env, const unsigned char *buf, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    if (init == NULL) return NULL;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) buf);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring s = (jstring) (*env)->NewObject(env, cls, init, arr, charset);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return s;
}

static jobjectArray pair_result(JNIEnv *env, jstring data, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (*env)->NewObjectArray(env, 2, cls, NULL);
    if (arr == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, arr, 0, data);
    if (message != NULL) {
        (*env)->SetObjectArrayElement(env, arr, 1, (*env)->NewStringUTF(env, message));
    }
    return arr;
}

static jstring decrypt_text(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    const char *hex = (*env)->GetStringUTFChars(env, text, NULL);
    if (hex == NULL) return NULL;
    size_t hex_len = strlen(hex);
    jstring result = NULL;
    if (hex_len % 2 == 0) {
        size_t len = hex_len / 2;
        unsigned char *buf = malloc(len + 1);
        int ok = buf != NULL;
        for (size_t i = 0; ok && i < len; i++) {
            int hi = hex_value(hex[2 * i]);
            int lo = hex_value(hex[2 * i + 1]);
            if (hi < 0 || lo < 0) {
                ok = 0;
            } else {
                buf[i] = (unsigned char) ((hi << 4) | lo);
            }
        }
        if (ok) {
            cipher_decrypt(buf, len);
            result = utf8_string(env, buf, len);
        }
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, text, hex);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_Bootstrapper_a(JNIEnv *env, jobject thiz, jobject context, jstring data) {
    (void) thiz;
    (void) context;
    if (data == NULL) return NULL;
    size_t len = 0;
    unsigned char *buf = utf8_bytes(env, data, &len);
    if (buf == NULL) return NULL;
    cipher_encrypt(buf, len);
    static const char digits[] = "0123456789abcdef";
    char *hex = malloc(len * 2 + 1);
    if (hex == NULL) {
        free(buf);
        return NULL;
    }
    for (size_t i = 0; i < len; i++) {
        hex[2 * i] = digits[buf[i] >> 4];
        hex[2 * i + 1] = digits[buf[i] & 0x0f];
    }
    hex[len * 2] = '\0';
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    free(buf);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_Bootstrapper_b(JNIEnv *env, jobject thiz, jstring text) {
    (void) thiz;
    return decrypt_text(env, text);
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_Bootstrapper_f(JNIEnv *env, jobject thiz, jstring text) {
    (void) thiz;
    return decrypt_text(env, text);
}

JNIEXPORT void JNICALL
Java_com_pridavo_sdk_Bootstrapper_g(JNIEnv *env, jobject thiz, jbyteArray key) {
    (void) thiz;
    jsize len = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
    if (len <= 0) {
        memcpy(g_key, "stardust", 8);
        g_key_len = 8;
        return;
    }
    if (len > MAX_KEY) len = MAX_KEY;
    (*env)->GetByteArrayRegion(env, key, 0, len, (jbyte *) g_key);
    g_key_len = (size_t) len;
}

JNIEXPORT jstring JNICALL
Java_com_pridavo_sdk_Bootstrapper_c(JNIEnv *env, jobject thiz, jstring data, jstring path) {
    (void) thiz;
    if (data == NULL) return (*env)->NewStringUTF(env, "data null");
    if (path == NULL) return (*env)->NewStringUTF(env, "path null");
    size_t len = 0;
    unsigned char *buf = utf8_bytes(env, data, &len);
    if (buf == NULL) return (*env)->NewStringUTF(env, "data encode fail");
    uint32_t sum = fnv1a(buf, len);
    cipher_encrypt(buf, len);
    unsigned char header[12] = {'S', 'D', 'F', '1',
                                (unsigned char) (len >> 24), (unsigned char) (len >> 16),
                                (unsigned char) (len >> 8), (unsigned char) len,
                                (unsigned char) (sum >> 24), (unsigned char) (sum >> 16),
                                (unsigned char) (sum >> 8), (unsigned char) sum};
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    const char *error = NULL;
    FILE *fp = file_path == NULL ? NULL : fopen(file_path, "wb");
    if (fp == NULL) {
        error = "open fail";
    } else {
        if (fwrite(header, 1, sizeof(header), fp) != sizeof(header)
            || (len > 0 && fwrite(buf, 1, len, fp) != len)) {
            error = "write fail";
        }
        if (fclose(fp) != 0 && error == NULL) {
            error = "close fail";
        }
    }
    if (file_path != NULL) (*env)->ReleaseStringUTFChars(env, path, file_path);
    free(buf);
    return error == NULL ? NULL : (*env)->NewStringUTF(env, error);
}

JNIEXPORT jobjectArray JNICALL
Java_com_pridavo_sdk_Bootstrapper_d(JNIEnv *env, jobject thiz, jstring path) {
    (void) thiz;
    if (path == NULL) return pair_result(env, NULL, "path null");
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *fp = file_path == NULL ? NULL : fopen(file_path, "rb");
    if (file_path != NULL) (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (fp == NULL) return pair_result(env, NULL, "open fail");

    unsigned char header[12];
    if (fread(header, 1, sizeof(header), fp) != sizeof(header)) {
        fclose(fp);
        return pair_result(env, NULL, "bad header");
    }
    if (memcmp(header, "SDF1", 4) != 0) {
        fclose(fp);
        return pair_result(env, NULL, "bad header");
    }
    size_t len = ((size_t) header[4] << 24) | ((size_t) header[5] << 16)
                 | ((size_t) header[6] << 8) | (size_t) header[7];
    uint32_t sum = ((uint32_t) header[8] << 24) | ((uint32_t) header[9] << 16)
                   | ((uint32_t) header[10] << 8) | (uint32_t) header[11];
    unsigned char *buf = malloc(len + 1);
    if (buf == NULL) {
        fclose(fp);
        return pair_result(env, NULL, "out of memory");
    }
    size_t got = len == 0 ? 0 : fread(buf, 1, len, fp);
    fclose(fp);
    if (got != len) {
        free(buf);
        return pair_result(env, NULL, "bad length");
    }
    cipher_decrypt(buf, len);
    jstring data = utf8_string(env, buf, len);
    const char *message = fnv1a(buf, len) == sum ? NULL : "checksum mismatch";
    free(buf);
    if (data == NULL) return pair_result(env, NULL, "data decode fail");
    return pair_result(env, data, message);
}

JNIEXPORT jint JNICALL
Java_com_pridavo_sdk_Bootstrapper_e(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    static const char probe[] = "stardust-self-check_^0123456789";
    size_t len = sizeof(probe) - 1;
    unsigned char buf[sizeof(probe)];
    memcpy(buf, probe, len);
    cipher_encrypt(buf, len);
    if (memcmp(buf, probe, len) == 0) return 0;
    cipher_decrypt(buf, len);
    return memcmp(buf, probe, len) == 0 ? 1 : 0;
}
