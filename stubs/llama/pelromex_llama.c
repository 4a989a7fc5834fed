/*
 * STAND-IN for the native llama.cpp runtime (libpelromex_llama.so). The real engine can't be had
 * here; this plain JNI library lets NativeLlamaRuntime run: nativeLoad opens the model file and
 * accepts it only when it starts with the GGUF magic, nativeGenerate answers with text made from
 * the prompt (at most maxNewTokens words), nativeFree releases the handle. No model is run.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char path[4096];
} llama_model;

JNIEXPORT jlong JNICALL
Java_ai_pelromex_android_sdk_adapter_gguf_NativeLlamaRuntime_nativeLoad(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    char magic[4] = {0};
    size_t n = f ? fread(magic, 1, 4, f) : 0;
    if (f) fclose(f);
    llama_model *model = NULL;
    if (n == 4 && memcmp(magic, "GGUF", 4) == 0) {
        model = calloc(1, sizeof(llama_model));
        if (model) strncpy(model->path, p, sizeof(model->path) - 1);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) model;
}

/* Echoes the prompt's words, cut to maxNewTokens words. */
JNIEXPORT jstring JNICALL
Java_ai_pelromex_android_sdk_adapter_gguf_NativeLlamaRuntime_nativeGenerate(
        JNIEnv *env, jobject self, jlong handle, jstring prompt, jint maxNewTokens) {
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    size_t len = strlen(p);
    char *out = calloc(len + 1, 1);
    int words = 0;
    size_t o = 0;
    for (size_t i = 0; i < len && words < maxNewTokens;) {
        while (i < len && p[i] == ' ') i++;
        if (i >= len) break;
        if (o > 0) out[o++] = ' ';
        while (i < len && p[i] != ' ') out[o++] = p[i++];
        words++;
    }
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL
Java_ai_pelromex_android_sdk_adapter_gguf_NativeLlamaRuntime_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    free((llama_model *) (intptr_t) handle);
}
