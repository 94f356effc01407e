/*
 * Stand-in for the native library "game": the Cocos2d-x engine, the game and its Lua scripts.
 * It implements the natives that Java calls and logs what it receives through
 * android.util.Log under the tag "game", so that a run and a test see what reached the game.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logToGame(JNIEnv *env, const char *what, jstring first, jstring second) {
  const char *a = (*env)->GetStringUTFChars(env, first, NULL);
  const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
  size_t size = strlen(what) + strlen(a) + (b ? strlen(b) : 0) + 4;
  char *line = malloc(size);
  snprintf(line, size, b ? "%s %s %s" : "%s %s", what, a, b);

  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
      "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"),
      (*env)->NewStringUTF(env, line));

  free(line);
  (*env)->ReleaseStringUTFChars(env, first, a);
  if (b) {
    (*env)->ReleaseStringUTFChars(env, second, b);
  }
}

JNIEXPORT void JNICALL Java_com_dalralor_x1_JniHelp_nativeSetBasePath(JNIEnv *env, jclass c,
    jstring path) {
  logToGame(env, "basePath", path, NULL);
}

JNIEXPORT void JNICALL Java_com_dalralor_x1_JniHelp_nativeSetAssetMetaURL(JNIEnv *env, jclass c,
    jstring url) {
  logToGame(env, "assetMetaURL", url, NULL);
}

JNIEXPORT void JNICALL Java_com_dalralor_x1_JniHelp_nativeSetServerListURL(JNIEnv *env, jclass c,
    jstring url) {
  logToGame(env, "serverListURL", url, NULL);
}

JNIEXPORT void JNICALL Java_com_dalralor_x1_Channel_sendMessageToLua(JNIEnv *env, jclass c,
    jstring event, jstring args) {
  logToGame(env, "lua", event, args);
}
