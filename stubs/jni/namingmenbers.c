/*
 * Stand-in for the native library "namingmenbers" (libnamingmenbers.so), which the app loads with
 * System.loadLibrary("namingmenbers") in com.welnotix.TWCANamingMembers. Its one method, getM2(),
 * gives the SQLCipher passphrase of the certificate database (twcacert2.db).
 *
 * The passphrase comes from a setting, the first one found of:
 *   1. the JVM system property TWCA_DB_PASSPHRASE (e.g. -DTWCA_DB_PASSPHRASE=...),
 *   2. the environment variable TWCA_DB_PASSPHRASE,
 *   3. the default "twca-standin-passphrase".
 * A database made under one passphrase opens only with the same one.
 *
 * Built by build/resources.sh into target/native/libnamingmenbers.so.
 */
#include <jni.h>
#include <stdlib.h>

#define SETTING_NAME "TWCA_DB_PASSPHRASE"
#define DEFAULT_PASSPHRASE "twca-standin-passphrase"

JNIEXPORT jstring JNICALL
Java_com_welnotix_TWCANamingMembers_getM2(JNIEnv *env, jobject self)
{
    jclass systemClass;
    jmethodID getProperty;
    jstring name;
    jobject value;
    const char *fromEnv;

    (void) self;

    systemClass = (*env)->FindClass(env, "java/lang/System");
    if (systemClass == NULL)
        return NULL; /* exception pending */
    getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty",
                                            "(Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL)
        return NULL;
    name = (*env)->NewStringUTF(env, SETTING_NAME);
    if (name == NULL)
        return NULL;
    value = (*env)->CallStaticObjectMethod(env, systemClass, getProperty, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, systemClass);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    if (value != NULL)
        return (jstring) value;

    fromEnv = getenv(SETTING_NAME);
    if (fromEnv != NULL)
        return (*env)->NewStringUTF(env, fromEnv);

    return (*env)->NewStringUTF(env, DEFAULT_PASSPHRASE);
}
