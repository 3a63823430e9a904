package com.pelsabex.mygovistare;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the backend stand-in, then the app under Robolectric as a device's launcher does, and
 * prints the screen it lands on. Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) throws Exception {
		backend.BackendServer.start();
		Result result = new JUnitCore().run(AppStart.class);
		result.getFailures().forEach(failure -> failure.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity screen = new AppDriver().launch();
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : AppDriver.texts(screen)) {
			System.out.println("  " + text);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog over it:");
			for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		}
	}
}
