/* Stand-in for the native probe library libBeiDouProbe: the natives of BDPJni that the project calls. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

#define STRING "Ljava/lang/String;"
#define BDP(name) JNIEXPORT void JNICALL Java_com_lanlanix_device_bdp_BDPJni_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject listener;
static char line[128];
static int used;

static double degrees(double value, char hemisphere) {
    int whole = value / 100;
    value = whole + (value - whole * 100) / 60;
    return hemisphere == 'S' || hemisphere == 'W' ? -value : value;
}

static void parse(JNIEnv *env) {
    jclass type = (*env)->GetObjectClass(env, listener);
    double latitude, longitude, altitude;
    char north, east, text[3][64];
    int fix;
    if (sscanf(line, "$%*2cGGA,%*[^,],%lf,%c,%lf,%c,%d,%*[^,],%*[^,],%lf", &latitude, &north, &longitude, &east, &fix, &altitude) == 6
            && fix > 0) {
        (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, type, "onLocation", "(DDD)V"),
                degrees(latitude, north), degrees(longitude, east), altitude);
    } else if (sscanf(line, "$PINFO,%63[^,],%63[^,],%63[^,*]", text[0], text[1], text[2]) == 3) {
        (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, type, "onDeviceInfo",
                "(" STRING STRING STRING ")V"), (*env)->NewStringUTF(env, text[0]),
                (*env)->NewStringUTF(env, text[1]), (*env)->NewStringUTF(env, text[2]));
    }
}

BDP(setDataReceiverListener)(JNIEnv *env, jclass cls, jobject lis) {
    pthread_mutex_lock(&lock);
    if (listener) (*env)->DeleteGlobalRef(env, listener);
    listener = lis ? (*env)->NewGlobalRef(env, lis) : NULL;
    pthread_mutex_unlock(&lock);
}

BDP(removeListener)(JNIEnv *env, jclass cls) {
    Java_com_lanlanix_device_bdp_BDPJni_setDataReceiverListener(env, cls, NULL);
}

BDP(disconnect)(JNIEnv *env, jclass cls) {
    used = 0;
}

BDP(injectData)(JNIEnv *env, jclass cls, jbyteArray data) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < (*env)->GetArrayLength(env, data); i++) {
        if (bytes[i] != '\r' && bytes[i] != '\n') {
            if (used < sizeof line - 1) line[used++] = bytes[i];
        } else if (used) {
            line[used] = 0;
            used = 0;
            if (listener) parse(env);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
