/*
 * Runs the app from its launcher Intent and prints each screen's visible text: the splash, the
 * guide if MainActivity started one, and MainActivity once its home tab has data.
 */
package com.fenrator.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the phone. Starts the stand-in server, gives the device an id, launches the
 * manifest's launcher activity, lets the splash pass and prints what each screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = follow(launch);
		print(splash);
		// The sleep lets the splash start MainActivity; next(splash) is only read afterwards.
		Thread.sleep(3300);
		final MainActivity main = (MainActivity) follow(next(splash));
		Intent guide = next(main);
		// guide is null when MainActivity started no screen.
		if (guide != null) {
			print(follow(guide));
		}
		// Printing waits for at least four children in the home tab's content and a non-empty
		// goodsName.
		waitFor("the home tab's data", () -> ((LinearLayout) main.getFragmentManager().findFragmentById(R.id.content)
				.getView().findViewById(R.id.content)).getChildCount() >= 4
				&& ((TextView) main.findViewById(R.id.goodsName)).getText().length() > 0);
		print(main);
	}

	private static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		StringBuilder line = new StringBuilder();
		texts(a.getWindow().getDecorView(), line);
		System.out.println(line.toString().trim());
	}

	private static void texts(View v, StringBuilder out) {
		// An invisible view skips its whole subtree, children included.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
			// Each horizontal LinearLayout ends a printed line, so a row's texts stay together,
			// separated by " | ".
			if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
				out.append('\n');
			}
		}
	}
}
