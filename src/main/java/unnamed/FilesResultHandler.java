/*
 * Drives FilesActivity's attach-and-connect flow through three callback kinds that share the
 * activity's currentPath, homePath, pendingResult and status views. Kind 0 receives the bound
 * SessionService, registers the activity as a listener and looks up the session named by the
 * SESSION and OPENED intent extras. It then finishes, lists files over an open SFTP channel, or
 * runs an SshConnectTask in the background with a kind 1 handler for the Throwable and a kind 2
 * handler for the returned home path. Kind 2 ends like the open-SFTP path: list, replay any stored
 * activity result, resume a pending transfer.
 */
package unnamed;

import android.app.ActionBar;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;
import it.ixtaria.rassh.SessionService;
import it.ixtaria.rassh.TerminalView;

import java.lang.invoke.VarHandle;

public final class FilesResultHandler implements Transformer {
    public FilesActivity activity;
    public final byte kind;

    public FilesResultHandler(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object obj) {
        FilesActivity filesActivity = this.activity;
        switch (this.kind) {
            case 0: {
                SessionService sessionService = (SessionService) obj;
                sessionService.getClass();
                sessionService.listeners.add(filesActivity);
                SshSession sessionState = sessionService.findSession(filesActivity.getIntent().getIntExtra("it.ixtaria.rassh.SESSION", -1), filesActivity.getIntent().getLongExtra("it.ixtaria.rassh.OPENED", -1L));
                // With no matching session, or one without its pipe input, any pending result is
                // handled first and then the activity finishes.
                if (sessionState == null || sessionState.pipeInput == null) {
                    filesActivity.handlePendingResult();
                    filesActivity.finish();
                } else {
                    filesActivity.session = sessionState;
                    // The session's channel is pointed at the activity only once it has started;
                    // otherwise only the session reference is stored.
                    if (filesActivity.started) {
                        sessionState.channel = filesActivity;
                    }
                    TerminalView terminalView = filesActivity.terminal;
                    if (terminalView == null) {
                        SshConfigUtils.throwNotInitialized("terminal");
                        throw null;
                    }
                    terminalView.setSession(sessionState);
                    ActionBar actionBar = filesActivity.getActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(sessionState.title);
                    }
                    // A dead session lists nothing; it only triggers onSessionsChanged.
                    if (sessionState.alive) {
                        if (sessionState.sftp != null) {
                            filesActivity.setTerminalVisible(false);
                            // The fallback order is currentPath, then homePath, then "."; a first
                            // visit before any home path is known lists ".".
                            String homePath = filesActivity.currentPath;
                            if (homePath == null) {
                                homePath = filesActivity.homePath;
                                if (homePath == null) {
                                    homePath = ".";
                                }
                            }
                            FilesActivity.listDirectory(filesActivity, homePath, false, 6);
                            Pair pair = filesActivity.pendingResult;
                            if (pair != null) {
                                int requestCode = ((Number) pair.first).intValue();
                                Intent intent = (Intent) pair.second;
                                // pendingResult is cleared before it is handled, so a stored
                                // result is replayed at most once.
                                filesActivity.pendingResult = null;
                                filesActivity.handleActivityResult(requestCode, intent);
                            }
                            filesActivity.resumePendingTransfer();
                        } else {
                            TextView statusView = filesActivity.statusView;
                            if (statusView == null) {
                                SshConfigUtils.throwNotInitialized("status");
                                throw null;
                            }
                            statusView.setText(R.string.files_connecting);
                            filesActivity.setTerminalVisible(true);
                            ParcelFileDescriptor.AutoCloseInputStream input = sessionState.pipeInput;
                            if (input != null) {
                                ParcelFileDescriptor.AutoCloseOutputStream output = sessionState.pipeOutput;
                                if (output != null) {
                                    // Only the first claimer gets connect true; the flag is set
                                    // either way, so a later attach for the same session builds
                                    // the task with connect false.
                                    boolean connect = !sessionState.streamsClaimed;
                                    sessionState.streamsClaimed = true;
                                    SshConnectTask sshConnectTask = new SshConnectTask();
                                    sshConnectTask.connect = connect;
                                    sshConnectTask.input = input;
                                    sshConnectTask.output = output;
                                    sshConnectTask.session = sessionState;
                                    sshConnectTask.activity = filesActivity;
                                    // Each fence orders the preceding field stores before the
                                    // objects are handed to runInBackground, which may use them on
                                    // another thread.
                                    VarHandle.storeStoreFence();
                                    FilesResultHandler onFailure = new FilesResultHandler((byte) 1);
                                    onFailure.activity = filesActivity;
                                    VarHandle.storeStoreFence();
                                    FilesResultHandler onSuccess = new FilesResultHandler((byte) 2);
                                    onSuccess.activity = filesActivity;
                                    VarHandle.storeStoreFence();
                                    filesActivity.runInBackground(sshConnectTask, onFailure, onSuccess);
                                }
                            }
                        }
                    } else {
                        filesActivity.onSessionsChanged();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Throwable error = (Throwable) obj;
                error.getClass();
                // failed runs for every error; the status line changes only when it isn't a
                // CancelledException, so a cancelled connect leaves the previous text.
                filesActivity.failed(error);
                if (!(error instanceof CancelledException)) {
                    TextView textView = filesActivity.statusView;
                    if (textView == null) {
                        SshConfigUtils.throwNotInitialized("status");
                        throw null;
                    }
                    textView.setText(filesActivity.getString(R.string.files_failed, error.getMessage()));
                }
                return Unit.INSTANCE;
            }
            default: {
                String homePath = (String) obj;
                homePath.getClass();
                // atHome stays true only when no currentPath exists yet; e.g. currentPath null and
                // home /home/u sets currentPath to /home/u and lists it with atHome true, while
                // currentPath /tmp keeps listing /tmp with atHome false.
                boolean atHome = true;
                filesActivity.homePath = homePath;
                if (filesActivity.currentPath != null) {
                    atHome = false;
                }
                if (atHome) {
                    filesActivity.currentPath = homePath;
                    TextView textView = filesActivity.pathView;
                    if (textView == null) {
                        SshConfigUtils.throwNotInitialized("pathView");
                        throw null;
                    }
                    textView.setText(IoUtils.displayName(homePath));
                }
                filesActivity.setTerminalVisible(false);
                String currentPath = filesActivity.currentPath;
                FilesActivity.listDirectory(filesActivity, currentPath != null ? currentPath : homePath, atHome, 2);
                // As in kind 0, the stored result is replayed only after listing starts and is
                // cleared before replay.
                Pair pending = filesActivity.pendingResult;
                if (pending != null) {
                    int requestCode = ((Number) pending.first).intValue();
                    Intent intent = (Intent) pending.second;
                    filesActivity.pendingResult = null;
                    filesActivity.handleActivityResult(requestCode, intent);
                }
                filesActivity.resumePendingTransfer();
                return Unit.INSTANCE;
            }
        }
    }
}
