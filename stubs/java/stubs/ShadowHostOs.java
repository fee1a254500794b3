package stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.Pipe;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's android.system.Os (libcore's system calls), which Robolectric leaves
 * out or fakes. Each call the app reaches does the real thing on this machine through the JDK:
 * a real pipe, open with the device's mode flags, stat/fstat through /proc/self/fd, lseek,
 * chmod, symlink/readlink, getpid/getuid and kill.
 */
@Implements(Os.class)
public class ShadowHostOs {

    /** The descriptor number inside a java.io.FileDescriptor (needs --add-opens java.base/java.io). */
    public static int fdOf(FileDescriptor fd) {
        return ReflectionHelpers.getField(fd, "fd");
    }

    /** A java.io.FileDescriptor for a descriptor number this process owns. */
    public static FileDescriptor fdFor(int number) {
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(fd, "fd", number);
        return fd;
    }

    static ErrnoException errno(String call, Exception e) {
        int code = OsConstants.EIO;
        // Only these exception types and an "Illegal seek" message get their own errno, and any
        // other failure becomes EIO, where the device reports the system call's own errno.
        if (e instanceof NoSuchFileException || e instanceof FileNotFoundException) code = OsConstants.ENOENT;
        else if (e instanceof FileAlreadyExistsException) code = OsConstants.EEXIST;
        else if (e instanceof AccessDeniedException) code = OsConstants.EACCES;
        else if (e instanceof NotDirectoryException) code = OsConstants.ENOTDIR;
        else if (String.valueOf(e.getMessage()).contains("Illegal seek")) code = OsConstants.ESPIPE;
        ErrnoException errno = new ErrnoException(call, code);
        errno.initCause(e);
        return errno;
    }

    /** A real pipe: the JDK's Pipe is pipe(2) on Linux; its descriptors are taken from the channels (flags unused). */
    @Implementation
    protected static FileDescriptor[] pipe2(int flags) throws ErrnoException {
        try {
            Pipe pipe = Pipe.open();
            return new FileDescriptor[]{channelFd(pipe.source()), channelFd(pipe.sink())};
        } catch (IOException | ReflectiveOperationException e) {
            throw errno("pipe2", e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    /** Reads the channel's private FileDescriptor; the channel is dropped unclosed, so the descriptor stays open. */
    private static FileDescriptor channelFd(Object channel) throws ReflectiveOperationException {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Field fd = channel.getClass().getDeclaredField("fd");
        return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
    }

    /** open(2) with the access, create, exclusive, truncate and append flags; mode is left to the umask. */
    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        try {
            Path p = Path.of(path);
            boolean exists = Files.exists(p);
            // O_CREAT with O_RDONLY still fails with ENOENT for a missing file, since
            // FileInputStream never creates one, while the device's open creates it.
            if ((flags & OsConstants.O_CREAT) == 0 && !exists) throw new NoSuchFileException(path);
            if ((flags & OsConstants.O_EXCL) != 0 && exists) throw new FileAlreadyExistsException(path);
            int access = flags & OsConstants.O_ACCMODE;
            boolean truncate = (flags & OsConstants.O_TRUNC) != 0;
            if (access == OsConstants.O_RDONLY) return new FileInputStream(path).getFD();
            if (access == OsConstants.O_WRONLY && ((flags & OsConstants.O_APPEND) != 0 || truncate))
                return new FileOutputStream(path, (flags & OsConstants.O_APPEND) != 0).getFD();
            // O_WRONLY without O_APPEND or O_TRUNC lands here and gets a read-write descriptor,
            // unlike the device, and flags such as O_NOFOLLOW, O_DIRECTORY and O_NONBLOCK are not
            // acted on.
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            if (truncate) file.setLength(0);
            return file.getFD();
        } catch (IOException e) {
            throw errno("open", e);
        }
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            // A channel over the same descriptor moves the descriptor's own offset.
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Any whence other than SEEK_SET and SEEK_CUR counts as SEEK_END instead of giving
            // EINVAL, and a negative target throws FileChannel's IllegalArgumentException rather
            // than an ErrnoException.
            long base = whence == OsConstants.SEEK_SET ? 0 : whence == OsConstants.SEEK_CUR ? channel.position() : channel.size();
            channel.position(base + offset);
            return channel.position();
        } catch (IOException e) {
            throw errno("lseek", e);
        }
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        if (!fd.valid()) throw new ErrnoException("fstat", OsConstants.EBADF);
        return stat("/proc/self/fd/" + fdOf(fd));
    }

    @Implementation
    protected static StructStat stat(String path) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(Path.of(path), "unix:*");
            long size = (Long) a.get("size");
            // st_blksize is always 4096 and st_blocks is the size rounded up to 512-byte units
            // (1000 bytes give 2), rather than the blocks the file occupies on disk.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("rdev"),
                    size, time(a.get("lastAccessTime")), time(a.get("lastModifiedTime")), time(a.get("ctime")),
                    4096, (size + 511) / 512);
        } catch (IOException e) {
            throw errno("stat", e);
        }
    }

    private static StructTimespec time(Object fileTime) {
        java.time.Instant t = ((FileTime) fileTime).toInstant();
        return new StructTimespec(t.getEpochSecond(), t.getNano());
    }

    @Implementation
    protected static int getpid() {
        return (int) ProcessHandle.current().pid();
    }

    @Implementation
    protected static int getuid() {
        try {
            return (Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void kill(int pid, int signal) throws ErrnoException {
        ProcessHandle process = ProcessHandle.of(pid).orElseThrow(() -> new ErrnoException("kill", OsConstants.ESRCH));
        if (signal == OsConstants.SIGKILL || signal == OsConstants.SIGTERM) {
            // For this process's own pid, ProcessHandle throws IllegalStateException instead of
            // delivering the signal as the device's kill would.
            boolean sent = signal == OsConstants.SIGKILL ? process.destroyForcibly() : process.destroy();
            if (!sent) throw new ErrnoException("kill", OsConstants.EPERM);
            return;
        }
        try {
            // Other signals through the system's kill program, which reports failure by its status.
            Process kill = new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).redirectErrorStream(true).start();
            kill.getInputStream().readAllBytes();
            if (kill.waitFor() != 0) throw new ErrnoException("kill", OsConstants.EPERM);
        } catch (IOException e) {
            throw errno("kill", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrnoException("kill", OsConstants.EINTR);
        }
    }

    @Implementation
    protected static void chmod(String path, int mode) throws ErrnoException {
        PosixFilePermission[] bits = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // Only the nine permission bits are read, so setuid, setgid and sticky bits in mode are
        // dropped, which the device's chmod would apply.
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (1 << i)) != 0) permissions.add(bits[i]);
        }
        try {
            Files.setPosixFilePermissions(Path.of(path), permissions);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    @Implementation
    protected static void symlink(String target, String link) throws ErrnoException {
        try {
            Files.createSymbolicLink(Path.of(link), Path.of(target));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    @Implementation
    protected static String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Path.of(path)).toString();
        } catch (java.nio.file.NotLinkException e) {
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        } catch (IOException e) {
            throw errno("readlink", e);
        }
    }

    /** Robolectric's own answer, which this shadow replaces along with its fake lseek. */
    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf",
                ReflectionHelpers.ClassParameter.from(int.class, name));
    }
}
