package com.solvivik.wettertv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
		Application app = RuntimeEnvironment.getApplication();
		// What the installer grants and what the device knows: the manifest's permissions, a network position (Graz).
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		print("Splash", splash);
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
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(47.07);
		fix.setLongitude(15.44);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		waitForAnswers();
		print("Home weather", weather);
		screenshot(weather, new File("target/start-weather.png"));
	}

	/** ANXHTTPRequest answers on the main looper: let the requests' threads finish and run their answers. */
	static void waitForAnswers() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void print(String screen, Activity activity) {
		System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void screenshot(Activity activity, File file) {
		try {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Screenshot: " + file);
		} catch (Throwable t) {
			System.out.println("== No screenshot here: " + t);
		}
	}
}
