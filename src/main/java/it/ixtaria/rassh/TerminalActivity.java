/*
 * Shows one SSH session held by a bound SessionService in a terminal view, with menu actions to
 * paste, toggle the soft keyboard, pick another session or close the current one. The session to
 * show is named by an id and creation-time pair, taken from saved state or the launching intent.
 * attachService resolves that pair through the service, and switchSession installs the result,
 * finishing the activity when nothing is left to show. While the activity is started it sets
 * itself as the session's channel, and it clears that link on stop, on a switch and on destroy.
 * After attachService adds the activity to the service's listeners, onSessionUpdated and
 * onSessionsChanged redraw the view, retitle the bar or switch sessions.
 */
package it.ixtaria.rassh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.WindowInsets;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import unnamed.ActivityHolder;
import unnamed.ActivityListener;
import unnamed.SessionListener;
import unnamed.IterableUtils;
import unnamed.DeferredAction;
import unnamed.InsetsListener;
import unnamed.KotlinUtils;
import unnamed.SshConfigUtils;
import unnamed.VaultPaths;
import unnamed.ResumeClickListener;
import unnamed.ServiceBinder;
import unnamed.SessionHelper;
import unnamed.SshSession;

public final class TerminalActivity extends Activity implements SessionListener, ActivityListener {
	public static final int DEFAULT_FLAGS = 0;

	public TerminalView terminal;

	/**
	 * The value -1 means no session was requested. Until a session is attached these two fields
	 * hold the requested pair; after that, switchSession keeps them equal to the shown session's
	 * id and createdAt.
	 */
	public int sessionId = -1;
	public long sessionOpened = -1L;
	public SshSession session;
	/**
	 * True between onStart and onStop. switchSession claims the session's channel only while this
	 * is set; otherwise onResume claims it later.
	 */
	public boolean started;
	/**
	 * Uptime at which onSessionsChanged last switched sessions on its own. closeSession compares
	 * against it.
	 */
	public long lastTapTime;

	public final ServiceBinder serviceBinder;

	/**
	 * The binder is built here, before onCreate runs, so serviceBinder can be final. Binding
	 * itself starts only at the end of onCreate.
	 */
	public TerminalActivity() {
		var callback = new ActivityHolder((byte) 5);
		callback.activity = this;
		var binder = new ServiceBinder();
		binder.context = this;
		binder.callback = callback;
		serviceBinder = binder;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks Android to hide non-system overlay windows while this window is shown.
		getWindow().setHideOverlayWindows(true);
		setContentView(R.layout.activity_terminal);
		findViewById(R.id.root).setOnApplyWindowInsetsListener(new InsetsListener());
		setActionBar(findViewById(R.id.toolbar));
		terminal = findViewById(R.id.terminal);
		// The terminal and the extra-keys row each hold a reference to the other, so both setters
		// are needed.
		var keys = (ExtraKeysView)findViewById(R.id.keys);
		terminal.setExtraKeys(keys);
		keys.setTerminal(terminal);
		var closeRequest = new DeferredAction((byte) 3);
		closeRequest.target = this;
		terminal.setOnCloseRequest(closeRequest);

		// Saved state wins over the intent. A recreated activity therefore returns to the session
		// that was shown last, not the one it was first launched with.
		if (savedInstanceState != null) {
			sessionId = savedInstanceState.getInt("session", -1);
			sessionOpened = savedInstanceState.getLong("opened", -1L);
		} else {
			sessionId = getIntent().getIntExtra("it.ixtaria.rassh.SESSION", -1);
			sessionOpened = getIntent().getLongExtra("it.ixtaria.rassh.OPENED", -1L);
		}
		// Bound only after sessionId and sessionOpened are set, because attaching the service
		// looks them up.
		serviceBinder.bind();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 1 to 4 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 0, R.string.paste).setIcon(R.drawable.ic_paste).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, 2, 1, R.string.keyboard).setIcon(R.drawable.ic_keyboard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, 3, 2, R.string.sessions).setIcon(R.drawable.ic_sessions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, 4, 3, R.string.close_session).setIcon(R.drawable.ic_close_session).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the shown session's id and createdAt, the pair attachService passes to
		// findSession, so a recreated activity returns to it. Before any session is attached, the
		// requested values are kept.
		outState.putInt("session", session != null ? session.id : sessionId);
		outState.putLong("opened", session != null ? session.createdAt : sessionOpened);
	}

	// Adds the opening time when several sessions share the same title.
	public String sessionTitle(SshSession session) {
		var service = serviceBinder.service;
		// Without a bound service or its list there is nothing to compare, so the plain title is
		// used.
		if (service == null) return session.title;
		var sessions = service.sessions;
		if (sessions == null) return session.title;
		// The session itself is in the list, so the count is at least 1 for it. A sibling means 2
		// or more. Sessions without a user are matched by the title field instead.
		var sameUserCount = 0;
		if (session.user == null) {
			if (!sessions.isEmpty()) {
				for (var item : sessions) {
					if (item.user == null && SshConfigUtils.equalsNullable(item.title, session.title)
							&& ++sameUserCount < 0)
						throw new ArithmeticException("Count overflow has happened.");
				}
			}
		} else {
			if (!sessions.isEmpty()) {
				for (var item : sessions) {
					if (KotlinUtils.equalsNullable(item.user, session.user) && ++sameUserCount < 0)
						throw new ArithmeticException("Count overflow has happened.");
				}
			}
		}
		// For example, with two sessions for the same user the count is 2, so the label gets a
		// time: only the medium time if the session was opened today, or a short date plus medium
		// time for an earlier day.
		if (sameUserCount < 2) return session.title;
		var time = session.createdAt;
		var format = DateUtils.isToday(time) ?
				DateFormat.getTimeInstance(DateFormat.MEDIUM) :
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		return getString(
				R.string.session_label,
				session.title,
				format.format(new Date(time)));
	}

	public void switchSession(SshSession session) {
		// Selecting the shown session again does nothing. Null is let through so that the activity
		// finishes.
		if (session != null && session == this.session) return;
		// The old session's channel is released only if it still points here, so a screen that has
		// taken it over keeps it.
		if (this.session != null && this.session.channel == this)
			this.session.channel = null;
		this.session = session;
		terminal.setSession(session);
		if (session == null) {
			finish();
			return;
		}
		// While stopped the channel is left unset; onResume sets it.
		if (started) session.channel = this;
		// Keeps the pair current so onSaveInstanceState and a later attachService find this
		// session.
		sessionId = session.id;
		sessionOpened = session.createdAt;
		var bar = getActionBar();
		if (bar != null) bar.setTitle(sessionTitle(session));
		terminal.showKeyboard();
		if (!session.alive)
			SessionHelper.handle(this, new VaultPaths(this), session);
	}

	// Ignores a close request that arrives right after an automatic session switch.
	public void closeSession() {
		if (SystemClock.uptimeMillis() - lastTapTime < ViewConfiguration.getDoubleTapTimeout())
			return;
		var session = this.session;
		if (session == null) return;
		var service = serviceBinder.service;
		// No switch happens here. The shown session changes only when onSessionsChanged finds it
		// missing from the list.
		if (service != null) service.removeSession(session);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1 -> terminal.paste();
			case 2 -> {
				var insets = terminal.getWindowInsetsController();
				// Without an insets controller there is nothing to toggle, but the item still
				// counts as handled.
				if (insets == null) return true;
				var windowInsets = terminal.getRootWindowInsets();
				// Hides the input method if it is visible; otherwise asks the terminal to show it.
				if (windowInsets != null && windowInsets.isVisible(WindowInsets.Type.ime())) {
					insets.hide(WindowInsets.Type.ime());
				} else {
					terminal.showKeyboard();
				}
			}
			case 3 -> {
				var service = serviceBinder.service;
				if (service == null) return true;
				// The titles are built in the same sorted order as the sessions, so a dialog index
				// below the session count matches one session. The extra last entry is the
				// new-session item.
				Iterable<SshSession> sessions = IterableUtils.sorted(service.sessions);
				var titles = new ArrayList<String>();
				for (var session : sessions)
					titles.add(sessionTitle(session));
				titles.add(getString(R.string.new_session));
				var listener = new ResumeClickListener((byte) 3);
				listener.first = sessions;
				listener.second = this;
				new AlertDialog.Builder(this)
					.setTitle(R.string.sessions)
					.setItems(titles.toArray(new String[0]), listener)
					.show();
			}
			case 4 -> closeSession();
			default -> {
				return super.onOptionsItemSelected(item);
			}
		}
		// Every handled id consumes the event, including the early returns above.
		return true;
	}

	@Override public void onStart() {
		super.onStart();
		started = true;
	}

	@Override public void onResume() {
		super.onResume();
		var session = this.session;
		if (session == null) return;
		// Claims the session's channel each time the activity comes to the front.
		session.channel = this;
		var bar = getActionBar();
		if (bar != null) bar.setTitle(sessionTitle(session));
		// Resumes the terminal and forces a redraw in case the session changed while hidden.
		terminal.resume();
		terminal.invalidate();
		if (!session.alive)
			SessionHelper.handle(this, new VaultPaths(this), session);
	}

	@Override public void onStop() {
		// started is cleared first, so a switch made after this point does not claim the channel.
		started = false;
		if (session != null && session.channel == this)
			session.channel = null;
		super.onStop();
	}

	@Override public void onDestroy() {
		var session = this.session;
		if (session != null && session.channel == this) session.channel = null;
		var service = serviceBinder.service;
		// The activity stops listening and unbinds. Nulling the service makes later menu actions
		// and callbacks see no service.
		if (service != null) service.listeners.remove(this);
		serviceBinder.context.unbindService(serviceBinder);
		serviceBinder.service = null;
		super.onDestroy();
	}

	@Override public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes getIntent return the new one. The requested pair is
		// overwritten; if the service is already bound the session is resolved right away,
		// otherwise the values wait for attachService.
		setIntent(intent);
		sessionId = intent.getIntExtra("it.ixtaria.rassh.SESSION", -1);
		sessionOpened = intent.getLongExtra("it.ixtaria.rassh.OPENED", -1L);
		var service = serviceBinder.service;
		if (service != null) attachService(service);
	}

	public void attachService(SessionService service) {
		var sessions = service.sessions;
		service.listeners.add(this);
		// If the pair matches no session, the current session is kept while it is still listed,
		// then the first listed one is used. If none is left, null goes to switchSession, which
		// finishes the activity.
		var newSession = service.findSession(this.sessionId, this.sessionOpened);
		if (newSession == null) {
			var session = this.session;
			if (session == null || !sessions.contains(session))
				session = null;
			if (session == null)
				session = (SshSession) IterableUtils.firstOrNull(sessions);
			newSession = session;
		}
		switchSession(newSession);
	}

	@Override public void onSessionUpdated() {
		terminal.invalidate();
		var session = this.session;
		// Redraws on every update; a session that has stopped being alive is passed on to
		// SessionHelper.
		if (session != null && !session.alive)
			SessionHelper.handle(this, new VaultPaths(this), session);
	}

	@Override public void onSessionsChanged() {
		var service = serviceBinder.service;
		if (service == null) return;
		var sessions = service.sessions;
		var session = this.session;
		if (session != null) {
			var bar = getActionBar();
			if (bar != null) bar.setTitle(sessionTitle(session));
		}
		// If the shown session left the list, lastTapTime is stamped before switching. A close tap
		// arriving within the double-tap timeout is then ignored, so it cannot close the
		// replacement.
		if (session == null || !sessions.contains(session)) {
			lastTapTime = SystemClock.uptimeMillis();
			switchSession((SshSession) IterableUtils.firstOrNull(sessions));
		}
	}

	@Override public void refreshTitle() {
		var bar = getActionBar();
		// With no session the title is cleared.
		if (bar != null) bar.setTitle(session != null ? sessionTitle(session) : null);
	}
}
