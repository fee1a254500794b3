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
    public final byte action;

    public FilesResultHandler(byte b) {
        this.action = b;
    }

    @Override
    public final Object transform(Object obj) {
        byte b = this.action;
        FilesActivity filesActivity = this.activity;
        switch (b) {
            case 0: {
                SessionService sessionService = (SessionService) obj;
                sessionService.getClass();
                sessionService.listeners.add(filesActivity);
                SshSession sessionState = sessionService.findSession(filesActivity.getIntent().getIntExtra("it.ixtaria.rassh.SESSION", -1), filesActivity.getIntent().getLongExtra("it.ixtaria.rassh.OPENED", -1L));
                if (sessionState == null || sessionState.pipeInput == null) {
                    filesActivity.handlePendingResult();
                    filesActivity.finish();
                } else {
                    filesActivity.session = sessionState;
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
                    if (sessionState.alive) {
                        if (sessionState.sftp != null) {
                            filesActivity.setTerminalVisible(false);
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
                                int iIntValue = ((Number) pair.first).intValue();
                                Intent intent = (Intent) pair.second;
                                filesActivity.pendingResult = null;
                                filesActivity.handleActivityResult(iIntValue, intent);
                            }
                            filesActivity.resumePendingTransfer();
                        } else {
                            TextView textView2 = filesActivity.statusView;
                            if (textView2 == null) {
                                SshConfigUtils.throwNotInitialized("status");
                                throw null;
                            }
                            textView2.setText(R.string.files_connecting);
                            filesActivity.setTerminalVisible(true);
                            ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = sessionState.pipeInput;
                            if (autoCloseInputStream != null) {
                                ParcelFileDescriptor.AutoCloseOutputStream autoCloseOutputStream = sessionState.pipeOutput;
                                if (autoCloseOutputStream != null) {
                                    boolean z = !sessionState.streamsClaimed;
                                    sessionState.streamsClaimed = true;
                                    SshConnectTask sshConnectTask = new SshConnectTask();
                                    sshConnectTask.connected = z;
                                    sshConnectTask.input = autoCloseInputStream;
                                    sshConnectTask.output = autoCloseOutputStream;
                                    sshConnectTask.session = sessionState;
                                    sshConnectTask.activity = filesActivity;
                                    VarHandle.storeStoreFence();
                                    FilesResultHandler filesResultHandler2 = new FilesResultHandler((byte) 1);
                                    filesResultHandler2.activity = filesActivity;
                                    VarHandle.storeStoreFence();
                                    FilesResultHandler filesResultHandler3 = new FilesResultHandler((byte) 2);
                                    filesResultHandler3.activity = filesActivity;
                                    VarHandle.storeStoreFence();
                                    filesActivity.runInBackground(sshConnectTask, filesResultHandler2, filesResultHandler3);
                                }
                            }
                        }
                    } else {
                        filesActivity.onSessionConnected();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Throwable th = (Throwable) obj;
                th.getClass();
                filesActivity.showError(th);
                if (!(th instanceof CancelledException)) {
                    TextView textView = filesActivity.statusView;
                    if (textView == null) {
                        SshConfigUtils.throwNotInitialized("status");
                        throw null;
                    }
                    textView.setText(filesActivity.getString(R.string.files_failed, th.getMessage()));
                }
                return Unit.INSTANCE;
            }
            default: {
                String str8 = (String) obj;
                str8.getClass();
                boolean z = true;
                filesActivity.homePath = str8;
                if (filesActivity.currentPath != null) {
                    z = false;
                }
                if (z) {
                    filesActivity.currentPath = str8;
                    TextView textView = filesActivity.pathView;
                    if (textView == null) {
                        SshConfigUtils.throwNotInitialized("pathView");
                        throw null;
                    }
                    textView.setText(AppUtils.displayPath(str8));
                }
                filesActivity.setTerminalVisible(false);
                String str9 = filesActivity.currentPath;
                FilesActivity.listDirectory(filesActivity, str9 != null ? str9 : str8, z, 2);
                Pair pair3 = filesActivity.pendingResult;
                if (pair3 != null) {
                    int iIntValue = ((Number) pair3.first).intValue();
                    Intent intent = (Intent) pair3.second;
                    filesActivity.pendingResult = null;
                    filesActivity.handleActivityResult(iIntValue, intent);
                }
                filesActivity.resumePendingTransfer();
                return Unit.INSTANCE;
            }
        }
    }
}
