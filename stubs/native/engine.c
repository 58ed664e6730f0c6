/*
 * Stand-in for the cocos2d-x engine's native side (libffmpeg.so): it implements every native
 * method that the Java files declare and runs none of the engine's scripts. Each call is recorded,
 * in order, as one line "Name(arg, arg, ...)" (strings as they are, byte arrays as hex, string
 * arrays in brackets) and printed; org.cocos2dx.lib.EngineRecord hands the recorded lines over.
 * Int methods return 0. GetBongCtrlActionDesc returns the reply last set through EngineRecord,
 * null until then: the rules that choose it live in the engine's scripts.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } line_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **calls;
static int count, capacity;
static char *bong_reply;

static void put(line_t *l, const char *s)
{
    size_t n = strlen(s);
    if (l->len + n + 1 > l->cap) {
        l->cap = (l->len + n + 1) * 2;
        l->s = realloc(l->s, l->cap);
    }
    memcpy(l->s + l->len, s, n + 1);
    l->len += n;
}

static void put_string(JNIEnv *env, line_t *l, jstring s)
{
    if (s == NULL) {
        put(l, "null");
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(l, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* types: one letter an argument: s string, i int, f float, b byte array, a string array. */
static void record(JNIEnv *env, const char *name, const char *types, ...)
{
    line_t l = {0};
    char num[32];
    va_list ap;
    put(&l, name);
    put(&l, "(");
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types)
            put(&l, ", ");
        if (*t == 's') {
            put_string(env, &l, va_arg(ap, jstring));
        } else if (*t == 'i') {
            snprintf(num, sizeof num, "%d", (int) va_arg(ap, jint));
            put(&l, num);
        } else if (*t == 'f') {
            snprintf(num, sizeof num, "%g", va_arg(ap, double));
            put(&l, num);
        } else if (*t == 'b') {
            jbyteArray a = va_arg(ap, jbyteArray);
            if (a == NULL) {
                put(&l, "null");
                continue;
            }
            jsize n = (*env)->GetArrayLength(env, a);
            jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
            for (jsize i = 0; i < n; i++) {
                snprintf(num, sizeof num, "%02x", (unsigned char) bytes[i]);
                put(&l, num);
            }
            (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
        } else if (*t == 'a') {
            jobjectArray a = va_arg(ap, jobjectArray);
            jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
            put(&l, "[");
            for (jsize i = 0; i < n; i++) {
                jstring e = (jstring) (*env)->GetObjectArrayElement(env, a, i);
                if (i > 0)
                    put(&l, ", ");
                put_string(env, &l, e);
                (*env)->DeleteLocalRef(env, e);
            }
            put(&l, "]");
        }
    }
    va_end(ap);
    put(&l, ")");
    pthread_mutex_lock(&lock);
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 64;
        calls = realloc(calls, capacity * sizeof *calls);
    }
    calls[count++] = l.s;
    fprintf(stderr, "engine: %s\n", l.s);
    fflush(stderr);
    pthread_mutex_unlock(&lock);
}

#define MSLICT(name) Java_com_calvoria_mslict_mslict_##name

JNIEXPORT jint JNICALL MSLICT(AdsClicked)(JNIEnv *env, jobject self, jint adId)
{ record(env, "AdsClicked", "i", adId); return 0; }

JNIEXPORT jint JNICALL MSLICT(SetDocPath)(JNIEnv *env, jobject self, jstring path)
{ record(env, "SetDocPath", "s", path); return 0; }

JNIEXPORT jint JNICALL MSLICT(SetAppPath)(JNIEnv *env, jobject self, jstring path)
{ record(env, "SetAppPath", "s", path); return 0; }

JNIEXPORT jint JNICALL MSLICT(SetCachePath)(JNIEnv *env, jobject self, jstring path)
{ record(env, "SetCachePath", "s", path); return 0; }

JNIEXPORT jint JNICALL MSLICT(SetZBarResult)(JNIEnv *env, jclass cls, jstring result)
{ record(env, "SetZBarResult", "s", result); return 0; }

JNIEXPORT jint JNICALL MSLICT(EsptouchResultAddedCB)(JNIEnv *env, jclass cls, jstring ip, jstring bssid)
{ record(env, "EsptouchResultAddedCB", "ss", ip, bssid); return 0; }

JNIEXPORT jint JNICALL MSLICT(SetNotiTokenReady)(JNIEnv *env, jclass cls, jstring token)
{ record(env, "SetNotiTokenReady", "s", token); return 0; }

JNIEXPORT jint JNICALL MSLICT(BleDeviceDiscoveredNtf)(JNIEnv *env, jclass cls, jstring id, jint type, jstring name, jfloat rssi)
{ record(env, "BleDeviceDiscoveredNtf", "sisf", id, type, name, (double) rssi); return 0; }

JNIEXPORT jint JNICALL MSLICT(BleDeviceStatusChangedNtf)(JNIEnv *env, jclass cls, jstring id, jint status, jstring latest)
{ record(env, "BleDeviceStatusChangedNtf", "sis", id, status, latest); return 0; }

JNIEXPORT jint JNICALL MSLICT(BleDeviceMessageReceivedNtf)(JNIEnv *env, jclass cls, jstring id, jstring uuid, jbyteArray message)
{ record(env, "BleDeviceMessageReceivedNtf", "ssb", id, uuid, message); return 0; }

JNIEXPORT jint JNICALL MSLICT(SetNetworkChanged)(JNIEnv *env, jclass cls, jstring state)
{ record(env, "SetNetworkChanged", "s", state); return 0; }

JNIEXPORT jint JNICALL MSLICT(LocationMgmtLocationChangedNtf)(JNIEnv *env, jclass cls, jstring location)
{ record(env, "LocationMgmtLocationChangedNtf", "s", location); return 0; }

JNIEXPORT jint JNICALL MSLICT(LocationMgmtGeocodeReversedNtf)(JNIEnv *env, jclass cls, jstring coordinate, jstring address)
{ record(env, "LocationMgmtGeocodeReversedNtf", "ss", coordinate, address); return 0; }

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxMapViewHelper_onAnnotationClickEvent(JNIEnv *env, jclass cls, jint viewTag, jstring extData)
{ record(env, "onAnnotationClickEvent", "is", viewTag, extData); }

JNIEXPORT jstring JNICALL Java_com_calvoria_mslict_BongAppMsgReceiver_GetBongCtrlActionDesc(JNIEnv *env, jclass cls, jobjectArray msgs)
{
    record(env, "GetBongCtrlActionDesc", "a", msgs);
    pthread_mutex_lock(&lock);
    jstring reply = bong_reply == NULL ? NULL : (*env)->NewStringUTF(env, bong_reply);
    pthread_mutex_unlock(&lock);
    return reply;
}

JNIEXPORT jobjectArray JNICALL Java_org_cocos2dx_lib_EngineRecord_takeCalls(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jobjectArray out = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, calls[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(calls[i]);
    }
    count = 0;
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_EngineRecord_setBongCtrlActionDesc(JNIEnv *env, jclass cls, jstring reply)
{
    const char *c = reply == NULL ? NULL : (*env)->GetStringUTFChars(env, reply, NULL);
    pthread_mutex_lock(&lock);
    free(bong_reply);
    bong_reply = c == NULL ? NULL : strdup(c);
    pthread_mutex_unlock(&lock);
    if (c != NULL)
        (*env)->ReleaseStringUTFChars(env, reply, c);
}
