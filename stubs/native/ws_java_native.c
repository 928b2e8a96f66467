/*
 * Stand-in for ws_java_native, the Windows agent's message framework library (not served by
 * any registry). Each native method of MessageHandler, binaryResp, WorkItem and sysmsg is
 * bound here and forwarded to the Java stand-in agent, stubs.agent.Agent.
 */
#include <jni.h>

#define STR "Ljava/lang/String;"
#define PB "Lnet/calvero/workspace/windowsagent/orchestrator/PropertyBag;"
#define BUF "Ljava/nio/ByteBuffer;"
#define BIN "Lnet/calvero/workspace/windowsagent/orchestrator/binaryResp;"
#define FRAG "Lnet/calvero/workspace/windowsagent/orchestrator/IResponseFragment;"
#define OBJ "Ljava/lang/Object;"
#define SEND_SIG "(J" STR STR PB PB BUF BIN FRAG OBJ STR ")I"

static jclass agent;

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, agent, name, sig);
}

/* MessageHandler */
static void postMsg(JNIEnv *env, jclass c, jstring q, jstring m, jobject req, jstring ndc)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "postMsg", "(J" STR STR PB STR ")V"), (jlong) 0, q, m, req, ndc);
}

static jint sendMsg(JNIEnv *env, jclass c, jstring q, jstring m, jobject req, jobject resp, jstring ndc)
{
    return (*env)->CallStaticIntMethod(env, agent, method(env, "sendMsg", SEND_SIG), (jlong) 0, q, m, req, resp, NULL, NULL, NULL, NULL, ndc);
}

static jint sendMsgBinary(JNIEnv *env, jclass c, jstring q, jstring m, jobject req, jobject resp, jobject buf, jobject bin, jstring ndc)
{
    return (*env)->CallStaticIntMethod(env, agent, method(env, "sendMsg", SEND_SIG), (jlong) 0, q, m, req, resp, buf, bin, NULL, NULL, ndc);
}

static jint sendMsgFragment(JNIEnv *env, jclass c, jstring q, jstring m, jobject req, jobject resp, jobject frag, jobject arg, jstring ndc)
{
    return (*env)->CallStaticIntMethod(env, agent, method(env, "sendMsg", SEND_SIG), (jlong) 0, q, m, req, resp, NULL, NULL, frag, arg, ndc);
}

static void broadcastMsg(JNIEnv *env, jclass c, jstring q, jstring m, jobject req, jstring ndc)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "broadcastMsg", "(" STR STR PB STR ")V"), q, m, req, ndc);
}

static jboolean connected(JNIEnv *env, jclass c)
{
    return JNI_TRUE;
}

static jlong connectChannel(JNIEnv *env, jclass c, jstring name, jstring address, jobject props)
{
    return (*env)->CallStaticLongMethod(env, agent, method(env, "connectChannel", "(" STR STR PB ")J"), name, address, props);
}

static jboolean connectWSNM(JNIEnv *env, jclass c, jstring host, jstring user, jstring password, jstring um)
{
    return connectChannel(env, c, host, um, NULL) != 0;
}

static jboolean startService(JNIEnv *env, jclass c, jstring queue, jstring className, jclass ref)
{
    return (*env)->CallStaticBooleanMethod(env, agent, method(env, "startService", "(" STR STR "Ljava/lang/Class;)Z"), queue, className, ref);
}

static void bridgeShutdown(JNIEnv *env, jclass c)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "bridgeShutdown", "()V"));
}

static void closeChannel(JNIEnv *env, jclass c, jlong id)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "closeChannel", "(J)V"), id);
}

static void postChannelMsg(JNIEnv *env, jclass c, jlong id, jstring q, jstring m, jobject req, jstring ndc)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "postMsg", "(J" STR STR PB STR ")V"), id, q, m, req, ndc);
}

static jint sendChannelMsg(JNIEnv *env, jclass c, jlong id, jstring q, jstring m, jobject req, jobject resp, jstring ndc)
{
    return (*env)->CallStaticIntMethod(env, agent, method(env, "sendMsg", SEND_SIG), id, q, m, req, resp, NULL, NULL, NULL, NULL, ndc);
}

static jint sendChannelMsgBinary(JNIEnv *env, jclass c, jlong id, jstring q, jstring m, jobject req, jobject resp, jobject buf, jobject bin, jstring ndc)
{
    return (*env)->CallStaticIntMethod(env, agent, method(env, "sendMsg", SEND_SIG), id, q, m, req, resp, buf, bin, NULL, NULL, ndc);
}

static jint sendChannelMsgFragment(JNIEnv *env, jclass c, jlong id, jstring q, jstring m, jobject req, jobject resp, jobject frag, jobject arg, jstring ndc)
{
    return (*env)->CallStaticIntMethod(env, agent, method(env, "sendMsg", SEND_SIG), id, q, m, req, resp, NULL, NULL, frag, arg, ndc);
}

/* binaryResp */
static void freeResponseBuffer(JNIEnv *env, jclass c, jlong handle)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "freeResponseBuffer", "(J)V"), handle);
}

/* WorkItem */
static jboolean isAborted(JNIEnv *env, jclass c, jlong ref)
{
    return (*env)->CallStaticBooleanMethod(env, agent, method(env, "isAborted", "(J)Z"), ref);
}

static jboolean wantResponse(JNIEnv *env, jclass c, jlong ref)
{
    return (*env)->CallStaticBooleanMethod(env, agent, method(env, "wantResponse", "(J)Z"), ref);
}

static void sendResponseFragment(JNIEnv *env, jclass c, jlong ref, jobject bag)
{
    (*env)->CallStaticVoidMethod(env, agent, method(env, "sendResponseFragment", "(J" PB ")V"), ref, bag);
}

static jboolean impersonate(JNIEnv *env, jclass c, jlong ref)
{
    return JNI_TRUE;
}

static void revertToSelf(JNIEnv *env, jclass c, jlong ref)
{
}

static jstring userDomainName(JNIEnv *env, jclass c, jlong ref)
{
    return (jstring) (*env)->CallStaticObjectMethod(env, agent, method(env, "userDomainName", "()" STR));
}

/* sysmsg: one function a level */
#define SYSMSG(fn, level) \
static void fn(JNIEnv *env, jclass c, jstring msg, jstring ndc) \
{ \
    (*env)->CallStaticVoidMethod(env, agent, method(env, "log", "(" STR STR STR STR STR ")V"), \
            (*env)->NewStringUTF(env, level), (*env)->NewStringUTF(env, "sysmsg"), ndc, msg, NULL); \
}
SYSMSG(sysFatal, "FATAL")
SYSMSG(sysError, "ERROR")
SYSMSG(sysEvent, "EVENT")
SYSMSG(sysLog, "LOG")
SYSMSG(sysTrace, "TRACE")

#define N(name, sig, fn) { (char *) name, (char *) sig, (void *) fn }

static JNINativeMethod messageHandler[] = {
    N("PostMsg", "(" STR STR PB STR ")V", postMsg),
    N("SendMsg", "(" STR STR PB PB STR ")I", sendMsg),
    N("SendMsg", "(" STR STR PB PB BUF BIN STR ")I", sendMsgBinary),
    N("SendMsg", "(" STR STR PB PB FRAG OBJ STR ")I", sendMsgFragment),
    N("BroadcastMsg", "(" STR STR PB STR ")V", broadcastMsg),
    N("connectWSNM", "()Z", connected),
    N("connectWSWC", "()Z", connected),
    N("connectWSNM", "(" STR STR STR STR ")Z", connectWSNM),
    N("startServiceNative", "(" STR STR "Ljava/lang/Class;)Z", startService),
    N("bridgeShutdown", "()V", bridgeShutdown),
    N("connectChannel", "(" STR STR PB ")J", connectChannel),
    N("closeChannel", "(J)V", closeChannel),
    N("PostChannelMsg", "(J" STR STR PB STR ")V", postChannelMsg),
    N("SendChannelMsg", "(J" STR STR PB PB STR ")I", sendChannelMsg),
    N("SendChannelMsg", "(J" STR STR PB PB BUF BIN STR ")I", sendChannelMsgBinary),
    N("SendChannelMsg", "(J" STR STR PB PB FRAG OBJ STR ")I", sendChannelMsgFragment),
};

static JNINativeMethod binaryResp[] = {
    N("freeResponseBuffer", "(J)V", freeResponseBuffer),
};

static JNINativeMethod workItem[] = {
    N("isAbortedInt", "(J)Z", isAborted),
    N("wantResponseInt", "(J)Z", wantResponse),
    N("SendResponseFragmentInt", "(J" PB ")V", sendResponseFragment),
    N("ImpersonateInt", "(J)Z", impersonate),
    N("RevertToSelfInt", "(J)V", revertToSelf),
    N("UserDomainNameInt", "(J)" STR, userDomainName),
};

static JNINativeMethod sysmsg[] = {
    N("fatalerror", "(" STR STR ")V", sysFatal),
    N("error", "(" STR STR ")V", sysError),
    N("event", "(" STR STR ")V", sysEvent),
    N("log", "(" STR STR ")V", sysLog),
    N("trace", "(" STR STR ")V", sysTrace),
};

static int bind(JNIEnv *env, const char *name, JNINativeMethod *methods, int count)
{
    jclass cls = (*env)->FindClass(env, name);
    return cls != NULL && (*env)->RegisterNatives(env, cls, methods, count) == 0;
}

#define BIND(name, table) bind(env, "net/calvero/workspace/windowsagent/orchestrator/" name, table, sizeof(table) / sizeof(table[0]))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "stubs/agent/Agent");
    if (cls == NULL)
        return JNI_ERR;
    agent = (jclass) (*env)->NewGlobalRef(env, cls);
    if (!BIND("MessageHandler", messageHandler) || !BIND("binaryResp", binaryResp)
            || !BIND("WorkItem", workItem) || !BIND("sysmsg", sysmsg))
        return JNI_ERR;
    return JNI_VERSION_1_8;
}
