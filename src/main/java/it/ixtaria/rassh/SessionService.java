/*
 * Keeps shell processes running on pseudo-terminals inside a foreground service, so that they
 * outlive the activities that show them. onCreate sets up the vault paths that every later
 * openSession call uses, clears leftover files and unheld URI permissions, and starts a resume
 * thread. openSession builds a session and its terminal emulator, starts the process with
 * Pty.start, starts a reader thread and an exit-waiter thread, and adds the session to the shared
 * sessions list. The service promotes itself to the foreground while that list has entries, and
 * drops back when removeSession or onStartCommand finds the list empty. updateState refreshes the
 * notification and tells every registered listener.
 */
package it.ixtaria.rassh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityListener;
import unnamed.AgentClearReceiver;
import unnamed.IterableUtils;
import unnamed.KeyFiles;
import unnamed.IoUtils;
import unnamed.KotlinUtils;
import unnamed.SshConfigUtils;
import unnamed.PackedCell;
import unnamed.ProcessInfo;
import unnamed.PtyReaderTask;
import unnamed.ResumeStore;
import unnamed.ResumeTask;
import unnamed.ScreenBuffer;
import unnamed.ServiceTask;
import unnamed.SessionBinder;
import unnamed.SshSession;
import unnamed.TerminalEmulator;
import unnamed.VaultFiles;
import unnamed.VaultPaths;

/** Foreground service that holds the open sessions across activity teardown. */
public final class SessionService extends Service {
  /**
   * Opens a session in the home directory with no extra descriptors, no user, no pipes and no env
   * list.
   */
  public static SshSession createSession(
      SessionService service,
      String command,
      String path,
      List<String> argv) {
    return service.openSession(command, path, argv, service.paths.home.getPath(), new int[0], null, false, null);
  }

  public final SessionBinder binder = new SessionBinder(this);
  /**
   * Listeners are kept once each, in the order they were added; updateState walks a list built
   * from this set rather than the set itself.
   */
  public final LinkedHashSet<ActivityListener> listeners = new LinkedHashSet<>();
  /**
   * Set after startForeground and cleared after stopForeground; openSession reads it to decide
   * whether to ask the system to start the service.
   */
  public boolean foreground;
  public VaultPaths paths;
  public final ArrayList<SshSession> sessions = new ArrayList<>();
  /**
   * Advanced on every openSession call, even one that fails later, so ids are never handed out
   * twice in one service instance.
   */
  public int nextSessionId = 1;

  /**
   * Registered in onCreate and unregistered in onDestroy, so both calls must stay paired.
   */
  public final AgentClearReceiver screenOffReceiver = new AgentClearReceiver(this);

  @Override
  public final IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    paths = new VaultPaths(this);
    try {
      paths.prepare();
    } catch (ErrnoException e) {
      // Not fatal here; openSession retries and reports the failure
    }
    // Both cleanups run before any session exists, so they can't touch files that a live session
    // is using.
    for (File f : VaultFiles.listStale(paths)) {
      f.delete();
    }
    VaultFiles.cleanPlaintexts(paths);
    new File(paths.runtimeDir, "agent.sock").delete();
    // Releases persisted URI permissions that no stored entry or running transfer holds any more
    synchronized (ResumeStore.LOCK) {
      Set<Uri> known = ResumeStore.keptUris(this);
      for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
        // A persisted permission on a Uri missing from keptUris is released with its own write
        // flag; one that is listed is left alone.
        if (!known.contains(p.getUri()))
          ResumeStore.releasePermissions(this, SshConfigUtils.listOf(p.getUri()), p.isWritePermission());
      }
    }
    ResumeTask resumeTask = new ResumeTask((byte) 0);
    resumeTask.service = this;
    IoUtils.startThread("drop-resume", resumeTask, 23);
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system or this app.
    registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_NOT_EXPORTED);
    NotificationChannel chan = new NotificationChannel("sessions",
        getString(R.string.channel_sessions), NotificationManager.IMPORTANCE_LOW);
    getSystemService(NotificationManager.class).createNotificationChannel(chan);
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // Must happen promptly once we're running as the service we declared to the system
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else
      startForeground(1, buildNotification());
    // When the list is empty, the notification shown just above is removed at once, e.g. if the
    // last session was removed before this start command arrived.
    foreground = true;
    // Nothing left to keep alive
    if (sessions.isEmpty()) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      foreground = false;
      stopSelf();
    }
    // The system won't recreate the service after killing it, because its sessions can't be
    // restored.
    return START_NOT_STICKY;
  }

  public final Notification buildNotification() {
    // With n = 2, the sessions_open plural resource is given 2 both to pick the form and to fill
    // the count.
    int n = sessions.size();
    Intent tap = new Intent(this, TerminalActivity.class);
    PendingIntent pi = PendingIntent.getActivity(this, 0, tap, PendingIntent.FLAG_IMMUTABLE |
        PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = new Notification.Builder(this, "sessions")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getResources().getQuantityString(R.plurals.sessions_open, n, n))
        .setContentIntent(pi)
        .setOngoing(true);
    return b.build();
  }

  public final void updateState() {
    // Only reposts while in the foreground, since id 1 is the foreground notification; listeners
    // are told either way.
    if (foreground)
      getSystemService(NotificationManager.class).notify(1, buildNotification());
    for (ActivityListener l : IterableUtils.toList(listeners))
      l.onSessionsChanged();
  }

  // Names of running sessions that aren't bound to a user and pass KeyFiles's check
  public final ArrayList<String> getActiveSessionNames() {
    ArrayList<SshSession> active = new ArrayList<>();
    for (SshSession s : sessions) {
      if (s.user != null || !s.alive || !KeyFiles.isTracked(s.command))
        continue;
      active.add(s);
    }
    // Sized to the number of filtered sessions. Two sessions running the same command give the
    // same name twice.
    ArrayList<String> names = new ArrayList<>(IterableUtils.sizeOrDefault(active));
    for (SshSession s : active)
      names.add(s.command);
    return names;
  }

  /**
   * Terminates before unlinking. If this removes the last session, the service leaves the
   * foreground and stops, and updateState then only notifies listeners.
   */
  public final void removeSession(SshSession session) {
    session.terminate();
    session.channel = null;
    sessions.remove(session);
    if (sessions.isEmpty() && foreground) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      foreground = false;
      stopSelf();
    }
    updateState();
  }

  /**
   * Both the id and the creation time must match, so a stale id/time pair won't resolve to some
   * other session; null if none does.
   */
  public final SshSession findSession(int id, long timestamp) {
    for (SshSession s : sessions) {
      if (s.id == id && s.createdAt == timestamp)
        return s;
    }
    return null;
  }

  public final SshSession openSession(
      String command,
      String path,
      List<String> argv,
      String workingDirectory,
      int[] extraFds,
      String username,
      boolean createPipe,
      List<String> env) {
    // Any checked exception, IOException included, reaches the caller through sneakyThrow even
    // though none is declared.
    try {
      try {
        paths.prepare();
      } catch (ErrnoException e) {
        throw e.rethrowAsIOException();
      }
      VaultFiles.cleanPlaintexts(paths);
      SharedPreferences prefs = getSharedPreferences("terminal", MODE_PRIVATE);
      int id = nextSessionId++;
      List<String> envp = paths.environment;
      // Falls back to 80 columns by 24 rows when no size has been saved.
      int columns = prefs.getInt("columns", 80);
      int rows = prefs.getInt("rows", 24);
      SshSession s = new SshSession();
      ServiceTask statusFormatter = new ServiceTask((byte) 0);
      statusFormatter.service = this;
      ServiceTask exitListener = new ServiceTask((byte) 1);
      exitListener.service = this;
      s.id = id;
      s.command = command;
      s.user = username;
      s.env = env;
      s.args = argv;
      s.statusFormatter = statusFormatter;
      s.exitListener = exitListener;
      TerminalEmulator emu = new TerminalEmulator();
      emu.session = s;
      emu.columns = columns;
      emu.rows = rows;
      // The main and alternate buffers share the size and differ only in the third argument, 5000
      // against 0.
      ScreenBuffer mainBuffer = emu.mainScreen = new ScreenBuffer(columns, rows, 5000);
      emu.altScreen = new ScreenBuffer(columns, rows, 0);
      emu.screen = mainBuffer;
      emu.autoWrap = true;
      emu.cursorVisible = true;
      emu.bottomMargin = rows;
      // A tab stop every eight columns
      int tabColumns = Math.max(columns, 1024);
      boolean[] tabStops = new boolean[tabColumns];
      for (int i = 0; i < tabColumns; i++)
        tabStops[i] = i > 0 && i % 8 == 0;
      emu.tabStops = tabStops;
      emu.foreColor = 33554432;
      emu.backColor = 33554432;
      emu.currentStyle = PackedCell.EMPTY;
      emu.escapeParams = new int[32];
      emu.escapeParamSubs = new boolean[32];
      emu.currentParam = -1;
      emu.oscBuffer = new StringBuilder();
      s.emulator = emu;
      s.title = command;
      s.createdAt = System.currentTimeMillis();
      s.alive = true;
      s.executor = Executors.newSingleThreadExecutor();
      s.handler = new Handler(Looper.getMainLooper());
      s.screenUpdatePending = new AtomicBoolean();
      s.statusText = "";
      s.titleUpdatePending = new AtomicBoolean();
      s.queuedBytes = new AtomicInteger();
      s.outputEnded = new CountDownLatch(1);
      s.exitLatch = new CountDownLatch(1);
      s.outputTail = new byte[4096];
      ParcelFileDescriptor[] inputPipe = null;
      ParcelFileDescriptor[] outputPipe = null;
      int[] ptyResult;
      try {
        try {
          int[] pipeFds = new int[0];
          // The child gets the read end of the first pipe and the write end of the second; the
          // service keeps the opposite ends.
          if (createPipe) {
            inputPipe = ParcelFileDescriptor.createPipe();
            outputPipe = ParcelFileDescriptor.createPipe();
            pipeFds = new int[]{inputPipe[0].getFd(), outputPipe[1].getFd()};
          }
          // The returned array holds the pty descriptor at index 0 and the process id at index 1,
          // as read below.
          ptyResult = Pty.start(path, IoUtils.toArray(argv), IoUtils.toArray(envp), workingDirectory, extraFds,
              pipeFds, rows, columns);
        } catch (IOException e) {
          // Our ends of the pipes are of no use without a process
          if (inputPipe != null && inputPipe[1] != null)
            inputPipe[1].close();
          if (outputPipe != null && outputPipe[0] != null)
            outputPipe[0].close();
          throw e;
        }
      } finally {
        // The child's ends of the pipes belong to the process now
        if (inputPipe != null && inputPipe[0] != null)
          inputPipe[0].close();
        if (outputPipe != null && outputPipe[1] != null)
          outputPipe[1].close();
      }
      // Only the service's ends remain open here; each stream closes its descriptor when the
      // stream is closed.
      s.pipeOutput = inputPipe != null ? new ParcelFileDescriptor.AutoCloseOutputStream(inputPipe[1]) : null;
      s.pipeInput = outputPipe != null ? new ParcelFileDescriptor.AutoCloseInputStream(outputPipe[0]) : null;
      ParcelFileDescriptor pty = ParcelFileDescriptor.adoptFd(ptyResult[0]);
      s.ptyFd = pty;
      ProcessInfo process = new ProcessInfo();
      process.pid = ptyResult[1];
      s.processInfo = process;
      s.ptyOut = new FileOutputStream(pty.getFileDescriptor());
      PtyReaderTask reader = new PtyReaderTask((byte) 0);
      reader.session = s;
      // Each session gets two threads, one reading output and one waiting for the process to exit,
      // both named after its id.
      IoUtils.startThread("session-" + id + "-read", reader, 23);
      PtyReaderTask exitWaiter = new PtyReaderTask((byte) 1);
      exitWaiter.session = s;
      IoUtils.startThread("session-" + id + "-wait", exitWaiter, 23);
      // Added before the foreground start so that onStartCommand finds a non-empty list and keeps
      // the service running.
      sessions.add(s);
      if (!foreground) {
        try {
          startForegroundService(new Intent(this, SessionService.class));
        } catch (IllegalStateException e) {
          sessions.remove(s);
          s.terminate();
          throw new IOException(getString(R.string.start_background), e);
        }
      }
      updateState();
      return s;
    } catch (Throwable t) {
      // sneakyThrow never returns; the throw keyword only satisfies the compiler.
      throw sneakyThrow(t);
    }
  }

  @Override
  public final void onDestroy() {
    unregisterReceiver(screenOffReceiver);
    // Every remaining process is terminated, since nothing keeps sessions alive once the service
    // goes.
    for (SshSession s : sessions)
      s.terminate();
    sessions.clear();
    super.onDestroy();
  }

  // Lets checked exceptions through without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because of type erasure the cast performs no check, so the original throwable is rethrown
    // unchanged.
    throw (T) thrown;
  }
}
