/*
 * Runs one of three background jobs for the main screen, chosen by kind. The about and jump-user
 * jobs do their file and process work on the calling thread, then pack the results into a
 * ResultTask and post it with runOnUiThread. activity and name must be set before execute runs;
 * name is the dialog title for kind 0, the host for kind 1 and the entry name otherwise.
 * IOExceptions become messages the posted task can show, while other exceptions leave execute.
 */
package unnamed;

import android.content.Context;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;

/**
 * kind 0 reports the ssh version and licenses, kind 1 lists the hosts that jump through a host,
 * and any other kind cancels a resume entry.
 */
public final class HostListTask implements Task {
    /**
     * Set after construction; read by every kind.
     */
    public MainActivity activity;
    public String name;
    public final byte kind;

    @Override
    public Object execute() {
        switch (kind) {
            case 0: return showAbout();
            case 1: return findJumpUsers();
            default: return cancelResumeEntry();
        }
    }

private Object showAbout() {
        MainActivity activity=this.activity;
        String title=this.name;
        String message;
        try{
            VaultPaths paths=activity.paths;
            // paths must be set before this runs. A null value never reaches exec.
            if(paths==null){
                KotlinUtils.throwNotInitialized("paths");
                throw null;
            }
            String sshPath=paths.sshPath;
            // Runs "ssh -V" with the configured environment, with home as the working directory.
            // Its output becomes the message.
            List args=SshConfigUtils.listOf(new String[]{"ssh", "-V"});
            VaultPaths paths2=activity.paths;
            if(paths2==null){
                KotlinUtils.throwNotInitialized("paths");
                throw null;
            }
            List environment=paths2.environment;
            String cwd=paths2.home.getPath();
            message=(String)AppUtils.runCommand(sshPath,args,environment,cwd).first;
        }catch(Exception ex){
            // Only an IOException becomes a user message. Other exceptions propagate.
            if(!(ex instanceof IOException))
                throw ex;
            message=activity.getString(R.string.start_failed,"ssh",ex.getMessage());
        }
        String licenses;
        try{
            // Lists the file names in the assets' licenses folder.
            String[] files=activity.getAssets().list("licenses");
            // A null listing is treated as empty.
            Comparable[] sorted=(Comparable[])(files==null?new String[0]:files);
            if(sorted.length!=0){
                // Sorts a copy, so the array returned by the asset listing is left untouched.
                // Names sort alphabetically.
                sorted=Arrays.copyOf(sorted,sorted.length);
                if(sorted.length>1){
                    Arrays.sort(sorted);
                }
            }
            List list=Arrays.asList(sorted);
            // Each file name is turned into text by an ActivityCallback of kind 1 that holds the
            // activity.
            ActivityCallback copier=new ActivityCallback((byte)1);
            copier.activity=activity;
            VarHandle.storeStoreFence();
            // Each file name goes through the copier, and the results are separated by a blank
            // line.
            licenses=IterableUtils.joinToString(list,"\n\n",null,copier,30);
        }catch(IOException e){
            // A listing failure shows its message, or empty text when there is none.
            licenses=e.getMessage();
            if(licenses==null){
                licenses="";
            }
        }
        // Kind 3 receives the activity, the title, the ssh output or failure text, and the license
        // text.
        ResultTask task=new ResultTask((byte)3);
        task.result=activity;
        task.owner=title;
        task.arg1=message;
        task.arg2=licenses;
        // Publishes the task fields before the handoff to the UI thread.
        VarHandle.storeStoreFence();
        activity.runOnUiThread(task);
        return Unit.INSTANCE;
    }

/**
 * Reads the config text under home and asks SshConfigHelper which hosts jump through host.
 */
private Object findJumpUsers() {
        MainActivity activity=this.activity;
        String host=this.name;
        // Used only as a holder: its value field is set when the lookup fails.
        Regex error=new Regex();
        List result;
        try{
            VaultPaths paths=activity.paths;
            if(paths==null){
                KotlinUtils.throwNotInitialized("paths");
                throw null;
            }
            // A failed config read throws IOException and ends in the catch below.
            result=SshConfigHelper.hostsJumpingThrough(paths,VaultPaths.readConfigText(paths.home),host);
        }catch(Exception ex){
            if(!(ex instanceof IOException))
                throw ex;
            // The UI task gets an empty list plus the message in the holder, so it can tell a
            // failure from no entries.
            error.value=ex.getMessage();
            result=EmptyList.INSTANCE;
        }
        // Kind 4 receives the activity, the host, the list and the error holder, so arg1 and arg2
        // carry different types than in kind 3.
        ResultTask task=new ResultTask((byte)4);
        task.result=activity;
        task.owner=host;
        task.arg1=result;
        task.arg2=error;
        VarHandle.storeStoreFence();
        activity.runOnUiThread(task);
        return Unit.INSTANCE;
    }

/**
 * Unlike the other kinds, this posts nothing to the UI thread.
 */
private Object cancelResumeEntry() {
        Context context=this.activity;
        String name=this.name;
        Context appCtx=context.getApplicationContext();
        // Uses the application context, so the activity is not held by the store call.
        ResumeStore.cancelEntry(appCtx,name,null);
        return Unit.INSTANCE;
    }

/**
 * Only kind is set here; activity and name are assigned by the caller before execute.
 */
public HostListTask(byte kind) {
        this.kind=kind;
    }
}
