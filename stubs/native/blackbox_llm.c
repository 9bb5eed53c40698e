/*
 * Stand-in for libblackbox_llm.so, the app's JNI layer over llama.cpp that LlamaCppEngine loads,
 * for the Robolectric runs only: neither that library nor llama.cpp nor model weights can be had
 * here. It keeps the contract LlamaCppEngine relies on, with no model behind it:
 *  - nativeBackendInit comes first; nativeLoadModel then accepts a readable file that starts with
 *    the GGUF magic and returns 0 for any other; nativeCreateContext gives a context for a model;
 *  - nativeApplyChatTemplate joins the roles and contents in ChatML form;
 *  - nativeGenerate reads the prompt in batches, reporting TokenSink.onProgress(done, total), then
 *    streams its reply piece by piece through TokenSink.onToken. It stops when either returns
 *    false, on nativeCancel or at maxTokens, and returns the text produced so far.
 * The reply is built from the prompt: a <think> block about the newest user turn, then that turn
 * echoed back without its control words (/no_think). A "token" is up to three characters.
 * Loading, reading and writing are paced like a phone (3 s to load, 32 tokens read per 150 ms, 10
 * tokens written per second), so each phase lasts long enough to be seen.
 * scripts/android-build.sh compiles it into target/native/libblackbox_llm.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CHARS_PER_TOKEN 3
#define PREFILL_BATCH 32
#define LOAD_MS 3000
#define BATCH_MS 150
#define PIECE_MS 100

typedef struct { char *path; } model_t;
typedef struct { model_t *model; int tokens; int threads; } context_t;

static int backend_ready;
static int cancelled; /* set by nativeCancel from any thread */

static void pause_ms(long ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&t, NULL);
}

/* Length in bytes of the next token at s: up to CHARS_PER_TOKEN characters of (modified) UTF-8. */
static size_t token_len(const char *s) {
    size_t n = 0;
    for (int chars = 0; s[n] && chars < CHARS_PER_TOKEN; chars++) {
        n++;
        while ((s[n] & 0xC0) == 0x80) n++;
    }
    return n;
}

static int count_tokens(const char *s) {
    int count = 0;
    for (size_t n; (n = token_len(s)) > 0; s += n) count++;
    return count;
}

/* Appends text to a growing buffer. */
static void append(char **buf, size_t *len, size_t *cap, const char *text, size_t n) {
    if (*len + n + 1 > *cap) {
        *cap = (*len + n + 1) * 2;
        *buf = realloc(*buf, *cap);
    }
    memcpy(*buf + *len, text, n);
    *len += n;
    (*buf)[*len] = '\0';
}

JNIEXPORT void JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeBackendInit(JNIEnv *env, jobject self) {
    backend_ready = 1;
}

JNIEXPORT void JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeBackendFree(JNIEnv *env, jobject self) {
    backend_ready = 0;
}

JNIEXPORT jlong JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeLoadModel(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    char magic[4] = { 0 };
    int ok = backend_ready && f != NULL && fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
    if (f != NULL) fclose(f);
    model_t *model = NULL;
    if (ok) {
        pause_ms(LOAD_MS);
        model = malloc(sizeof *model);
        model->path = strdup(p);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) model;
}

JNIEXPORT void JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeFreeModel(JNIEnv *env, jobject self, jlong handle) {
    model_t *model = (model_t *) (intptr_t) handle;
    if (model == NULL) return;
    free(model->path);
    free(model);
}

JNIEXPORT jlong JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeCreateContext(
        JNIEnv *env, jobject self, jlong model, jint tokens, jint threads) {
    if (model == 0 || tokens <= 0 || threads <= 0) return 0;
    context_t *context = malloc(sizeof *context);
    context->model = (model_t *) (intptr_t) model;
    context->tokens = tokens;
    context->threads = threads;
    return (jlong) (intptr_t) context;
}

JNIEXPORT void JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeFreeContext(JNIEnv *env, jobject self, jlong handle) {
    free((context_t *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeApplyChatTemplate(
        JNIEnv *env, jobject self, jlong model, jobjectArray roles, jobjectArray contents, jboolean addAssistant) {
    char *buf = NULL;
    size_t len = 0, cap = 0;
    append(&buf, &len, &cap, "", 0);
    jsize count = (*env)->GetArrayLength(env, roles);
    for (jsize i = 0; i < count; i++) {
        jstring role = (*env)->GetObjectArrayElement(env, roles, i);
        jstring content = (*env)->GetObjectArrayElement(env, contents, i);
        const char *r = (*env)->GetStringUTFChars(env, role, NULL);
        const char *c = (*env)->GetStringUTFChars(env, content, NULL);
        append(&buf, &len, &cap, "<|im_start|>", 12);
        append(&buf, &len, &cap, r, strlen(r));
        append(&buf, &len, &cap, "\n", 1);
        append(&buf, &len, &cap, c, strlen(c));
        append(&buf, &len, &cap, "<|im_end|>\n", 11);
        (*env)->ReleaseStringUTFChars(env, role, r);
        (*env)->ReleaseStringUTFChars(env, content, c);
        (*env)->DeleteLocalRef(env, role);
        (*env)->DeleteLocalRef(env, content);
    }
    if (addAssistant) append(&buf, &len, &cap, "<|im_start|>assistant\n", 22);
    jstring result = (*env)->NewStringUTF(env, buf);
    free(buf);
    return result;
}

/* The reply to the prompt: a thinking block, then the newest user turn echoed back. */
static char *compose_reply(const char *prompt) {
    static const char USER[] = "<|im_start|>user\n";
    int turns = 0;
    const char *last = NULL;
    for (const char *p = strstr(prompt, "<|im_start|>"); p != NULL; p = strstr(p + 1, "<|im_start|>")) {
        if (strncmp(p, USER, strlen(USER)) == 0) last = p + strlen(USER);
        turns++;
    }
    size_t said = 0;
    if (last != NULL) {
        const char *end = strstr(last, "<|im_end|>");
        said = end != NULL ? (size_t) (end - last) : strlen(last);
        /* Control words are the lines of the turn that start with '/'. */
        for (;;) {
            const char *nl = NULL;
            for (size_t i = 0; i < said; i++) if (last[i] == '\n') nl = last + i;
            if (nl == NULL || nl[1] != '/') break;
            said = (size_t) (nl - last);
        }
    }
    char *buf = NULL;
    size_t len = 0, cap = 0;
    char head[96];
    snprintf(head, sizeof head, "<think>\nРеплик в разговоре: %d. Последняя: «", turns - 1);
    append(&buf, &len, &cap, head, strlen(head));
    append(&buf, &len, &cap, last != NULL ? last : "", said);
    append(&buf, &len, &cap, "».\n</think>\n\nВы написали: «", strlen("».\n</think>\n\nВы написали: «"));
    append(&buf, &len, &cap, last != NULL ? last : "", said);
    append(&buf, &len, &cap, "».", strlen("»."));
    return buf;
}

/* Calls a TokenSink method returning boolean; false also when it threw. */
static int call_sink(JNIEnv *env, jobject sink, jmethodID method, jvalue *args) {
    jboolean go = (*env)->CallBooleanMethodA(env, sink, method, args);
    return !(*env)->ExceptionCheck(env) && go;
}

JNIEXPORT jstring JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeGenerate(
        JNIEnv *env, jobject self, jlong context, jlong model, jstring prompt, jint maxTokens,
        jfloat temperature, jfloat topP, jint seed, jobject sink) {
    __atomic_store_n(&cancelled, 0, __ATOMIC_SEQ_CST);
    jclass sinkClass = (*env)->GetObjectClass(env, sink);
    jmethodID onProgress = (*env)->GetMethodID(env, sinkClass, "onProgress", "(II)Z");
    jmethodID onToken = (*env)->GetMethodID(env, sinkClass, "onToken", "(Ljava/lang/String;)Z");
    if (onProgress == NULL || onToken == NULL) return NULL;

    const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
    int total = count_tokens(text);
    char *reply = compose_reply(text);
    (*env)->ReleaseStringUTFChars(env, prompt, text);

    char *out = NULL;
    size_t len = 0, cap = 0;
    append(&out, &len, &cap, "", 0);
    int go = 1;
    for (int done = 0; go && done < total;) {
        pause_ms(BATCH_MS);
        done = done + PREFILL_BATCH < total ? done + PREFILL_BATCH : total;
        jvalue args[2] = { { .i = done }, { .i = total } };
        go = call_sink(env, sink, onProgress, args) && !__atomic_load_n(&cancelled, __ATOMIC_SEQ_CST);
    }
    const char *p = reply;
    for (int produced = 0; go && *p && produced < maxTokens; produced++) {
        pause_ms(PIECE_MS);
        size_t n = token_len(p);
        append(&out, &len, &cap, p, n);
        p += n;
        char piece[4 * CHARS_PER_TOKEN + 1];
        memcpy(piece, out + len - n, n);
        piece[n] = '\0';
        jstring token = (*env)->NewStringUTF(env, piece);
        jvalue args[1] = { { .l = token } };
        go = call_sink(env, sink, onToken, args) && !__atomic_load_n(&cancelled, __ATOMIC_SEQ_CST);
        (*env)->DeleteLocalRef(env, token);
    }
    free(reply);
    jstring result = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL
Java_com_briverix_vault_core_llm_LlamaCppEngine_nativeCancel(JNIEnv *env, jobject self) {
    __atomic_store_n(&cancelled, 1, __ATOMIC_SEQ_CST);
}
