package unnamed;

import android.content.Context;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;

/**
 * kind 0 reports the ssh version and licenses, kind 1 loads entries, and any other kind cancels a
 * resume entry.
 */
public final class StartupTask implements Task {
    public MainActivity activity;
    public String name;
    public final byte kind;

    @Override
    public Object execute() {
        switch (kind) {
            case 0: return __FUN_run_0();
            case 1: return __FUN_run_1();
            default: return __FUN_run_2();
        }
    }

private Object __FUN_run_0() {
        MainActivity c=this.activity;
        String deviceId=this.name;
        String message;
        try{
            VaultPaths paths=c.paths;
            // paths must be set before this runs. A null value never reaches exec.
            if(paths==null){
                KotlinUtils.throwNotInitialized("paths");
                throw null;
            }
            String binDir=paths.sshPath;
            // Runs "ssh -V" with the configured environment, with home as the working directory.
            // Its output becomes the message.
            List args=KotlinUtils.toList(new String[]{"ssh", "-V"});
            VaultPaths paths2=c.paths;
            if(paths2==null){
                KotlinUtils.throwNotInitialized("paths");
                throw null;
            }
            List shell=paths2.environment;
            String cwd=paths2.home.getPath();
            message=(String)AppUtils.runCommand(binDir,args,shell,cwd).first;
        }catch(Exception ex){
            // Only an IOException becomes a user message. Other exceptions propagate.
            if(!(ex instanceof IOException))
                throw ex;
            message=c.getString(R.string.start_failed,"ssh",ex.getMessage());
        }
        String licenses;
        try{
            String[] files=c.getAssets().list("licenses");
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
            ActivityCallback copier=new ActivityCallback((byte)1);
            copier.activity=c;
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
        ResultTask task=new ResultTask((byte)3);
        task.result=c;
        task.owner=deviceId;
        task.arg1=message;
        task.arg2=licenses;
        // Publishes the task fields before the handoff to the UI thread.
        VarHandle.storeStoreFence();
        c.runOnUiThread(task);
        return Unit.INSTANCE;
    }

private Object __FUN_run_1() {
        MainActivity c=this.activity;
        String deviceId=this.name;
        Regex error=new Regex();
        List result;
        try{
            VaultPaths paths=c.paths;
            if(paths==null){
                KotlinUtils.throwNotInitialized("paths");
                throw null;
            }
            result=SshConfigHelper.expandHostNames(paths,VaultPaths.readConfigText(paths.home),deviceId);
        }catch(Exception ex){
            if(!(ex instanceof IOException))
                throw ex;
            // The UI task gets an empty list plus the message in the holder, so it can tell a
            // failure from no entries.
            error.value=ex.getMessage();
            result=EmptyList.INSTANCE;
        }
        ResultTask task=new ResultTask((byte)4);
        task.result=c;
        task.owner=deviceId;
        task.arg1=result;
        task.arg2=error;
        VarHandle.storeStoreFence();
        c.runOnUiThread(task);
        return Unit.INSTANCE;
    }

private Object __FUN_run_2() {
        Context c=this.activity;
        String uuid=this.name;
        Context appCtx=c.getApplicationContext();
        // Uses the application context, so the activity is not held by the store call.
        ResumeStore.cancelEntry(appCtx,uuid,null);
        return Unit.INSTANCE;
    }

public StartupTask(byte kind) {
        this.kind=kind;
    }
}
