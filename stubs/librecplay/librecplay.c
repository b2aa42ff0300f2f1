/*
 * Stand-in for librecplay.so, the maker's device-level screen encoder, which is not rebuilt.
 *
 * It implements the native methods of com.ZaldaTo.rec.Recorder and only keeps the recording
 * state: the key/value pairs given to set(), whether it is recording or paused, and the seconds
 * spent recording while not paused (CLOCK_MONOTONIC). Instead of a video, start creates an empty
 * file at the "filePath" it was given and stop writes a small text placeholder there, holding
 * every pair as key=value lines and the start time in nanoseconds (CLOCK_REALTIME), so two
 * recordings never share an MD5.
 *
 * State is guarded by one mutex, because the SDK polls it from a timer thread.
 *
 * JNI_OnLoad binds every native method of Recorder to this copy. A JVM that loads the library
 * again from another path (each Robolectric test has its own files folder) holds several copies,
 * each with its own state; without the binding, methods first called after the second load could
 * land in either copy.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct pair {
    char *key;
    char *value;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct pair *pairs = NULL;
static size_t pair_count = 0;
static int recording = 0;
static int paused = 0;
static long long elapsed_ns = 0;   /* recorded time before the current running span */
static long long span_start_ns = 0; /* CLOCK_MONOTONIC at the last start or resume */
static long long start_real_ns = 0; /* CLOCK_REALTIME at the last start */

static long long now_ns(clockid_t clock)
{
    struct timespec ts;
    clock_gettime(clock, &ts);
    return (long long) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static char *copy_string(const char *s)
{
    size_t len = strlen(s) + 1;
    char *copy = malloc(len);
    if (copy != NULL)
        memcpy(copy, s, len);
    return copy;
}

/* Caller holds the lock. */
static const char *get_value(const char *key)
{
    for (size_t i = 0; i < pair_count; i++) {
        if (strcmp(pairs[i].key, key) == 0)
            return pairs[i].value;
    }
    return NULL;
}

/* Caller holds the lock. A key that is already there gets the new value. */
static void put_value(const char *key, const char *value)
{
    char *v = copy_string(value);
    if (v == NULL)
        return;
    for (size_t i = 0; i < pair_count; i++) {
        if (strcmp(pairs[i].key, key) == 0) {
            free(pairs[i].value);
            pairs[i].value = v;
            return;
        }
    }
    char *k = copy_string(key);
    struct pair *grown = realloc(pairs, (pair_count + 1) * sizeof(struct pair));
    if (k == NULL || grown == NULL) {
        free(k);
        free(v);
        if (grown != NULL)
            pairs = grown;
        return;
    }
    pairs = grown;
    pairs[pair_count].key = k;
    pairs[pair_count].value = v;
    pair_count++;
}

/* Caller holds the lock. */
static long long record_ns(void)
{
    long long total = elapsed_ns;
    if (recording && !paused)
        total += now_ns(CLOCK_MONOTONIC) - span_start_ns;
    return total;
}

/* Caller holds the lock. Returns 0 on success. */
static int write_placeholder(const char *path)
{
    FILE *f = fopen(path, "w");
    if (f == NULL)
        return -1;
    int failed = fprintf(f, "# librecplay stand-in recording\nstartTimeNs=%lld\nrecordSeconds=%lld\n",
                         start_real_ns, elapsed_ns / 1000000000LL) < 0;
    for (size_t i = 0; i < pair_count && !failed; i++) {
        if (fprintf(f, "%s=%s\n", pairs[i].key, pairs[i].value) < 0)
            failed = 1;
    }
    if (fclose(f) != 0)
        failed = 1;
    return failed ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_ZaldaTo_rec_Recorder_nativeSupportRecord(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativeSupportHDRecord(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ZaldaTo_rec_Recorder_nativeSet(JNIEnv *env, jobject thiz,
                                                                jstring key, jstring value)
{
    (void) thiz;
    if (key == NULL)
        return;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    if (k != NULL) {
        pthread_mutex_lock(&lock);
        put_value(k, v != NULL ? v : "");
        pthread_mutex_unlock(&lock);
        (*env)->ReleaseStringUTFChars(env, key, k);
    }
    if (v != NULL)
        (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativeStartRecording(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    const char *path = get_value("filePath");
    FILE *f = NULL;
    /* Like an encoder opening its output, start creates the file; stop fills it. */
    if (!recording && path != NULL && path[0] != '\0' && (f = fopen(path, "w")) != NULL) {
        fclose(f);
        recording = 1;
        paused = 0;
        elapsed_ns = 0;
        span_start_ns = now_ns(CLOCK_MONOTONIC);
        start_real_ns = now_ns(CLOCK_REALTIME);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativeStopRecording(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (recording) {
        elapsed_ns = record_ns();
        recording = 0;
        paused = 0;
        const char *path = get_value("filePath");
        if (path != NULL && write_placeholder(path) == 0)
            ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativePauseRecording(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (recording && !paused) {
        elapsed_ns = record_ns();
        paused = 1;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativeResumeRecording(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (recording && paused) {
        span_start_ns = now_ns(CLOCK_MONOTONIC);
        paused = 0;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativeIsRecord(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    jboolean ret = recording ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_nativeIsPause(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    jboolean ret = paused ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Whole seconds recorded while not paused; after a stop it keeps the final value until the next start. */
JNIEXPORT jint JNICALL Java_com_ZaldaTo_rec_Recorder_nativeGetRecordTime(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    jint seconds = (jint) (record_ns() / 1000000000LL);
    pthread_mutex_unlock(&lock);
    return seconds;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    static const JNINativeMethod methods[] = {
        {"nativeSupportRecord", "()I", (void *) Java_com_ZaldaTo_rec_Recorder_nativeSupportRecord},
        {"nativeSupportHDRecord", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativeSupportHDRecord},
        {"nativeSet", "(Ljava/lang/String;Ljava/lang/String;)V", (void *) Java_com_ZaldaTo_rec_Recorder_nativeSet},
        {"nativeStartRecording", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativeStartRecording},
        {"nativeStopRecording", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativeStopRecording},
        {"nativePauseRecording", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativePauseRecording},
        {"nativeResumeRecording", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativeResumeRecording},
        {"nativeIsRecord", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativeIsRecord},
        {"nativeIsPause", "()Z", (void *) Java_com_ZaldaTo_rec_Recorder_nativeIsPause},
        {"nativeGetRecordTime", "()I", (void *) Java_com_ZaldaTo_rec_Recorder_nativeGetRecordTime},
    };
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "com/ZaldaTo/rec/Recorder");
    if (cls == NULL
            || (*env)->RegisterNatives(env, cls, methods, sizeof(methods) / sizeof(methods[0])) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
