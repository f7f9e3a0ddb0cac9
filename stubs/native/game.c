/*
 * Stand-in for the game's native side of com.lannoria.platform.LannoRiaPlatformJNI: each call
 * is written as one line with its name and arguments to Java's System.out; onEvent answers "".
 */
#include <jni.h>
#include <stdio.h>

static void print_call(JNIEnv *env, const char *name, jint state, jstring content)
{
	const char *text = content ? (*env)->GetStringUTFChars(env, content, NULL) : NULL;
	char head[64];
	snprintf(head, sizeof head, "%s %d ", name, (int)state);
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jstring head_str = (*env)->NewStringUTF(env, head);
	jstring body_str = (*env)->NewStringUTF(env, text ? text : "null");
	jmethodID concat = (*env)->GetMethodID(env, string_class, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring line = (*env)->CallObjectMethod(env, head_str, concat, body_str);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, out_id);
	jclass stream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, line);
	if (text)
		(*env)->ReleaseStringUTFChars(env, content, text);
}

JNIEXPORT void JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onLoginBack(JNIEnv *env, jclass cls, jint state, jstring content)
{
	print_call(env, "onLoginBack", state, content);
}

JNIEXPORT void JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onPayBack(JNIEnv *env, jclass cls, jint state, jstring content)
{
	print_call(env, "onPayBack", state, content);
}

JNIEXPORT jstring JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onEvent(JNIEnv *env, jclass cls, jint state, jstring content)
{
	print_call(env, "onEvent", state, content);
	return (*env)->NewStringUTF(env, "");
}
