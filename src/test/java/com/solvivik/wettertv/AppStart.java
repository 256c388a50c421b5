/*
 * Walks the app's start in Robolectric: the launcher screen, the tab screen it starts, and the
 * home weather screen given a fixed position. It prints each screen's visible text, the tab labels
 * and the ad-slot log lines, then saves a PNG of the weather screen. It asserts nothing, so it
 * passes as long as no step throws.
 */
package com.solvivik.wettertv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is this app's host here. Run through surefire (README) so that the stand-in
 * server is up: the launcher SplashActivity shows, after its second TabView opens with its five tabs,
 * and the home tab's WeatherActivity (started with the intent TabView gives it, since Robolectric's
 * TabHost launches no tab activity) loads the weather of the device's position. Prints what each
 * screen shows and saves target/start-weather.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TabHostShadow.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// What the installer grants and what the device knows: the manifest's permissions, a network position (Graz).
		Application app = TestSupport.app();
		TestSupport.networkLocation(true);

		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		print("Splash", splash);
		// Advancing the main clock by a second lets the splash start its next screen before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent tabs = shadowOf(splash).getNextStartedActivity();

		TabView tabView = Robolectric.buildActivity(TabView.class, tabs).setup().get();
		TabWidget widget = tabView.getTabHost().getTabWidget();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < widget.getTabCount(); i++) {
			labels.append(i == 0 ? "" : " | ").append(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.label)).getText());
		}
		System.out.println("== Tabs: " + labels);

		Intent home = new Intent(tabView, WeatherActivity.class).putExtra("home", true).putExtra("start", true);
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, home).setup().get();
		TestSupport.fix(47.07, 15.44);
		TestSupport.settle();
		print("Home weather", weather);
		// Only lines beginning with "Advantage ad" are printed, which includes the adError
		// refusals.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SolvivikAdvantage")) {
			if (item.msg.startsWith("Advantage ad")) {
				System.out.println("== Ad slot: " + item.msg);
			}
		}
		screenshot(weather, new File("target/start-weather.png"));
	}

	/**
	 * Prints a header with the screen name and class, then the visible text found depth-first from
	 * the decor view.
	 */
	static void print(String screen, Activity activity) {
		System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A view that is not visible hides its whole subtree, so nothing beneath it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are skipped, and line breaks become " / " so each text stays on one
		// output line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The indent is passed down unchanged, so the printed text is flat rather than
				// nested.
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void screenshot(Activity activity, File file) {
		try {
			View root = activity.getWindow().getDecorView();
			// Before layout a side can be 0, and createBitmap rejects a zero size, so each side is
			// at least 1 px.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// try-with-resources closes the file even if compress throws.
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Screenshot: " + file);
		} catch (Throwable t) {
			System.out.println("== No screenshot here: " + t);
		}
	}
}
