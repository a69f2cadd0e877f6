/*
 * Stand-in for the game's native library, which is not part of this source: each function that
 * com.allatia.NativeFunctions declares writes one line with its name and arguments to stderr.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(stderr, " %s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_update_1keystate_1i(JNIEnv *env, jclass cls, jint key, jint state)
{
	fprintf(stderr, "update_keystate_i %d %d\n", key, state);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_update_1keystate_1f(JNIEnv *env, jclass cls, jint key, jfloat state)
{
	fprintf(stderr, "update_keystate_f %d %g\n", key, state);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_gc_1authenticate(JNIEnv *env, jclass cls, jboolean straightLaunch, jstring accountName, jstring serverAuthCode)
{
	fprintf(stderr, "gc_authenticate %d", straightLaunch);
	print_string(env, accountName);
	print_string(env, serverAuthCode);
	fputc('\n', stderr);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_gc_1ack_1score(JNIEnv *env, jclass cls, jboolean success, jstring leaderboardId, jlong score)
{
	fprintf(stderr, "gc_ack_score %d", success);
	print_string(env, leaderboardId);
	fprintf(stderr, " %lld\n", (long long) score);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_gc_1ack_1achievement(JNIEnv *env, jclass cls, jboolean success, jstring achievementId)
{
	fprintf(stderr, "gc_ack_achievement %d", success);
	print_string(env, achievementId);
	fputc('\n', stderr);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1setinitialized(JNIEnv *env, jclass cls)
{
	fprintf(stderr, "iap_setinitialized\n");
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1updateitemstatus(JNIEnv *env, jclass cls, jstring itemIdentifier, jboolean on, jstring message)
{
	fprintf(stderr, "iap_updateitemstatus");
	print_string(env, itemIdentifier);
	fprintf(stderr, " %d", on);
	print_string(env, message);
	fputc('\n', stderr);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1usercancel(JNIEnv *env, jclass cls, jstring item)
{
	fprintf(stderr, "iap_usercancel");
	print_string(env, item);
	fputc('\n', stderr);
}

JNIEXPORT void JNICALL Java_com_allatia_NativeFunctions_iap_1purchaseitem(JNIEnv *env, jclass cls, jstring item, jboolean success)
{
	fprintf(stderr, "iap_purchaseitem");
	print_string(env, item);
	fprintf(stderr, " %d\n", success);
}
