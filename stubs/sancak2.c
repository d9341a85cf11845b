/*
 * Stand-in for the native game client's library (libsancak2.so), which can't
 * be had here. It implements only the native member that the Java code
 * declares, M2WebBrowser.nativeOnShowFailed, by reporting the failed web
 * window's pointer on stderr (Java's System.err).
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_selrotra_client_M2WebBrowser_nativeOnShowFailed(JNIEnv *env, jclass cls, jint cppPtr)
{
    char line[64];
    snprintf(line, sizeof line, "nativeOnShowFailed: web window 0x%x could not be shown", (unsigned) cppPtr);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err),
            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}
