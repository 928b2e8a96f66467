/*
 * Stand-in for ws_appendersupport, the Windows agent's log4j bridge (not served by any
 * registry). WSAppenderNative.log is forwarded to the Java stand-in agent's log.
 */
#include <jni.h>

#define STR "Ljava/lang/String;"

static jclass agent;

static const char *LEVELS[] = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };

/* The agent's log is always open: init and exit have nothing to do. */
static void init(JNIEnv *env, jclass c)
{
}

static void exitAppender(JNIEnv *env, jclass c)
{
}

static void logEvent(JNIEnv *env, jclass c, jint level, jstring fqn, jstring category, jstring thread, jstring msg, jstring stack)
{
    jmethodID log = (*env)->GetStaticMethodID(env, agent, "log", "(" STR STR STR STR STR ")V");
    const char *name = level >= 0 && level <= 5 ? LEVELS[level] : "INFO";
    (*env)->CallStaticVoidMethod(env, agent, log, (*env)->NewStringUTF(env, name), category, thread, msg, stack);
}

static JNINativeMethod methods[] = {
    { (char *) "init", (char *) "()V", (void *) init },
    { (char *) "exit", (char *) "()V", (void *) exitAppender },
    { (char *) "log", (char *) "(I" STR STR STR STR STR ")V", (void *) logEvent },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "stubs/agent/Agent");
    jclass appender = (*env)->FindClass(env, "net/calvero/workspace/windowsagent/appender/WSAppenderNative");
    if (cls == NULL || appender == NULL
            || (*env)->RegisterNatives(env, appender, methods, sizeof(methods) / sizeof(methods[0])) != 0)
        return JNI_ERR;
    agent = (jclass) (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_8;
}
