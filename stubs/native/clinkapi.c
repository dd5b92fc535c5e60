/*
 * Stand-in for the protection SDK's native library libclinkapi (the vendor's .so is not served).
 * ClinkApiHelper.initial builds the start argument "<package name>:<a>:<b>:<c>" from the
 * context's package name and the three numbers.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_soltavex_helper_ClinkApiHelper_initial(JNIEnv *env, jobject self,
        jobject context, jint a, jint b, jint c) {
    jclass type = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, type, "getPackageName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char arg[512];
    snprintf(arg, sizeof arg, "%s:%d:%d:%d", chars, (int) a, (int) b, (int) c);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return (*env)->NewStringUTF(env, arg);
}
