/*
 * Bundles seven small jobs behind one Task: kind picks the method execute runs, and target and
 * argument carry that job's two inputs, cast to whatever that method expects. The jobs toast a
 * finished download, open a write stream for a document Uri, check whether an upload would
 * overwrite remote files, cancel a saved resume entry, stop a session once its activity is
 * destroyed, import a key file under a sanitized display name, and run a regex search. Checked
 * exceptions from any job leave execute unwrapped through sneakyThrow.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

import java.io.OutputStream;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UriCopyRequest implements Task {
    public Object target;
    public Object argument;
    /**
     * Values 0 to 5 select a named job; any other value falls through to the regex search.
     */
    public final byte kind;

    @Override
    public Object execute() {
        try {
            switch (kind) {
                case 0: return toastDownloaded();
                case 1: return openOutput();
                case 2: return wouldOverwrite();
                case 3: return cancelResume();
                case 4: return stopIfDestroyed();
                case 5: return importKeyFile();
                default: return findMatch();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword lets this branch end without a return
            // value.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

private Object toastDownloaded() throws Exception {
        FilesActivity activity=(FilesActivity)target;
        String file=(String)argument;
        String text=activity.getString(R.string.downloaded,new Object[]{file});
        KotlinUtils.showToast(activity,text);
        return Unit.INSTANCE;
    }

private Object openOutput() throws Exception {
        FilesActivity activity=(FilesActivity)target;
        Uri dest=(Uri)argument;
        // Mode "wt" opens the document for writing and truncates existing content, so a shorter
        // file leaves no old tail behind.
        OutputStream output=activity.getContentResolver().openOutputStream(dest,"wt");
        if(output==null){
            ShellCommands.ioError(activity.getString(R.string.error_cannot_open));
        }
        return output;
    }

    // True when the current remote file or any of the following ones would be overwritten.
private Object wouldOverwrite() throws Exception {
        UploadRecord entry=(UploadRecord)target;
        SftpClient client=(SftpClient)argument;
        List names=entry.names;
        String directory=entry.dir;
        int index=entry.index;
        // With no name at index, path stays null and only the names after index are checked.
        String name=(String)IterableUtils.getOrNull(names,index);
        String path=name!=null?FilesActivity.joinPath(directory,name):null;
        long limit=entry.length;
        long sent=entry.sent;
        // A negative length means no limit, so the expected size is just what was sent; otherwise
        // sent is capped at the limit, for example limit 3000000 and sent 5000000 give 3000000.
        long expectedSize=limit>=0L?Math.min(limit,sent):sent;
        if(path!=null){
            boolean found=true;
            try{
                // An SftpException with code 2 marks path as absent. Any other failure propagates.
                client.lstat(path);
            }catch(Exception ex){
                if(!(ex instanceof SftpException)||((SftpException)ex).code!=2)
                    throw ex;
                found=false;
            }
            if(found){
                // A path that vanishes between lstat and stat leaves size null, which counts as an
                // overwrite, as does a stat that reports no size.
                Long size=null;
                try{
                    size=client.stat(path).size;
                }catch(Exception ex){
                    if(!(ex instanceof SftpException)||((SftpException)ex).code!=2)
                        throw ex;
                }
                if(size==null){
                    return true;
                }
                long remoteSize=size.longValue();
                // The remote size must lie within 2 MiB below the expected size.
                if(expectedSize<0L||remoteSize>expectedSize||remoteSize<expectedSize-2097152L){
                    return true;
                }
            }
        }
        // The later names are checked together in one exists call, and a true result at any index
        // returns true.
        Iterable rest=IterableUtils.drop(names,index+1);
        ArrayList<String> following=new ArrayList<>(IterableUtils.sizeOrDefault(rest));
        for (String it : (Iterable<String>) rest){
            following.add(FilesActivity.joinPath(directory,it));
        }
        ArrayList exists=client.exists(following);
        for(int i=0;i<exists.size();i++){
            if((Boolean)exists.get(i)){
                return true;
            }
        }
        return false;
    }

private Object cancelResume() throws Exception {
        HostActivity activity=(HostActivity)target;
        String uuid=(String)argument;
        Context appCtx=activity.getApplicationContext();
        ResumeStore.cancelEntry(appCtx,uuid,null);
        return Unit.INSTANCE;
    }

private Object stopIfDestroyed() throws Exception {
        Activity activity=(Activity)target;
        SshSession session=(SshSession)argument;
        if(activity.isDestroyed()){
            // Nothing happens while the activity is alive; once it is destroyed, active is cleared
            // before the job is cancelled.
            session.active=false;
            SessionJob job=session.job;
            if(job!=null){
                job.cancel();
            }
        }
        return Unit.INSTANCE;
    }

private Object importKeyFile() throws Exception {
        KeysActivity activity=(KeysActivity)target;
        Uri imported=(Uri)argument;
        String displayName=null;
        try{
            // Only the display name column is requested, so index 0 below reads it.
            Cursor cursor=activity.getContentResolver().query(imported,new String[]{"_display_name"},null,null,null);
            if(cursor!=null){
                String sanitized=null;
                try{
                    if(cursor.moveToFirst()){
                        String rawName=cursor.getString(0);
                        if(rawName!=null){
                            // Replace every character that is not allowed in a file name with '_'.
                            ArrayList<Character> chars=new ArrayList<>(rawName.length());
                            for(int i=0;i<rawName.length();i++){
                                char ch=rawName.charAt(i);
                                if(!FileNames.ALLOWED_CHARS.contains(ch)){
                                    ch='_';
                                }
                                chars.add(Character.valueOf(ch));
                            }
                            // No separator is used, so the sanitized characters join back into one
                            // string of the original length.
                            sanitized=IterableUtils.joinToString(chars,"",null,null,62);
                        }
                    }
                }catch(Throwable ex){
                    // On failure the cursor is closed through closeResource together with the
                    // pending exception before rethrowing; the success path closes it directly.
                    SshConfigUtils.closeResource(cursor,ex);
                    throw ex;
                }
                cursor.close();
                displayName=sanitized;
            }
        }catch(Exception ex){
            // Expected failures from the lookup are swallowed, so the import continues under the
            // fallback name.
            if(!SshConfigUtils.isExpectedError(ex))
                throw ex;
        }
        String name=displayName!=null?displayName:"id_imported";
        ImportTask task = new ImportTask((byte)2);
        task.activity=activity;
        task.uri=imported;
        task.name=name;
        // The fence orders the task's field writes before the task is posted to the UI thread.
        VarHandle.storeStoreFence();
        activity.runOnUiThread(task);
        return Unit.INSTANCE;
    }

private Object findMatch() throws Exception {
        Regex pattern=(Regex)target;
        String text=(String)argument;
        Matcher matcher=((Pattern)pattern.value).matcher(text);
        // The search starts at index 0, and no match yields null rather than an empty match.
        if(!matcher.find(0)){
            return null;
        }else{
            return new RegexMatch(matcher,text);
        }
    }

public UriCopyRequest(byte kind) {
        this.kind=kind;
    }
}
