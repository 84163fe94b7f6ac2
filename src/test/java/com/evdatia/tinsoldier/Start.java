/*
 * Runs the app under Robolectric without a device, and lets tests launch its start screen. main
 * runs Host through JUnit and exits with 0 on success or 1 on failure, printing each failure's
 * trace. Host launches the activity and prints its visible view tree. launch finds the launcher
 * activity through the package manager, so tests follow whatever the manifest names.
 */
package com.evdatia.tinsoldier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its host, Robolectric. It launches the activity that the manifest's
 * launcher intent names and prints what its screen shows: each visible view's id and text.
 */
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code lets scripts tell whether the launch succeeded.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The activity of the launcher intent, created, started, resumed and laid out. */
	public static Activity launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws if the class named in the manifest is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Runs the tasks already posted to the main looper, so their work is done before the
		// activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void print(View view, String indent) {
		// Returns before recursing, so the children of a hidden view are not printed either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id are printed by their class's simple name.
		String line = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
				: view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) {
			line += ": " + ((TextView) view).getText();
		} else if (view.getContentDescription() != null) {
			line += " (" + view.getContentDescription() + ")";
		}
		System.out.println(indent + line);
		// Each level of nesting adds two spaces of indent.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * Must run under the Robolectric runner, since launch needs its runtime.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void show() throws ClassNotFoundException {
			Activity activity = launch();
			System.out.println(activity.getClass().getSimpleName());
			print(activity.findViewById(android.R.id.content), "  ");
		}
	}
}
