/*
 * Native side of com.fenlefen.minedrop.files.AtomicFiles: publishes a file by renaming it to its
 * final name only while that name is free (renameat2 with RENAME_NOREPLACE), so a received file
 * never replaces an existing one. Returns 0 or the errno of the failed rename.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdlib.h>
#include <sys/syscall.h>
#include <unistd.h>

#ifndef RENAME_NOREPLACE
#define RENAME_NOREPLACE (1 << 0)
#endif

/* The UTF-8 bytes of a path as a NUL-terminated string, or NULL when out of memory. */
static char *path_of(JNIEnv *env, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *path = malloc((size_t) length + 1);
    if (path != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) path);
        path[length] = '\0';
    }
    return path;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_minedrop_files_AtomicFiles_publishNative(
        JNIEnv *env, jclass type, jbyteArray source, jbyteArray destination) {
    (void) type;
    char *from = path_of(env, source);
    char *to = path_of(env, destination);
    int error = 0;
    if (from == NULL || to == NULL) {
        error = ENOMEM;
    } else if (syscall(SYS_renameat2, AT_FDCWD, from, AT_FDCWD, to, RENAME_NOREPLACE) != 0) {
        /* The raw system call also serves C libraries that lack the renameat2 wrapper. */
        error = errno;
    }
    free(from);
    free(to);
    return error;
}
