package com.fenrator.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrator.client.Application.MyApplication;
import com.fenrator.client.Model.CgUser;
import com.fenrator.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the stand-in server (started once per JVM, back to its
 * seed data before each test), on a device that has an id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	/** The activities this test started, oldest first. */
	private static final List<ActivityController<?>> started = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@Before
	public void setUpDevice() {
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the device id is set, so the app can read the id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	/**
	 * Leaves nothing behind: destroys the activities this test started, newest first (which stops
	 * the home tab's poller), then interrupts the app's threads still running (which ends the SMS
	 * countdowns) and waits for them, running the main looper so that their last messages land in
	 * this test. The stand-in server's threads run none of the app's code and stay.
	 */
	@After
	public void leaveNothingBehind() throws Exception {
		// The list is cleared in finally, so one activity that throws on close cannot leak its
		// controller into the next test.
		try {
			// Newest first, so an activity is destroyed before the one that started it.
			for (int i = started.size() - 1; i >= 0; i--) {
				started.get(i).close();
			}
		} finally {
			started.clear();
			// The thread list is taken again on every poll, and each pass interrupts whatever is
			// still running, including threads started after the first pass.
			Callable<Boolean> ended = () -> {
				List<Thread> running = appThreads();
				for (Thread t : running) {
					t.interrupt();
				}
				return running.isEmpty();
			};
			waitFor("the app's threads to end", ended);
			// Once more, so that a thread just handed its work is seen too.
			Thread.sleep(20);
			waitFor("the app's threads to end", ended);
		}
	}

	/** The threads other than this one that run code of the app. */
	private static List<Thread> appThreads() {
		List<Thread> found = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				// The current thread is skipped so the test never interrupts or waits for itself.
				if (e.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.fenrator.client.")) {
					found.add(e.getKey());
					// One matching frame is enough; the break keeps a thread from being listed
					// once per frame.
					break;
				}
			}
		}
		return found;
	}

	/**
	 * A registered user (login password "abc123", payment password "pay123") with this balance,
	 * logged in on this device as the login screen leaves it. Answers the server's record.
	 */
	protected static CgUser loggedIn(String phone, double balance) {
		// The returned object is the server's record, so tests read server-side changes (balance,
		// bank card) through it.
		CgUser u = server.store.addUser(phone, "abc123", "pay123");
		StubServer.addBalance(u, balance);
		((MyApplication) RuntimeEnvironment.getApplication()).setUser(StubServer.gson.fromJson(StubServer.json(u), CgUser.class));
		return u;
	}

	/** Runs the main looper until the condition holds, while worker threads talk to the server. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The total wait is 10 seconds, polled every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs callbacks that worker threads posted to the main looper before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return start(c, null);
	}

	protected static <T extends Activity> T start(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		started.add(controller);
		return controller.setup().get();
	}

	/** Starts the activity an intent names, as the system does. */
	protected static Activity follow(Intent intent) throws Exception {
		assertNotNull("no activity was started", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return start(c, intent);
	}

	/** The next activity this one started, or null. */
	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The view showing exactly this text, searched from the activity's window. */
	protected static TextView text(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static TextView find(View v, String text) {
		// Exact text match, depth-first in child order; the first match wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view showing this text. */
	protected static void click(Activity a, String text) {
		TextView v = text(a, text);
		assertNotNull("no view shows " + text, v);
		v.performClick();
	}

	/** Clicks a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
	protected static void answerDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// The looper is run so the click's follow-up, such as a dismiss or a next request, has
		// happened before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stand-in's endpoints by path, to make one answer otherwise for a while. */
	@SuppressWarnings("unchecked")
	protected static Map<String, StubServer.Route> routes() throws Exception {
		// Field.get returns the server's own map, so a change takes effect at once on the running
		// server.
		Field f = StubServer.class.getDeclaredField("routes");
		f.setAccessible(true);
		return (Map<String, StubServer.Route>) f.get(server);
	}

	/** Plays a network that is down (or back up): every request goes to a proxy that is not there. */
	protected static void networkDown(boolean down) {
		// These are JVM-wide system properties that @After does not clear, so a test that sets
		// them must call networkDown(false) itself.
		for (String scheme : new String[] {"http", "https"}) {
			if (down) {
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", "9");
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog's message, or its title when it has none. */
	protected static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null) {
			return null;
		}
		CharSequence m = shadowOf(d).getMessage();
		// When both the message and the title are null, String.valueOf yields the text "null", not
		// null.
		return String.valueOf(m == null || m.length() == 0 ? shadowOf(d).getTitle() : m);
	}
}
