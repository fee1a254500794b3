/*
 * Browses a remote directory through the SFTP client of a session held by a bound SessionService,
 * and runs downloads, uploads, renames, deletes and folder creation on it. Remote work goes
 * through runInBackground onto one single-thread executor, so jobs run one at a time in the order
 * they were queued, and handler objects given a reference to this activity take the results or
 * errors. Document-picker requests park their target in downloadPath, uploadPath or selectedPaths
 * until onActivityResult, and a result that arrives without a live session waits in pendingResult.
 * Transfers tied to a session name (the argument after "-s") are claimed in
 * ResumeStore.pendingEntries under ResumeStore.LOCK, so a saved transfer for a session is not run
 * twice at once.
 */
package it.ixtaria.rassh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.ActionClickListener;
import unnamed.ActivityListener;
import unnamed.BackNavigationCallback;
import unnamed.BackgroundJob;
import unnamed.CancelListener;
import unnamed.SessionListener;
import unnamed.CancelledException;
import unnamed.ChainedComparator;
import unnamed.ChoiceClickListener;
import unnamed.IterableUtils;
import unnamed.ConfigTask;
import unnamed.ConfirmClickListener;
import unnamed.FileCopyStep;
import unnamed.PacketReader;
import unnamed.Counter;
import unnamed.DialogClickHandler;
import unnamed.DialogClickListener;
import unnamed.DialogShowTask;
import unnamed.Pair;
import unnamed.UploadRecord;
import unnamed.DirectoryListingTask;
import unnamed.DocumentCopier;
import unnamed.SftpClient;
import unnamed.DownloadSummaryCallback;
import unnamed.DownloadTask;
import unnamed.EmptyList;
import unnamed.FailedCallback;
import unnamed.FileComparator;
import unnamed.DownloadSource;
import unnamed.DocumentUploader;
import unnamed.FileMenuListener;
import unnamed.FilesActionTask;
import unnamed.FilesLoadErrorHandler;
import unnamed.FilesResultHandler;
import unnamed.GoToClickListener;
import unnamed.HashingInputStream;
import unnamed.IntRangeIterator;
import unnamed.IntProgression;
import unnamed.InsetsListener;
import unnamed.IoUtils;
import unnamed.ActivityTask;
import unnamed.KeyRenameRequest;
import unnamed.KotlinUtils;
import unnamed.SshConfigUtils;
import unnamed.LazyHolder;
import unnamed.ListItemClickListener;
import unnamed.IterableUtils;
import unnamed.SshSession;
import unnamed.ListItem;
import unnamed.ListingResultHandler;
import unnamed.ListingSorter;
import unnamed.LongBox;
import unnamed.ResumeStore;
import unnamed.PacketWriter;
import unnamed.PairListAdapter;
import unnamed.PathClickListener;
import unnamed.Regex;
import unnamed.RenameClickListener;
import unnamed.RenameRequest;
import unnamed.ResumeClickListener;
import unnamed.SelectionModeCallback;
import unnamed.ServiceBinder;
import unnamed.SessionHelper;
import unnamed.VaultPaths;
import unnamed.SftpEntry;
import unnamed.ShellCommands;
import unnamed.StringUtils;
import unnamed.Task;
import unnamed.TaskRunnable;
import unnamed.Transformer;
import unnamed.StringUtils;
import unnamed.TransferJob;
import unnamed.UninitializedValue;
import unnamed.UnsupportedEntryException;
import unnamed.UriCopyRequest;

/**
 * Remote file manager for an active SSH session.
 */
public final class FilesActivity extends Activity implements SessionListener,
        ActivityListener {
    public static final int STABLE = 0;

    /**
     * Session whose SFTP client this screen uses; getSession hands out its client only while the
     * session is alive.
     */
    public SshSession session;

    /**
     * Directory currently shown, kept across recreation under the "path" key; menu actions that
     * need a folder do nothing while it is null.
     */
    public String currentPath;
    public String homePath;
    /**
     * Set in onDestroy unless the session is retained; volatile, so a thread other than the one
     * that set it sees the write.
     */
    public volatile boolean destroyed;
    public ListView fileList;
    public TextView pathView;
    public TextView statusView;
    public TerminalView terminal;
    /** Remote file to download while the save picker is open. */
    public String downloadPath;
    /** Remote folder to upload into while the open picker is open. */
    public String uploadPath;
    /**
     * Remote paths chosen for a multi-file download, consumed by request code 3 in
     * handleActivityResult; cleared when that picker returns without a usable result.
     */
    public ArrayList selectedPaths;
    /**
     * Connection to SessionService; its service field is set once bound, bind is called at the end
     * of onCreate, and onDestroy unbinds and clears service.
     */
    public final ServiceBinder serviceConnection;
    /**
     * One thread only, so every background job, including the dialog task queued by
     * showTransferDialog, runs strictly after the jobs queued before it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Adapter built on first get by FilesActionTask variant 1; the value starts as the
     * UninitializedValue sentinel so the first get runs the initializer.
     */
    public final LazyHolder adapterHolder;
    /**
     * Listing that resortEntries sorts again; showEntries checks it to tell an empty folder from a
     * folder whose entries are all hidden.
     */
    public List entries;
    /**
     * Entries in the same order as the adapter rows, filled by showEntries, so a list position
     * maps to its SftpEntry.
     */
    public List visibleEntries;
    public final LazyHolder preferencesHolder;
    public final BackNavigationCallback backCallback;
    public final SelectionModeCallback multiChoiceListener;
    public ActionMode actionMode;
    /**
     * Last transfer dialog shown; onDestroy dismisses it so the window is not left attached to a
     * finished activity.
     */
    public AlertDialog activeDialog;
    /** Pending picker result waiting for the session to be usable. */
    public Pair pendingResult;
    /**
     * Makes resumePendingTransfer offer a saved transfer at most once per activity instance, even
     * when the user answers "later".
     */
    public boolean resumeChecked;
    /**
     * True between onStart and onStop.
     */
    public boolean started;
    public boolean reloadPending;

    /**
     * Wires each helper object to this activity; both lazy holders use themselves as their lock
     * and start with the shared UninitializedValue sentinel, and both entry lists start as the
     * shared empty list.
     */
    public FilesActivity() {
        FilesResultHandler resultHandler = new FilesResultHandler((byte) 0);
        resultHandler.activity = this;
        ServiceBinder binder = new ServiceBinder();
        binder.context = this;
        binder.callback = resultHandler;
        this.serviceConnection = binder;
        FilesActionTask adapterFactory = new FilesActionTask((byte) 1);
        adapterFactory.activity = this;
        LazyHolder adapterLazy = new LazyHolder();
        adapterLazy.initializer = adapterFactory;
        UninitializedValue uninitialized = (UninitializedValue) (adapterLazy.value = UninitializedValue.INSTANCE);
        adapterLazy.lock = adapterLazy;
        this.adapterHolder = adapterLazy;
        List empty = EmptyList.INSTANCE;
        this.visibleEntries = this.entries = empty;
        FilesActionTask preferencesFactory = new FilesActionTask((byte) 2);
        preferencesFactory.activity = this;
        LazyHolder preferencesLazy = new LazyHolder();
        preferencesLazy.initializer = preferencesFactory;
        preferencesLazy.value = uninitialized;
        preferencesLazy.lock = preferencesLazy;
        this.preferencesHolder = preferencesLazy;
        BackNavigationCallback callback = new BackNavigationCallback((byte) 1);
        callback.target = this;
        this.backCallback = callback;
        SelectionModeCallback selectionCallback = new SelectionModeCallback();
        selectionCallback.activity = this;
        this.multiChoiceListener = selectionCallback;
    }

    /**
     * Runs task in the background with a FailedCallback that names this class's failed(Throwable)
     * method by name and JVM descriptor as the failure handler, so errors end in the failed toast.
     */
    public static void runTask(FilesActivity activity, Task task, Transformer onSuccess) {
        activity.runInBackground(task,
                new FailedCallback(activity, FilesActivity.class, "failed", "failed(Ljava/lang/Throwable;)V", false),
                onSuccess);
    }

    /**
     * Builds the ordering for a listing: FileComparator variant 0 is the base, sortOrder 1
     * combines variant 2 with it and sortOrder 2 combines variant 3 with it, then variant 1 is
     * combined with the result. sortOrder is the index picked in the sort dialog (name, size,
     * time). Unless showHidden is set, names starting with "." are dropped first, so [".bashrc",
     * "a", "b"] sorts only "a" and "b". Arrays.sort on objects is stable, so equal entries keep
     * their listing order; the returned list is fixed-size.
     */
    public static List sortEntries(List listed, boolean showHidden, int sortOrder) {
        Comparator comparator = new FileComparator((byte) 0);
        if (sortOrder != 1) {
            if (sortOrder == 2) {
                comparator = IoUtils.chain(new FileComparator((byte) 3), comparator);
            }
        } else {
            comparator = IoUtils.chain(new FileComparator((byte) 2), comparator);
        }
        if (!showHidden) {
            ArrayList visible = new ArrayList<>();
            Iterator iterator = listed.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (!StringUtils.hasPrefix(((ListItem) item).entry.name, ".")) {
                    visible.add(item);
                }
            }
            listed = visible;
        }
        ChainedComparator ordering = IoUtils.chain(new FileComparator((byte) 1), comparator);
        // Zero or one item needs no sorting; the list is copied as is.
        if (listed.size() <= 1) {
            return IterableUtils.toList(listed);
        }
        Object[] items = listed.toArray(new Object[0]);
        if (items.length > 1) {
            Arrays.sort(items, ordering);
        }
        return Arrays.asList(items);
    }

    public static void listDirectory(FilesActivity activity, String path, boolean isCanonical, int flags) {
        // isCanonical true lists path as given, without REALPATH. Bit 2 marks the load as no retry
        // and bit 4 resolves the path through REALPATH whatever isCanonical says. Refresh passes 6
        // (2 | 4).
        boolean reportErrors = (flags & 2) == 0;
        if ((flags & 4) != 0) {
            isCanonical = false;
        }
        // Without a live session nothing is listed and no handler is called.
        SftpClient client = activity.getSession();
        if (client == null) {
            return;
        }
        // The preferences are read once here and given to both the task and the success handler,
        // so both see the same hidden and sort settings.
        boolean showHidden = activity.getPreferences().getBoolean("hidden", false);
        int sortOrder = activity.getPreferences().getInt("sort", 0);
        DirectoryListingTask task = new DirectoryListingTask();
        task.isCanonical = isCanonical;
        task.path = path;
        task.client = client;
        task.activity = activity;
        task.showHidden = showHidden;
        task.sortOrder = sortOrder;
        FilesLoadErrorHandler onFailure = new FilesLoadErrorHandler();
        onFailure.activity = activity;
        onFailure.retry = reportErrors;
        onFailure.path = path;
        ListingResultHandler onSuccess = new ListingResultHandler();
        onSuccess.activity = activity;
        onSuccess.showHidden = showHidden;
        onSuccess.sortOrder = sortOrder;
        activity.runInBackground(task, onFailure, onSuccess);
    }

    /**
     * Builds a child path; the root case avoids a double slash, so ("/", "etc") gives "/etc" and
     * ("/home/u", "a") gives "/home/u/a".
     */
    public static String joinPath(String parent, String name) {
        if (SshConfigUtils.equalsNullable(parent, "/")) {
            return "/" + name;
        }
        return parent + "/" + name;
    }

    /**
     * Deletes one remote entry with a single SFTP request: type 15 (RMDIR) for a directory, type
     * 13 (REMOVE) otherwise. Each request is sent while holding the client's monitor, so it is not
     * interleaved with another thread's use of the same client, and checkStatus examines the
     * reply; failures surface as IOException.
     */
    public static void deleteEntry(SftpClient client, SftpEntry entry, String directory) throws IOException {
        String path = joinPath(directory, entry.name);
        if (entry.attributes.isDirectory()) {
            synchronized (client) {
                PacketWriter packet = new PacketWriter(15);
                packet.writeUtf(path);
                SftpClient.checkStatus(client.send(packet));
            }
            return;
        }
        synchronized (client) {
            PacketWriter packet = new PacketWriter(13);
            packet.writeUtf(path);
            SftpClient.checkStatus(client.send(packet));
        }
    }

    /**
     * Hashes the local copy up to the size already uploaded and compares it with the
     * hash recorded for the interrupted upload.
     */
    public final boolean verifyPartialUpload(Uri uri, UploadRecord record, Transformer onProgress)
            throws IOException, NoSuchAlgorithmException {
        // A null stream means the local copy cannot be read, so the upload is not treated as
        // resumable.
        InputStream stream = getContentResolver().openInputStream(uri);
        if (stream == null) {
            return false;
        }
        HashingInputStream in = new HashingInputStream(stream);
        boolean complete;
        try {
            // Reads in 64 KiB chunks but never past record.sent: with sent = 100000 the reads ask
            // for 65536, then at most 34464 bytes. A short read only makes the loop run again,
            // since position is taken from bytesRead each time.
            byte[] buffer = new byte[65536];
            while (true) {
                long position = in.bytesRead;
                long offset = record.sent;
                if (position >= offset) {
                    complete = true;
                    break;
                }
                // End of stream before sent bytes means the local copy is now shorter than what
                // was uploaded, so the check fails.
                if (in.read(buffer, 0, (int) Math.min(65536L, offset - position)) < 0) {
                    complete = false;
                    break;
                }
                // onProgress gets the byte count so far; a false answer aborts with
                // CancelledException.
                if (!(Boolean) onProgress.transform(in.bytesRead)) {
                    throw new CancelledException();
                }
            }
        } catch (Throwable e) {
            // Rethrows the original error after closing the stream, with closeResource given that
            // error.
            try {
                throw e;
            } finally {
                SshConfigUtils.closeResource(in, e);
            }
        }
        in.close();
        // The digest covers exactly the first sent bytes, so it matches only if that part of the
        // local file is unchanged since the upload recorded its SHA-256.
        return complete && in.digestString().equals(record.sha256);
    }

    @Override
    public final void onSessionUpdated() {}

    /**
     * Reacts to a change in the service's session list: if this session is no longer listed the
     * screen closes; if it is listed but dead, selection ends, the list empties, the not-connected
     * status and the terminal show, any parked picker result is handled, and SessionHelper.handle
     * gets the session.
     */
    @Override
    public final void onSessionsChanged() {
        SshSession session = this.session;
        if (session != null) {
            SessionService service = this.serviceConnection.service;
            if (service != null) {
                ArrayList sessions = service.sessions;
                if (sessions != null) {
                    if (!sessions.contains(session)) {
                        finish();
                        return;
                    }
                    if (!session.alive) {
                        finishActionMode();
                        this.statusView.setText(R.string.files_not_connected);
                        List empty = EmptyList.INSTANCE;
                        this.entries = empty;
                        this.visibleEntries = empty;
                        PairListAdapter adapter = (PairListAdapter) this.adapterHolder.get();
                        adapter.items = empty;
                        adapter.notifyDataSetChanged();
                        setTerminalVisible(true);
                        handlePendingResult();
                        SessionHelper.handle(this, new VaultPaths(this), session);
                    }
                }
            }
        }
    }

    @Override
    public final void onScreenUpdated() {
        // Redraws the terminal view on the next frame.
        this.terminal.invalidate();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides non-system overlay windows while this window is shown.
        getWindow().setHideOverlayWindows(true);
        setContentView(R.layout.activity_files);
        View root = findViewById(R.id.root);
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        this.fileList = (ListView) findViewById(R.id.files);
        TextView path = this.pathView = (TextView) findViewById(R.id.path);
        PathClickListener pathListener = new PathClickListener((byte) 0);
        pathListener.activity = this;
        path.setOnClickListener(pathListener);
        this.statusView = (TextView) findViewById(R.id.status);
        TerminalView terminal = this.terminal = (TerminalView) findViewById(R.id.terminal);
        FilesActionTask action = new FilesActionTask((byte) 0);
        action.activity = this;
        terminal.setOnCloseRequest(action);
        this.terminal.setSavesSize(false);
        this.fileList.setAdapter((PairListAdapter) this.adapterHolder.get());
        this.fileList.setEmptyView(this.statusView);
        ListItemClickListener listener = new ListItemClickListener((byte) 0);
        listener.activity = this;
        this.fileList.setOnItemClickListener(listener);
        // Mode 3 is CHOICE_MODE_MULTIPLE_MODAL: a long press starts an action mode handled by
        // multiChoiceListener.
        this.fileList.setChoiceMode(3);
        this.fileList.setMultiChoiceModeListener(this.multiChoiceListener);
        // The list keeps no saved state of its own; only the four strings restored below survive
        // recreation.
        this.fileList.setSaveEnabled(false);
        // Picker targets are restored too, because the activity may be recreated while a document
        // picker is in front.
        this.currentPath = savedInstanceState != null ? savedInstanceState.getString("path") : null;
        this.homePath = savedInstanceState != null ? savedInstanceState.getString("home") : null;
        this.downloadPath = savedInstanceState != null ? savedInstanceState.getString("download") : null;
        this.uploadPath = savedInstanceState != null ? savedInstanceState.getString("upload") : null;
        OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
        BackNavigationCallback backListener = new BackNavigationCallback((byte) 0);
        backListener.target = this;
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backListener);
        this.serviceConnection.bind();
    }

    /**
     * Sorts the current listing again after a preference change, in the background; the result
     * handler also receives the list that was sorted. An empty listing needs no work.
     */
    public final void resortEntries() {
        List unsorted = this.entries;
        if (unsorted.isEmpty()) {
            return;
        }
        boolean hidden = getPreferences().getBoolean("hidden", false);
        int order = getPreferences().getInt("sort", 0);
        ListingSorter sorter = new ListingSorter();
        sorter.entries = unsorted;
        sorter.showHidden = hidden;
        sorter.sortOrder = order;
        ConfigTask task = new ConfigTask((byte) 2);
        task.first = this;
        task.second = unsorted;
        runTask(this, sorter, task);
    }

    @Override
    public final void onResume() {
        super.onResume();
        SshSession session = this.session;
        if (session != null) {
            // Makes this activity the session's channel; onStop and onDestroy clear it only if it
            // still points here, so a newer owner is left alone.
            session.channel = this;
            this.terminal.resume();
            this.terminal.invalidate();
        }
    }

    public final void setTerminalVisible(boolean visible) {
        // Hiding the terminal also hides the keyboard it may have opened.
        this.terminal.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // A shown terminal is resumed so it picks up again.
            this.terminal.resume();
        }
        if (!visible) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.ime());
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode -1 is RESULT_OK; results are taken only when every URI in the Intent is a
        // content URI.
        if (resultCode == -1 && data != null && SshConfigUtils.hasOnlyContentUris(this, data)) {
            if (getSession() != null) {
                handleActivityResult(requestCode, data);
                return;
            }
            // No live session yet: the result is parked until a session exists or is found dead.
            this.pendingResult = new Pair(requestCode, data);
            SshSession session = this.session;
            if (session != null && !session.alive) {
                // A dead session will not come back here, so the parked result is handled at once.
                handlePendingResult();
            }
        } else if (requestCode == 3) {
            // A cancelled multi-file download forgets the chosen paths.
            this.selectedPaths = null;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedPaths is not written, so a multi-file download started before recreation asks
        // the user to select again.
        outState.putString("path", this.currentPath);
        outState.putString("home", this.homePath);
        outState.putString("download", this.downloadPath);
        outState.putString("upload", this.uploadPath);
    }

    /**
     * Drops the parked result; only a save-picker result (request 1) carrying a URI goes on, as a
     * TaskRunnable with that URI queued on the executor. Results for other request codes are
     * discarded.
     */
    public final void handlePendingResult() {
        Pair result = this.pendingResult;
        if (result != null) {
            int requestCode = ((Number) result.first).intValue();
            Intent data = (Intent) result.second;
            this.pendingResult = null;
            Uri uri = data.getData();
            if (uri != null && requestCode == 1) {
                TaskRunnable task = new TaskRunnable((byte) 0);
                task.target = this;
                task.argument = uri;
                this.executor.execute(task);
            }
        }
    }

    public final void handleActivityResult(int requestCode, Intent intent) {
        // Request 1 is the save picker: downloadPath is consumed and a fresh download starts with
        // no resume entry.
        if (requestCode == 1) {
            String remotePath = this.downloadPath;
            if (remotePath != null) {
                Uri data = intent.getData();
                if (data != null) {
                    this.downloadPath = null;
                    startDownload(remotePath, data, null);
                }
            }
        } else if (requestCode == 2) {
            String directory = this.uploadPath;
            if (directory == null) {
                return;
            }
            // Cleared before the URIs are checked, so an empty pick also ends this upload request.
            this.uploadPath = null;
            ClipData clip = intent.getClipData();
            List uris;
            // A multi-select result carries ClipData; a single pick comes only in getData.
            if (clip != null) {
                IntProgression range = SshConfigUtils.intRangeUntil(0, clip.getItemCount());
                ArrayList collected = new ArrayList<>(IterableUtils.sizeOrDefault(range));
                uris = collected;
                Iterator iterator = range.iterator();
                while (true) {
                    IntRangeIterator indices = (IntRangeIterator) iterator;
                    if (!indices.more) {
                        break;
                    }
                    collected.add(clip.getItemAt(indices.nextInt()).getUri());
                }
            } else {
                Uri data = intent.getData();
                uris = data != null ? SshConfigUtils.listOf(data) : EmptyList.INSTANCE;
            }
            if (uris.isEmpty()) {
                return;
            }
            SftpClient ssh = getSession();
            if (ssh == null) {
                return;
            }
            // RenameRequest variant 2 gets the URIs and target folder, and KeyRenameRequest
            // variant 2 gets the same folder and URIs as the success handler.
            RenameRequest task = new RenameRequest((byte) 2);
            task.uris = uris;
            task.client = ssh;
            task.activity = this;
            task.directory = directory;
            KeyRenameRequest onDone = new KeyRenameRequest((byte) 2);
            onDone.activity = this;
            onDone.path = directory;
            onDone.uris = uris;
            runTask(this, task, onDone);
        } else if (requestCode == 3) {
            ArrayList paths = this.selectedPaths;
            if (paths == null) {
                // selectedPaths is not saved in onSaveInstanceState. After the activity is
                // recreated it is null, and the user must select again.
                String message = getString(R.string.select_again);
                SshConfigUtils.showToast(this, message);
                return;
            }
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            this.selectedPaths = null;
            SftpClient ssh = getSession();
            if (ssh == null) {
                return;
            }
            // The third argument matches the isWrite flag used later by discardTransfer: true here
            // because the copy writes to the chosen folder. The result tells the copier whether a
            // persistable grant was taken.
            boolean resumable = ResumeStore.takePermissions(this, KotlinUtils.listOf(uri), true);
            // The counters, error list and failure holder are shared between the copier and the
            // summary callback, so the summary reads what the copier recorded.
            Counter count = new Counter();
            Counter failures = new Counter();
            PacketReader errors = new PacketReader();
            Regex failure = new Regex();
            String title = getString(R.string.downloading_files);
            DocumentCopier copier = new DocumentCopier();
            copier.parentUri = uri;
            copier.paths = paths;
            copier.client = ssh;
            copier.skipped = failures;
            copier.activity = this;
            copier.copied = count;
            copier.errors = errors;
            copier.failure = failure;
            copier.permissionTaken = resumable;
            DownloadSummaryCallback callback = new DownloadSummaryCallback((byte) 3);
            callback.activity = this;
            callback.count = count;
            callback.failures = failures;
            callback.errors = errors;
            callback.failure = failure;
            showTransferDialog(title, copier, false, callback);
        }
    }

    /**
     * Downloads one remote file into uri, optionally resuming the saved entry; it stops without a
     * live session or when the saved transfer cannot be claimed.
     */
    public final void startDownload(String remotePath, Uri uri, DownloadSource entry) {
        SftpClient ssh = getSession();
        if (ssh != null) {
            String sessionName = getSessionName();
            if (ensureTransferActive(sessionName, entry)) {
                // The title uses the part after the last slash: "/var/log/app.log" gives
                // "app.log", and a path with no slash is used whole.
                int slash = StringUtils.lastIndexOf(remotePath, '/');
                String fileName = IoUtils.displayName(
                        slash == -1 ? remotePath : remotePath.substring(slash + 1, remotePath.length()));
                // Resuming needs both a session name and a persisted write grant; with no session
                // name takePermissions is never called.
                boolean resumable = sessionName != null && ResumeStore.takePermissions(this, KotlinUtils.listOf(uri), true);
                String title = getString(R.string.downloading, fileName);
                DownloadTask task = new DownloadTask((byte) 1);
                task.target = entry;
                task.host = this;
                task.uri = uri;
                task.source = ssh;
                task.sink = remotePath;
                task.label = sessionName;
                task.flag = resumable;
                UriCopyRequest callback = new UriCopyRequest((byte) 0);
                callback.target = this;
                callback.argument = fileName;
                showTransferDialog(title, task, false, callback);
            }
        }
    }

    /**
     * Returns the argument after the last "-s" in the session's launch arguments, for example
     * "work" in [..., "-s", "work"]; when "-s" is the last argument, getOrNull is given an index
     * past the end. No args or no "-s" gives null.
     */
    public final String getSessionName() {
        SshSession session = this.session;
        if (session != null) {
            List args = session.args;
            if (args != null) {
                int index = args.lastIndexOf("-s");
                if (index >= 0) {
                    index++;
                    return (String) IterableUtils.getOrNull(args, index);
                }
            }
        }
        return null;
    }

    /**
     * Claims the saved transfer for this session; fails with a message when it runs
     * elsewhere or was replaced.
     */
    public final boolean ensureTransferActive(String sessionName, IoUtils entry) {
        // With no session name or no saved entry there is nothing to claim, and the transfer goes
        // ahead.
        if (sessionName != null && entry != null) {
            Object lock = ResumeStore.LOCK;
            HashMap active;
            boolean claimed = false;
            synchronized (lock) {
                active = ResumeStore.pendingEntries;
                // Claims only when no transfer for this session is running and the stored entry's
                // JSON equals the given entry's JSON; the nested lock on the same object is
                // reentrant.
                if (!active.containsKey(sessionName)) {
                    boolean same;
                    synchronized (lock) {
                        IoUtils stored = ResumeStore.loadEntry(this, sessionName);
                        same = SshConfigUtils.equalsNullable(stored != null ? ResumeStore.toJson(stored) : null,
                                ResumeStore.toJson(entry));
                    }
                    if (same && active.put(sessionName, ResumeStore.toJson(entry)) == null) {
                        claimed = true;
                    }
                }
            }
            // Explains the refusal: resume_elsewhere while another transfer for this session is
            // registered, resume_gone when the stored entry changed or was removed.
            if (!claimed) {
                int messageId;
                synchronized (lock) {
                    messageId = active.containsKey(sessionName) ? R.string.resume_elsewhere : R.string.resume_gone;
                }
                String message = getString(messageId);
                SshConfigUtils.showToast(this, message);
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a modal progress dialog and runs copier in the background. The bar's maximum of 1000
     * gives steps of a tenth of a percent, estimatedTotal starts at -1 for unknown, and cancelled
     * is the flag the job and the cancel button share.
     */
    public final void showTransferDialog(String taskName, FileCopyStep copier, boolean rawValues, Task callback) {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setMax(1000);
        TextView status = new TextView(this);
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicLong estimatedTotal = new AtomicLong(-1L);
        SshSession session = this.session;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(taskName)
                .setView(SshConfigUtils.createVerticalLayout(this, bar, status)).setNegativeButton(R.string.cancel, null)
                .setCancelable(false);
        CancelListener cancelListener = new CancelListener();
        cancelListener.activity = this;
        // Back and outside touches cannot cancel it, so the cancel button is the only user way
        // out.
        AlertDialog dialog = builder.setOnCancelListener(cancelListener).show();
        dialog.setCanceledOnTouchOutside(false);
        View cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        ConfirmClickListener listener = new ConfirmClickListener();
        listener.cancelled = cancelled;
        listener.dialog = dialog;
        // Replacing the button's listener stops AlertDialog from dismissing on its own;
        // ConfirmClickListener gets the cancelled flag and the dialog.
        cancelButton.setOnClickListener(listener);
        this.activeDialog = dialog;
        LongBox lastUpdate = new LongBox();
        TransferJob job = new TransferJob((byte) 1);
        job.copier = copier;
        job.lastUpdate = lastUpdate;
        job.total = estimatedTotal;
        job.activity = this;
        job.cancelled = cancelled;
        job.progressBar = bar;
        job.statusView = status;
        job.rawValues = rawValues;
        job.session = session;
        ConfigTask config = new ConfigTask((byte) 3);
        config.first = dialog;
        config.second = callback;
        // ConfigTask variant 3 receives the dialog and the caller's callback as the job's success
        // handler.
        runTask(this, job, config);
        DialogShowTask task = new DialogShowTask((byte) 0);
        task.activity = this;
        task.dialog = dialog;
        // Queued after the job on the same single thread, so this task runs only once the transfer
        // job has finished.
        this.executor.execute(task);
    }

    /**
     * Uploads the picked URIs into directory under names; a resume entry's index gives how many
     * files are already done, so both the title and the uploader start after them.
     */
    public final void startUpload(List uris, List names, String directory, Set existing, UploadRecord entry) {
        SftpClient ssh = getSession();
        if (ssh != null) {
            String sessionName = getSessionName();
            if (ensureTransferActive(sessionName, entry)) {
                int skipped;
                if (entry != null) {
                    skipped = entry.index;
                } else {
                    skipped = 0;
                }
                // false requests read access, matching the isWrite flag for uploads.
                boolean resumable = sessionName != null && ResumeStore.takePermissions(this, uris, false);
                String title = getString(R.string.uploading,
                        IterableUtils.joinToString(IterableUtils.drop(names, skipped), ", ", null, null, 62));
                DocumentUploader upload = new DocumentUploader();
                upload.startIndex = skipped;
                upload.uris = uris;
                upload.activity = this;
                upload.directory = directory;
                upload.names = names;
                upload.sessionName = sessionName;
                upload.resumeEntry = entry;
                upload.resumable = resumable;
                upload.writer = ssh;
                upload.overwriteNames = existing;
                showTransferDialog(title, upload, false, new ActivityTask((byte) 1));
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.started = true;
    }

    @Override
    public final void onStop() {
        this.started = false;
        SshSession session = this.session;
        // Leaves the channel alone if another activity has already taken it.
        if (session != null && session.channel == this) {
            session.channel = null;
        }
        super.onStop();
    }

    /**
     * Offers to resume a saved transfer for this session, at most once per instance, skipping it
     * when there is no session name, a transfer for the name is already running, or nothing is
     * stored.
     */
    public final void resumePendingTransfer() {
        if (!this.resumeChecked) {
            this.resumeChecked = true;
            String sessionName = getSessionName();
            if (sessionName == null) {
                return;
            }
            boolean running;
            synchronized (ResumeStore.LOCK) {
                running = ResumeStore.pendingEntries.containsKey(sessionName);
            }
            if (running) {
                return;
            }
            IoUtils resume = ResumeStore.loadEntry(this, sessionName);
            if (resume == null) {
                return;
            }
            String message;
            if (resume instanceof DownloadSource) {
                String remotePath = ((DownloadSource) resume).remotePath;
                int slash = StringUtils.lastIndexOf(remotePath, '/');
                // The download message shows the file name after the last slash of the remote
                // path.
                message = getString(R.string.resume_download,
                        IoUtils.displayName(slash != -1 ? remotePath.substring(slash + 1, remotePath.length()) : remotePath));
            } else {
                if (!(resume instanceof UploadRecord)) {
                    throw new UnsupportedEntryException();
                }
                // The upload message lists only the names after those already done.
                Object[] args = new Object[1];
                UploadRecord upload = (UploadRecord) resume;
                args[0] = IterableUtils.joinToString(IterableUtils.drop(upload.names, upload.index), ", ", null,
                        new ShellCommands((byte) 3), 30);
                message = getString(R.string.resume_upload, args);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.resume_title)
                    .setMessage(message);
            ResumeClickListener resumeListener = new ResumeClickListener((byte) 0);
            resumeListener.record = resume;
            resumeListener.activity = this;
            AlertDialog.Builder withResume = builder.setPositiveButton(R.string.resume, resumeListener);
            ActionClickListener discardListener = new ActionClickListener((byte) 0);
            discardListener.activity = this;
            discardListener.text = sessionName;
            discardListener.target = resume;
            // Resume and Discard get listeners holding the entry, with the session name for
            // Discard; Later only closes the dialog.
            withResume.setNegativeButton(R.string.discard, discardListener).setNeutralButton(R.string.later, null)
                    .show();
        }
    }

    /**
     * Opens the partly downloaded local file for appending and returns the stream with the byte
     * offset to continue from, or null to start again. Only 1 <= localSize <= remoteSize is tried;
     * with localSize 4096, remoteSize 10000 and a file still 4096 bytes long with the recorded
     * modification time, the result is the stream and 4096.
     */
    public final Pair openResumeStream(DownloadSource entry) throws IOException {
        long offset = entry.localSize;
        if (offset >= 1L && offset <= entry.remoteSize) {
            AssetFileDescriptor descriptor;
            long end;
            try {
                // Mode "wa" opens for writing in append mode, so new bytes follow the existing
                // ones.
                descriptor = getContentResolver().openAssetFileDescriptor(entry.localUri, "wa");
                if (descriptor == null) {
                    return null;
                }
                end = -1L;
            } catch (Exception e) {
                // A missing file only means there is nothing to resume; any other failure
                // propagates.
                if (!KotlinUtils.isMissing(e)) {
                    throw e;
                }
                return null;
            }
            try {
                // The file's stat must still equal the recorded size and modification time before
                // its end is measured.
                if (SshConfigUtils.equalsNullable(SshConfigUtils.statDescriptor(descriptor), new Pair(offset, entry.localModified))) {
                    end = Os.lseek(descriptor.getFileDescriptor(), 0L, OsConstants.SEEK_END);
                }
            } catch (ErrnoException e) {
                // An unknown end leaves the file unused below.
            }
            // A changed file or an unknown end gives up the resume and releases the descriptor.
            if (end != offset) {
                descriptor.close();
                return null;
            }
            return new Pair(descriptor.createOutputStream(), offset);
        }
        return null;
    }

    @Override
    public final void onDestroy() {
        Dialog dialog = this.activeDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        SshSession session = this.session;
        // A retained session leaves destroyed false.
        if (session == null || !session.retained) {
            this.destroyed = true;
        }
        session = this.session;
        if (session != null) {
            if (session.channel == this) {
                session.channel = null;
            }
            // Only a real finish removes the session from the service; a configuration change
            // keeps it.
            if (isFinishing()) {
                SessionService service = this.serviceConnection.service;
                if (service != null) {
                    service.removeSession(session);
                }
            }
        }
        SessionService service = this.serviceConnection.service;
        if (service != null) {
            service.listeners.remove(this);
        }
        ServiceBinder binder = this.serviceConnection;
        binder.context.unbindService(binder);
        binder.service = null;
        // Queued jobs may still run, but no new ones are accepted.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 8 match the cases in onOptionsItemSelected; showAsAction 1 is
        // SHOW_AS_ACTION_IF_ROOM, and the second add argument sets the order.
        menu.add(0, 1, 0, R.string.upload).setIcon(R.drawable.ic_upload).setShowAsAction(1);
        menu.add(0, 2, 1, R.string.new_folder).setIcon(R.drawable.ic_new_folder).setShowAsAction(1);
        menu.add(0, 6, 2, R.string.go_to);
        menu.add(0, 3, 2, R.string.refresh);
        menu.add(0, 8, 2, R.string.sort_by);
        menu.add(0, 7, 2, R.string.show_hidden).setCheckable(true)
                .setChecked(getPreferences().getBoolean("hidden", false));
        menu.add(0, 4, 3, R.string.show_terminal);
        menu.add(0, 5, 4, R.string.close_session);
        return true;
    }

    /**
     * Opens a popup with the actions for a single entry.
     */
    public final void showFileMenu(SftpEntry entry, String path, boolean showDownload) {
        if (path == null) {
            return;
        }
        // Actions and their labels are built in the same order, so the index ChoiceClickListener
        // receives picks the matching pair.
        ArrayList actions = new ArrayList<>();
        if (showDownload) {
            Integer label = R.string.download;
            FileMenuListener listener = new FileMenuListener((byte) 0);
            listener.activity = this;
            listener.entry = entry;
            listener.directory = path;
            actions.add(new Pair(label, listener));
        }
        Integer renameLabel = R.string.rename;
        FileMenuListener renameListener = new FileMenuListener((byte) 1);
        renameListener.activity = this;
        renameListener.entry = entry;
        renameListener.directory = path;
        actions.add(new Pair(renameLabel, renameListener));
        Integer deleteLabel = R.string.delete;
        FileMenuListener deleteListener = new FileMenuListener((byte) 2);
        deleteListener.activity = this;
        deleteListener.entry = entry;
        deleteListener.directory = path;
        actions.add(new Pair(deleteLabel, deleteListener));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(IoUtils.displayName(entry.name));
        ArrayList labels = new ArrayList<>(IterableUtils.sizeOrDefault(actions));
        int size = actions.size();
        int i = 0;
        while (i < size) {
            Object action = actions.get(i);
            i++;
            labels.add(getString(((Number) ((Pair) action).first).intValue()));
        }
        CharSequence[] items = (CharSequence[]) labels.toArray(new String[0]);
        ChoiceClickListener listener = new ChoiceClickListener((byte) 0);
        listener.items = actions;
        builder.setItems(items, listener).show();
    }

    /**
     * Null means not connected: no session, or a session that is no longer alive.
     */
    public final SftpClient getSession() {
        SshSession session = this.session;
        if (session != null) {
            if (!session.alive) {
                session = null;
            }
            if (session != null) {
                return session.sftp;
            }
        }
        return null;
    }

    public final void confirmDelete(SftpEntry entry, String directory) {
        if (getSession() == null) {
            return;
        }
        // The message names the entry and picks the folder or file wording.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(getString(
                entry.attributes.isDirectory() ? R.string.delete_folder : R.string.delete_file,
                IoUtils.displayName(entry.name)));
        ActionClickListener listener = new ActionClickListener((byte) 1);
        listener.activity = this;
        listener.target = entry;
        listener.text = directory;
        builder.setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Shows a sorted, filtered listing. Selection ends first because row positions change;
     * visibleEntries and the adapter rows are rebuilt in the same order, and the view scrolls to
     * the top.
     */
    public final void showEntries(List listed) {
        finishActionMode();
        ArrayList shown = new ArrayList<>(IterableUtils.sizeOrDefault(listed));
        Iterator iterator = listed.iterator();
        while (iterator.hasNext()) {
            shown.add(((ListItem) iterator.next()).entry);
        }
        this.visibleEntries = shown;
        // The status view is the list's empty view; it says only hidden entries exist when this
        // result is empty while the listing is not.
        this.statusView.setText(listed.isEmpty() && !this.entries.isEmpty()
                ? R.string.files_only_hidden : R.string.files_empty);
        PairListAdapter adapter = (PairListAdapter) this.adapterHolder.get();
        ArrayList items = new ArrayList<>(IterableUtils.sizeOrDefault(listed));
        for (ListItem item : (List<ListItem>) listed) {
            items.add(new Pair(item.label, item.details));
        }
        adapter.items = items;
        adapter.notifyDataSetChanged();
        this.fileList.setSelection(0);
    }

    public final void finishActionMode() {
        ActionMode mode = this.actionMode;
        if (mode != null) {
            mode.finish();
        }
        // Clears checked rows even when no action mode is active.
        this.fileList.clearChoices();
    }

    /**
     * Removes the saved transfer for this session if it still matches the given entry, then
     * releases the URI grants it held, with the same read or write flag.
     */
    public final void discardTransfer(String sessionName, IoUtils entry) {
        if (sessionName != null && entry != null) {
            IoUtils removed = ResumeStore.takeEntry(this, sessionName, entry, false);
            if (removed != null) {
                ResumeStore.releaseUnused(this, removed.getUris(), removed.isWrite());
            }
        }
    }

    /**
     * Failure handler for background jobs: a cancellation stays silent; a lost session also shows
     * not-connected and handles any parked picker result; every other error shows a toast with its
     * message.
     */
    public final void failed(Throwable e) {
        if (e instanceof CancelledException) {
            return;
        }
        if (getSession() == null) {
            this.statusView.setText(R.string.files_not_connected);
            handlePendingResult();
        }
        String message = getString(R.string.files_failed, e.getMessage());
        SshConfigUtils.showToast(this, message);
    }

    public final SharedPreferences getPreferences() {
        return (SharedPreferences) this.preferencesHolder.get();
    }

    /**
     * Joins the kept error lines with newlines, adding an "and N more" line when position is above
     * zero; two lines with position 3 gives both lines plus the plural text for 3.
     */
    public final String formatErrors(PacketReader errors) {
        int overflow = errors.position;
        return IterableUtils.joinToString(IterableUtils.plus((ArrayList) errors.buffer,
                overflow > 0 ? KotlinUtils.listOf(getResources().getQuantityString(R.plurals.and_more, overflow,
                        Integer.valueOf(overflow))) : EmptyList.INSTANCE), "\n", null, null, 62);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            if (getSession() != null) {
                String path = this.currentPath;
                if (path == null) {
                    return true;
                }
                // The target folder is remembered because the picker result comes back to
                // onActivityResult as request 2.
                this.uploadPath = path;
                Intent prompt = new Intent("android.intent.action.OPEN_DOCUMENT")
                        .addCategory("android.intent.category.OPENABLE").setType("*/*")
                        .putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                SshConfigUtils.startPicker(this, prompt, 2);
            }
            return true;
        case 2:
            if (getSession() == null) {
                return true;
            }
            String parent = this.currentPath;
            if (parent == null) {
                return true;
            }
            EditText text = SshConfigUtils.createSingleLineEditText(this, "");
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.new_folder)
                    .setView(SshConfigUtils.createVerticalLayout(this, text)).setPositiveButton(R.string.create, null)
                    .setNegativeButton(R.string.cancel, null).show();
            // The button gets its own listener so the dialog is not closed automatically;
            // DialogClickHandler receives the input, the dialog and the parent folder.
            View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            DialogClickHandler listener = new DialogClickHandler((byte) 0);
            listener.input = text;
            listener.owner = this;
            listener.dialog = dialog;
            listener.extra = parent;
            button.setOnClickListener(listener);
            return true;
        case 3:
            String path = this.currentPath;
            if (path != null) {
                // Flags 6 force REALPATH and set retry false on the listing handler.
                listDirectory(this, path, false, 6);
            }
            return true;
        case 4:
            // Visibility 0 is VISIBLE, so this toggles the terminal.
            setTerminalVisible(this.terminal.getVisibility() != 0);
            return true;
        case 5:
            finish();
            return true;
        case 6:
            promptGoTo();
            return true;
        case 7:
            // The toggled state is saved before the listing is sorted again, so resortEntries
            // reads the new value.
            item.setChecked(!item.isChecked());
            getPreferences().edit().putBoolean("hidden", item.isChecked()).apply();
            resortEntries();
            return true;
        case 8:
            String[] sortOptions = new String[] {getString(R.string.sort_name), getString(R.string.sort_size),
                    getString(R.string.sort_time)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.sort_by);
            int currentOrder = getPreferences().getInt("sort", 0);
            DialogClickListener sortListener = new DialogClickListener((byte) 0);
            sortListener.target = this;
            // The dialog preselects the stored sort index, which matches the option order name,
            // size, time.
            builder.setSingleChoiceItems(sortOptions, currentOrder, sortListener).show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public final void pickSaveLocation(SftpEntry entry, String directory) {
        if (getSession() == null) {
            return;
        }
        String fileName = entry.name;
        // Set before the picker opens because the result comes back later as request 1.
        this.downloadPath = joinPath(directory, fileName);
        Intent save = new Intent("android.intent.action.CREATE_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE");
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        // The MIME type comes from the lowercased extension: "Photo.JPG" is looked up as "jpg",
        // while "Makefile" yields "" and unknown types fall back to application/octet-stream.
        int dot = StringUtils.lastIndexOf(fileName, '.');
        String extension = (dot == -1 ? "" : fileName.substring(dot + 1, fileName.length()))
                .toLowerCase(Locale.ROOT);
        String mimeType = mimeTypes.getMimeTypeFromExtension(extension);
        Intent request = save.setType(mimeType == null ? "application/octet-stream" : mimeType)
                .putExtra("android.intent.extra.TITLE", IoUtils.displayName(fileName));
        SshConfigUtils.startPicker(this, request, 1);
    }

    public final void promptGoTo() {
        if (getSession() == null) {
            return;
        }
        String path = this.currentPath;
        if (path == null) {
            return;
        }
        String currentPathName = IoUtils.displayName(path);
        // The field starts with the display form of the current path; the listener gets that text
        // and the raw path.
        EditText input = SshConfigUtils.createSingleLineEditText(this, currentPathName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.go_to)
                .setView(SshConfigUtils.createVerticalLayout(this, input));
        GoToClickListener listener = new GoToClickListener((byte) 0);
        listener.input = input;
        listener.initialText = currentPathName;
        listener.path = path;
        listener.activity = this;
        builder.setPositiveButton(R.string.go, listener).setNegativeButton(R.string.cancel, null).show();
    }

    public final void showRename(SftpEntry entry, String directory) {
        if (getSession() == null) {
            return;
        }
        String oldName = IoUtils.displayName(entry.name);
        EditText text = SshConfigUtils.createSingleLineEditText(this, oldName);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.rename)
                .setView(SshConfigUtils.createVerticalLayout(this, text)).setPositiveButton(R.string.rename, null)
                .setNegativeButton(R.string.cancel, null).show();
        // As with new folder, the custom listener keeps AlertDialog from dismissing on its own;
        // RenameClickListener receives the input, the old display name and the entry with its
        // folder.
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        RenameClickListener listener = new RenameClickListener();
        listener.nameInput = text;
        listener.originalName = oldName;
        listener.dialog = dialog;
        listener.activity = this;
        listener.entry = entry;
        listener.directory = directory;
        button.setOnClickListener(listener);
    }

    /**
     * Queues task as a BackgroundJob on the single executor thread, along with both handlers and
     * this activity.
     */
    public final void runInBackground(Task task, Transformer onFailure, Transformer onSuccess) {
        BackgroundJob job = new BackgroundJob((byte) 0);
        job.task = task;
        job.activity = this;
        job.onSuccess = onSuccess;
        job.onFailure = onFailure;
        this.executor.execute(job);
    }
}
