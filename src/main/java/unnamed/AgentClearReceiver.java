/*
 * Reacts to a broadcast by starting a thread named "agent-clear" that runs a kind-2 ServiceTask
 * holding the session service given at construction, so no work happens on the calling thread.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixtaria.rassh.SessionService;

import java.lang.invoke.VarHandle;

public final class AgentClearReceiver extends BroadcastReceiver {
	public final SessionService service;

	public AgentClearReceiver(SessionService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.getClass();
		intent.getClass();
		ServiceTask task = new ServiceTask((byte) 2);
		task.service = service;
		// The fence orders the store of service before the task is handed to another thread.
		VarHandle.storeStoreFence();
		IoUtils.startThread("agent-clear", task, 23);
	}
}
