package com.pelsabex.mygovistare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.wellatix.android.guide.tlc.TravelItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a device does: starts activities the way the system resolves their intents,
 * gives them focus, lets the main looper run, and follows every activity they start.
 */
public class AppDriver {

	public final List<Activity> started = new ArrayList<>();

	public AppDriver() {
		// A class the manifest lacks fails to start, as on a device, so the code's fallbacks run.
		shadowOf(application()).checkActivities(true);
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity and follows the app to the screen it lands on. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application().getPackageName());
		return start(main);
	}

	/** Starts the activity the intent resolves to, then follows what it starts. */
	public Activity start(Intent intent) {
		Activity activity = open(intent);
		Activity next;
		while ((next = follow()) != null) {
			activity = next;
		}
		return activity;
	}

	/** Opens the next activity that was started, if any, without following further. */
	public Activity follow() {
		idle(Duration.ofSeconds(3));
		settle();
		Intent next = shadowOf(application()).getNextStartedActivity();
		return next == null ? null : open(next);
	}

	/** Waits for the app (and its worker threads) to start an activity, then opens it. */
	public Activity awaitFollow() {
		await(() -> shadowOf(application()).peekNextStartedActivity() != null);
		return follow();
	}

	public static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Lets the main looper and the app's own worker threads run until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		idle(Duration.ofMillis(100));
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			idle(Duration.ofMillis(100));
		}
	}

	/** Lets the main looper run until no other thread runs the app's code (about 10 s at most). */
	public static void settle() {
		for (int round = 0; round < 3; round++) {
			await(() -> !appWorking());
			idle(Duration.ofMillis(100));
			if (!appWorking()) {
				return;
			}
		}
	}

	/** Whether another thread runs the app's code (a worker that waits for work does not count). */
	private static boolean appWorking() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = thread.getValue();
			boolean busy = thread.getKey().getState() == Thread.State.RUNNABLE
					|| frames.length > 0 && frames[0].getMethodName().equals("sleep");
			if (thread.getKey() != Thread.currentThread() && busy) {
				for (StackTraceElement frame : frames) {
					String name = frame.getClassName();
					if ((name.startsWith("com.wellatix.") || name.startsWith("com.pelsabex.")) && !name.startsWith(AppStart.class.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) {
		ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new IllegalStateException("no activity for " + intent);
		}
		String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			activity.onWindowFocusChanged(true);
			started.add(activity);
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The travel item of a list row; null for a row without one: a header, or an ad wrapper's banner row, for which getItem fails. */
	public static TravelItem itemAt(AdapterView<?> list, int position) {
		try {
			Object item = list.getItemAtPosition(position);
			return item instanceof TravelItem ? (TravelItem) item : null;
		} catch (IndexOutOfBoundsException bannerRow) {
			return null;
		}
	}

	/** The headline of each list row by position; null for a row without a travel item. */
	public static List<String> headlines(AdapterView<?> list) {
		List<String> headlines = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			TravelItem item = itemAt(list, i);
			headlines.add(item == null ? null : item.getHeadline());
		}
		return headlines;
	}

	/** The headlines of the list's travel items, in list order. */
	public static List<String> listed(AdapterView<?> list) {
		List<String> headlines = headlines(list);
		headlines.removeIf(Objects::isNull);
		return headlines;
	}

	/** The texts of the visible text views of an activity, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the visible text views under this view, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
