/*
 * Runs the files screen's transfer jobs against the sshd under Robolectric. start prepares the
 * server, a uniquely named folder in the remote home, the folder behind FolderDocumentsProvider,
 * and a launched MainActivity. openFiles then reaches that remote folder through the host popup.
 * System pickers are stood in for by answering the activity's last result request with provider
 * URIs. Results are checked by reading the remote and document folders, dialogs, toasts and
 * ResumeStore entries. The resume cases kill the ssh process mid-transfer, reopen the screen and
 * answer its resume offer.
 */
package it.ixtaria.rassh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.FolderDocumentsProvider;
import unnamed.ResumeStore;
import unnamed.SftpEntry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 8 and 12 of the files screen: transfers, each from the launcher against the stubs' sshd. */
@RunWith(RobolectricTestRunner.class)
public class FilesTransfersTest {
    /**
     * Sixty seconds per wait, since these cases move tens of megabytes.
     */
    private static final long WAIT = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * A fresh remote folder per case, named with System.nanoTime so runs do not collide.
     */
    private File remote;
    private File docs;
    /**
     * The last resume offer answered, kept so later waits can look for dialogs newer than it.
     */
    private AlertDialog offer;

    @Before
    public void start() throws Exception {
        TestServer.setUp();
        remote = new File(System.getProperty("user.home"), "rassh-transfers-" + System.nanoTime());
        assertTrue(remote.mkdirs());
        docs = FolderDocumentsProvider.folder();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // Waits for a host row and the bound service before any case opens the popup.
        TestServer.idleUntil("host list", WAIT, () -> main.list.getCount() > 0 && main.serviceConnection.service != null);
    }

    @After
    public void clean() throws Exception {
        // Deleted through TestServer.run, which also removes whatever a transfer left in the
        // folder.
        TestServer.run("rm", "-rf", remote.getPath());
    }

    /** Host popup item 11 opens the files screen; then a tap on this test's folder in the home listing. */
    private FilesActivity openFiles() throws Exception {
        View root = main.getWindow().getDecorView();
        // The launcher is measured and laid out at 480 by 800, so row 0 has a view to long-press.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        assertTrue(main.list.getChildAt(0).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Popup item 11 starts the files screen; its intent is taken from the shadow and built
        // here.
        assertTrue(menu.getMenu().performIdentifierAction(11, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), intent.getComponent().getClassName());
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, intent).setup().visible().get();
        // Waits until the home listing includes this case's folder, then opens it by tapping.
        TestServer.idleUntil("home listing", WAIT, () -> files.visibleEntries != null && position(files, remote.getName()) >= 0);
        tap(files, remote.getName());
        TestServer.idleUntil("test folder", WAIT, () -> remote.getPath().equals(files.currentPath));
        return files;
    }

    /**
     * Index in visibleEntries, which tap uses as the list position; -1 when the name is absent.
     */
    private static int position(FilesActivity files, String name) {
        for (int i = 0; i < files.visibleEntries.size(); i++) {
            if (((SftpEntry) files.visibleEntries.get(i)).name.equals(name)) return i;
        }
        return -1;
    }

    private static void tap(FilesActivity files, String name) {
        int position = position(files, name);
        assertTrue(name, position >= 0);
        files.fileList.performItemClick(null, position, position);
    }

    private static AlertDialog dialogAfter(Dialog before) throws Exception {
        // Waits until the newest dialog is a different, non-null one.
        TestServer.idleUntil("a dialog", WAIT, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The transfer dialog, which the picker's answer shows at once. */
    private static AlertDialog shown(Dialog before) {
        // No wait: the transfer dialog must already be showing when the picker's answer returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker the activity started last with the document. */
    private static Intent pick(Activity activity, String action, Intent result) {
        // Takes the last activity started for a result and checks its action. It then delivers
        // RESULT_OK with the given intent and returns the request so extras can be checked.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return started.intent;
    }

    private void remoteFile(String name, byte[] data) throws Exception {
        Files.write(new File(remote, name).toPath(), data);
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Job 6: the file menu's Download saves one file to the created document, with progress shown. */
    @Test
    public void downloadOneFileToADocumentWithProgress() throws Exception {
        // 3 << 20 is 3 145 728 bytes.
        byte[] data = random(3 << 20);
        remoteFile("big.bin", data);
        FilesActivity files = openFiles();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(files, "big.bin");
        AlertDialog menu = dialogAfter(before);
        shadowOf(menu).clickOnItem(0);
        File doc = new File(docs, "big.bin");
        // The empty document is created first, as a create-document picker would leave it, before
        // the answer names it.
        assertTrue(doc.createNewFile());
        Intent request = pick(files, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(FolderDocumentsProvider.documentUri("big.bin")));
        // The picker's suggested title is the remote file's name.
        assertEquals("big.bin", request.getStringExtra(Intent.EXTRA_TITLE));
        AlertDialog progress = shown(menu);
        ProgressBar bar = find(progress.getWindow().getDecorView(), ProgressBar.class);
        TestServer.idleUntil("downloaded", WAIT, () -> toast().contains("big.bin"));
        assertArrayEquals(data, Files.readAllBytes(doc.toPath()));
        assertFalse(progress.isShowing());
        // The bar must have been determinate and moved past zero.
        assertFalse(bar.isIndeterminate());
        assertTrue(bar.getProgress() > 0);
        // The status text is the second child of the bar's parent and reads like "x of y".
        String status = String.valueOf(((TextView) ((ViewGroup) bar.getParent()).getChildAt(1)).getText());
        assertTrue(status, status.contains(" of "));
    }

    /** Job 7: several files selected, Download, a chosen folder; a folder is skipped, a file gone since is reported, the rest copied. */
    @Test
    public void downloadSeveralFilesToAChosenFolder() throws Exception {
        byte[] a = random(70000);
        byte[] b = "bee\n".getBytes(StandardCharsets.UTF_8);
        remoteFile("a.bin", a);
        remoteFile("b.txt", b);
        assertTrue(new File(remote, "sub").mkdir());
        remoteFile("gone.txt", b);
        File out = new File(docs, "out");
        assertTrue(out.mkdir());
        FilesActivity files = openFiles();
        for (String name : new String[] {"a.bin", "b.txt", "sub", "gone.txt"}) {
            files.fileList.setItemChecked(position(files, name), true);
        }
        assertNotNull(files.actionMode);
        // gone.txt is deleted after it was selected, so the download finds it missing.
        assertTrue(new File(remote, "gone.txt").delete());
        Dialog before = ShadowDialog.getLatestDialog();
        // Action item 4 is sent straight to the multi-choice listener.
        files.multiChoiceListener.onActionItemClicked(files.actionMode, files.actionMode.getMenu().findItem(4));
        AlertDialog confirm = dialogAfter(before);
        // The count includes the folder, even though it is skipped later.
        assertEquals("Download 4 files into a folder?", String.valueOf(shadowOf(confirm).getMessage()));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        pick(files, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(FolderDocumentsProvider.treeUri("out")));
        AlertDialog progress = shown(confirm);
        AlertDialog summary = dialogAfter(progress);
        String message = String.valueOf(shadowOf(summary).getMessage());
        // Only a.bin and b.txt are copied. gone.txt gets its own line after a blank line, and the
        // folder is neither copied nor reported.
        assertTrue(message, message.startsWith("2 files downloaded\n"));
        assertTrue(message, message.contains("\n\ngone.txt: "));
        assertArrayEquals(a, Files.readAllBytes(new File(out, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(out, "b.txt").toPath()));
        assertFalse(new File(out, "sub").exists());
    }

    /** Job 8: menu Upload, two documents picked; the one whose name exists is named before it is replaced. */
    @Test
    public void uploadFilesAskingBeforeReplacing() throws Exception {
        remoteFile("a.txt", "old".getBytes(StandardCharsets.UTF_8));
        byte[] b = random(200000);
        Files.write(new File(docs, "a.txt").toPath(), "new a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(docs, "b.bin").toPath(), b);
        FilesActivity files = openFiles();
        // Options item 1 starts the open-document picker for the upload.
        shadowOf(files).clickMenuItem(1);
        Intent result = new Intent();
        // Both documents travel as ClipData, the way a multi-select picker answers.
        ClipData clip = ClipData.newRawUri("", FolderDocumentsProvider.documentUri("a.txt"));
        clip.addItem(new ClipData.Item(FolderDocumentsProvider.documentUri("b.bin")));
        result.setClipData(clip);
        Dialog before = ShadowDialog.getLatestDialog();
        pick(files, Intent.ACTION_OPEN_DOCUMENT, result);
        AlertDialog confirm = dialogAfter(before);
        String message = String.valueOf(shadowOf(confirm).getMessage());
        // The message lists every picked name, then names the existing ones separately, and the
        // positive button becomes Replace.
        assertTrue(message, message.endsWith("a.txt\nb.bin\n\nThese exist and will be replaced:\na.txt"));
        assertEquals("Replace", String.valueOf(confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Waits until the listing shows b.bin, which appears once the upload has refreshed it.
        TestServer.idleUntil("uploaded", WAIT, () -> position(files, "b.bin") >= 0);
        assertEquals("new a", new String(Files.readAllBytes(new File(remote, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(b, Files.readAllBytes(new File(remote, "b.bin").toPath()));
    }

    /** Starts downloading the remote file into a new document of the same name; returns the transfer dialog. */
    private AlertDialog download(FilesActivity files, String name) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(files, name);
        AlertDialog menu = dialogAfter(before);
        shadowOf(menu).clickOnItem(0);
        assertTrue(new File(docs, name).createNewFile());
        pick(files, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(FolderDocumentsProvider.documentUri(name)));
        return shown(menu);
    }

    /** ssh dies as soon as the file grows; waits until the screen knows and the transfer has ended. */
    private void dropConnection(FilesActivity files, AlertDialog transfer, File growing) throws Exception {
        // Busy-waits on the real clock, without idling the looper, until the file has a byte or
        // WAIT runs out.
        long end = System.currentTimeMillis() + WAIT;
        while (growing.length() == 0 && System.currentTimeMillis() < end) Thread.onSpinWait();
        // Kills the ssh process outright, so the connection drops in the middle of the transfer.
        assertTrue(ProcessHandle.of(files.session.processInfo.pid).get().destroyForcibly());
        // Done once the screen has lost its session and the transfer dialog has closed.
        TestServer.idleUntil("the drop", WAIT, () -> files.getSession() == null && !transfer.isShowing());
    }

    /** Opens the files screen again and answers its offer to resume with the button. */
    private FilesActivity answerResume(int button, String message) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        FilesActivity files = openFiles();
        // Opening the screen again shows the resume offer for the interrupted transfer.
        offer = dialogAfter(before);
        assertEquals(message, String.valueOf(shadowOf(offer).getMessage()));
        click(offer, button);
        return files;
    }

    /**
     * Job 12: Cancel stops a download and deletes its partial document (nothing is kept to resume);
     * a download cut off by a dropped connection is offered again and resumed to the whole file;
     * another is discarded, which deletes its partial document.
     */
    @Test
    public void cancelTransferThenResumeOneAndDiscardAnother() throws Exception {
        // one.bin is 24 << 20 = 25 165 824 bytes.
        byte[] data = random(24 << 20);
        remoteFile("one.bin", data);
        try (RandomAccessFile file = new RandomAccessFile(new File(remote, "two.bin"), "rw")) {
            // two.bin is made 1 GiB with setLength, so its download is still running when Cancel
            // is pressed.
            file.setLength(1L << 30);
        }
        FilesActivity files = openFiles();
        AlertDialog dialog = download(files, "two.bin");
        TestServer.idleUntil("a partial download", WAIT, () -> new File(docs, "two.bin").length() > 0);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        TestServer.idleUntil("cancelled", WAIT, () -> !dialog.isShowing());
        assertFalse(new File(docs, "two.bin").exists());
        // A cancelled download leaves no resume entry for the host.
        assertNull(ResumeStore.loadEntry(files, TestServer.HOST));

        // The dropped download of one.bin leaves a resume entry.
        dropConnection(files, download(files, "one.bin"), new File(docs, "one.bin"));
        assertNotNull(ResumeStore.loadEntry(files, TestServer.HOST));
        // The remote file's first bytes change, its size and time stay: a resume keeps the local ones.
        File one = new File(remote, "one.bin");
        long modified = one.lastModified();
        try (RandomAccessFile file = new RandomAccessFile(one, "rw")) {
            file.write(new byte[16]);
        }
        // The old time is restored, so size and time match the interrupted transfer.
        assertTrue(one.setLastModified(modified));
        files = answerResume(AlertDialog.BUTTON_POSITIVE, "The download of one.bin was interrupted.");
        TestServer.idleUntil("resumed", WAIT, () -> toast().equals("Downloaded one.bin"));
        // The result equals the original data, first bytes included, so the resume kept the local
        // bytes and fetched only the rest.
        assertArrayEquals(data, Files.readAllBytes(new File(docs, "one.bin").toPath()));
        assertNull(ResumeStore.loadEntry(files, TestServer.HOST));

        dropConnection(files, download(files, "two.bin"), new File(docs, "two.bin"));
        files = answerResume(AlertDialog.BUTTON_NEGATIVE, "The download of two.bin was interrupted.");
        // Discarding the offer deletes the partial document and the entry.
        assertFalse(new File(docs, "two.bin").exists());
        assertNull(ResumeStore.loadEntry(files, TestServer.HOST));
    }

    /** An upload cut off by a dropped connection resumes at the remote file's size, not at its start. */
    @Test
    public void interruptedUploadResumesAtTheRemoteSize() throws Exception {
        byte[] data = random(24 << 20);
        Files.write(new File(docs, "up.bin").toPath(), data);
        File up = new File(remote, "up.bin");
        FilesActivity files = openFiles();
        shadowOf(files).clickMenuItem(1);
        Dialog before = ShadowDialog.getLatestDialog();
        pick(files, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(FolderDocumentsProvider.documentUri("up.bin")));
        AlertDialog confirm = dialogAfter(before);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog transfer = shown(confirm);
        dropConnection(files, transfer, up);
        // The remote file holds only part of the data when the connection drops.
        assertTrue(up.length() < data.length);
        try (RandomAccessFile file = new RandomAccessFile(up, "rw")) {
            // Zeroes the remote file's first 16 bytes. A resume that resent from the start would
            // overwrite them again.
            file.write(new byte[16]);
        }
        files = answerResume(AlertDialog.BUTTON_POSITIVE, "The upload of up.bin was interrupted.");
        // The resumed upload's dialog is the first dialog after the offer.
        AlertDialog resumed = dialogAfter(offer);
        TestServer.idleUntil("resumed upload", WAIT, () -> !resumed.isShowing());
        // The expected bytes get the same 16 zeros, since the resume continues from the remote
        // size and leaves the start alone.
        System.arraycopy(new byte[16], 0, data, 0, 16);
        assertArrayEquals(data, Files.readAllBytes(up.toPath()));
        assertNull(ResumeStore.loadEntry(files, TestServer.HOST));
    }

    /**
     * A resume whose partial document changed since is refused and leaves the document alone; a save
     * location picked after the connection dropped is deleted again while it is empty.
     */
    @Test
    public void changedPartialAndLatePick() throws Exception {
        remoteFile("one.bin", random(16 << 20));
        FilesActivity files = openFiles();
        dropConnection(files, download(files, "one.bin"), new File(docs, "one.bin"));
        // The partial document is replaced with other content before the resume is answered.
        Files.write(new File(docs, "one.bin").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        FilesActivity again = answerResume(AlertDialog.BUTTON_POSITIVE, "The download of one.bin was interrupted.");
        TestServer.idleUntil("refused", WAIT, () -> toast().equals("Failed: The local file changed since the transfer stopped"));
        // The refused resume leaves the changed document as it was and drops the entry.
        assertEquals("mine", new String(Files.readAllBytes(new File(docs, "one.bin").toPath()), StandardCharsets.UTF_8));
        assertNull(ResumeStore.loadEntry(again, TestServer.HOST));

        Dialog before = ShadowDialog.getLatestDialog();
        tap(again, "one.bin");
        shadowOf(dialogAfter(before)).clickOnItem(0);
        File late = new File(docs, "late.bin");
        assertTrue(late.createNewFile());
        // The connection is killed after Download started the save picker, before the picker is
        // answered.
        assertTrue(ProcessHandle.of(again.session.processInfo.pid).get().destroyForcibly());
        TestServer.idleUntil("the drop", WAIT, () -> again.getSession() == null);
        pick(again, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(FolderDocumentsProvider.documentUri("late.bin")));
        // The document picked after the drop is deleted again, since nothing was written to it.
        TestServer.idleUntil("empty document deleted", WAIT, () -> !late.exists());
    }
}
