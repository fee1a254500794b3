/* JNI side of it.ixtaria.rassh.Pty: processes on a pseudo-terminal. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/syscall.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

extern char **environ;

static void throw_io(JNIEnv *env, const char *what, int err) {
    char msg[512];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

/* NULL-terminated copy of a String[]; NULL when the array is null. */
static char **to_strings(JNIEnv *env, jobjectArray array) {
    if (array == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, array);
    char **out = calloc((size_t) n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(chars);
        if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_strings(char **strings) {
    if (strings == NULL) return;
    for (char **p = strings; *p != NULL; p++) free(*p);
    free(strings);
}

/* Closes every descriptor from first up; only async-signal-safe calls (it runs after fork). */
static void close_from(int first) {
#ifdef SYS_close_range
    if (syscall(SYS_close_range, (unsigned) first, ~0U, 0) == 0) return;
#endif
    int dir = open("/proc/self/fd", O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    if (dir < 0) {
        for (int fd = first; fd < 65536; fd++) close(fd);
        return;
    }
    char buf[4096];
    for (;;) {
        long n = syscall(SYS_getdents64, dir, buf, sizeof buf);
        if (n <= 0) break;
        for (long off = 0; off < n;) {
            unsigned short reclen = *(unsigned short *) (buf + off + 16);
            const char *name = buf + off + 19;
            int fd = 0, digits = 0;
            for (; *name >= '0' && *name <= '9'; name++, digits++) fd = fd * 10 + (*name - '0');
            if (digits > 0 && fd >= first && fd != dir) close(fd);
            off += reclen;
        }
    }
    close(dir);
}

static void child_fail(int report_fd, int err) {
    while (write(report_fd, &err, sizeof err) < 0 && errno == EINTR) {
    }
    _exit(127);
}

JNIEXPORT jintArray JNICALL Java_it_ixtaria_rassh_Pty_start(JNIEnv *env, jclass cls, jstring jpath,
        jobjectArray jargv, jobjectArray jenvp, jstring jcwd, jintArray jextra, jintArray jpipes,
        jint rows, jint columns) {
    (void) cls;
    int master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC);
    if (master < 0) {
        throw_io(env, "posix_openpt", errno);
        return NULL;
    }
    char slave_name[128];
    if (grantpt(master) != 0 || unlockpt(master) != 0 || ptsname_r(master, slave_name, sizeof slave_name) != 0) {
        int err = errno;
        close(master);
        throw_io(env, "pty", err);
        return NULL;
    }
    struct winsize ws = {.ws_row = (unsigned short) rows, .ws_col = (unsigned short) columns};
    ioctl(master, TIOCSWINSZ, &ws);

    int report[2];
    if (pipe2(report, O_CLOEXEC) != 0) {
        int err = errno;
        close(master);
        throw_io(env, "pipe", err);
        return NULL;
    }

    const char *path_chars = (*env)->GetStringUTFChars(env, jpath, NULL);
    char *path = strdup(path_chars);
    (*env)->ReleaseStringUTFChars(env, jpath, path_chars);
    char *cwd = NULL;
    if (jcwd != NULL) {
        const char *cwd_chars = (*env)->GetStringUTFChars(env, jcwd, NULL);
        cwd = strdup(cwd_chars);
        (*env)->ReleaseStringUTFChars(env, jcwd, cwd_chars);
    }
    char **argv = to_strings(env, jargv);
    char **envp = to_strings(env, jenvp);
    if (argv == NULL) {
        argv = calloc(2, sizeof(char *));
        argv[0] = strdup(path);
    }
    jsize extra_count = jextra == NULL ? 0 : (*env)->GetArrayLength(env, jextra);
    jsize pipe_count = jpipes == NULL ? 0 : (*env)->GetArrayLength(env, jpipes);
    int *extra = calloc((size_t) extra_count + 1, sizeof(int));
    int pipes[2] = {-1, -1};
    if (extra_count > 0) (*env)->GetIntArrayRegion(env, jextra, 0, extra_count, extra);
    if (pipe_count >= 2) (*env)->GetIntArrayRegion(env, jpipes, 0, 2, pipes);

    pid_t pid = fork();
    if (pid == 0) {
        /* Child: only async-signal-safe calls from here on. */
        sigset_t all;
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, NULL);
        for (int sig = 1; sig < NSIG; sig++) signal(sig, SIG_DFL);
        if (setsid() < 0) child_fail(report[1], errno);
        int slave = open(slave_name, O_RDWR);
        if (slave < 0) child_fail(report[1], errno);
        ioctl(slave, TIOCSCTTY, 0);
        /* Move every source above the target range first, so no dup2 overwrites a source. */
        int base = 3 + extra_count + 1;
        if (base < 16) base = 16;
        int stdin_fd = fcntl(pipe_count >= 2 ? pipes[0] : slave, F_DUPFD, base);
        int stdout_fd = fcntl(pipe_count >= 2 ? pipes[1] : slave, F_DUPFD, base);
        int stderr_fd = fcntl(slave, F_DUPFD, base);
        int report_fd = fcntl(report[1], F_DUPFD_CLOEXEC, base);
        if (stdin_fd < 0 || stdout_fd < 0 || stderr_fd < 0 || report_fd < 0) child_fail(report[1], errno);
        for (jsize i = 0; i < extra_count; i++) {
            extra[i] = fcntl(extra[i], F_DUPFD, base);
            if (extra[i] < 0) child_fail(report_fd, errno);
        }
        if (dup2(stdin_fd, 0) < 0 || dup2(stdout_fd, 1) < 0 || dup2(stderr_fd, 2) < 0) child_fail(report_fd, errno);
        for (jsize i = 0; i < extra_count; i++) {
            if (dup2(extra[i], 3 + i) < 0) child_fail(report_fd, errno);
        }
        int report_target = 3 + extra_count;
        if (dup3(report_fd, report_target, O_CLOEXEC) < 0) child_fail(report_fd, errno);
        report_fd = report_target;
        close_from(report_target + 1);
        if (cwd != NULL && chdir(cwd) != 0) child_fail(report_fd, errno);
        execve(path, argv, envp != NULL ? envp : environ);
        child_fail(report_fd, errno);
    }
    int fork_errno = errno;
    close(report[1]);
    free(path);
    free(cwd);
    free_strings(argv);
    free_strings(envp);
    free(extra);
    if (pid < 0) {
        close(report[0]);
        close(master);
        throw_io(env, "fork", fork_errno);
        return NULL;
    }
    /* The report pipe closes on a successful exec; otherwise it carries the child's errno. */
    int child_errno = 0;
    ssize_t got;
    do {
        got = read(report[0], &child_errno, sizeof child_errno);
    } while (got < 0 && errno == EINTR);
    close(report[0]);
    if (got == (ssize_t) sizeof child_errno) {
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR) {
        }
        close(master);
        throw_io(env, "start", child_errno);
        return NULL;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    jint values[2] = {master, pid};
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT jint JNICALL Java_it_ixtaria_rassh_Pty_waitFor(JNIEnv *env, jclass cls, jint pid) {
    (void) cls;
    siginfo_t info;
    for (;;) {
        memset(&info, 0, sizeof info);
        if (waitid(P_PID, (id_t) pid, &info, WEXITED | WNOWAIT) == 0) break;
        if (errno != EINTR) {
            throw_io(env, "waitid", errno);
            return -1;
        }
    }
    if (info.si_code == CLD_EXITED) return info.si_status;
    return 256 + info.si_status;
}

JNIEXPORT void JNICALL Java_it_ixtaria_rassh_Pty_reap(JNIEnv *env, jclass cls, jint pid) {
    (void) cls;
    while (waitpid(pid, NULL, 0) < 0) {
        if (errno != EINTR) {
            throw_io(env, "waitpid", errno);
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_it_ixtaria_rassh_Pty_sendSignal(JNIEnv *env, jclass cls, jint pid, jint sig) {
    (void) env;
    (void) cls;
    kill(pid, sig);
}

JNIEXPORT void JNICALL Java_it_ixtaria_rassh_Pty_signalGroup(JNIEnv *env, jclass cls, jint pid, jint sig) {
    (void) env;
    (void) cls;
    killpg(pid, sig);
}

JNIEXPORT void JNICALL Java_it_ixtaria_rassh_Pty_setWindowSize(JNIEnv *env, jclass cls, jint fd, jint columns,
        jint rows) {
    (void) cls;
    struct winsize ws = {.ws_row = (unsigned short) rows, .ws_col = (unsigned short) columns};
    if (ioctl(fd, TIOCSWINSZ, &ws) != 0) throw_io(env, "TIOCSWINSZ", errno);
}
