/*
 * Runs the ad core's plugins in Robolectric on an xhdpi screen. A subclass records every script
 * sent to the page and answers sensor requests at once with fixed readings. The tests read those
 * scripts back to check callback payloads and their order, the MRAID expanded state and reported
 * size, the usable height below a faked status bar, link handling and the close area. setUp builds
 * a fresh activity and a core in DEFAULT state before each test.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.galvovik.advantage.controller.resulthandler.AccelerationResultHandler;
import com.galvovik.advantage.controller.resulthandler.GyroResultHandler;
import com.galvovik.advantage.objects.Acceleration;
import com.galvovik.advantage.objects.Gyro;
import com.galvovik.advantage.plugin.advantage.AdvantagePlugin;
import com.galvovik.advantage.plugin.mraid.MraidPlugin;
import com.galvovik.advantage.plugin.mraid.MraidPluginJSBridge;
import com.galvovik.advantage.util.ENUM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** The ad core and its plugins on a screen of density 2: what they do for the ad page and what they answer it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CoreTest {

	/**
	 * Every script the core would run in the page, in send order. It must be cleared before any
	 * phase that counts from zero.
	 */
	private final List<String> injected = new ArrayList<String>();
	private Activity activity;
	private Core core;
	private SF toolBox;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		core = new Core(activity, "licence", "site", "position");
		core.setState(ENUM.STATES.DEFAULT);
		// the page's script and the device's sensors
		toolBox = new SF(core) {
			@Override
			public void injectJavaScript(String js) {
				injected.add(js);
			}

			@Override
			public void startAcceleration(int interval, AccelerationResultHandler handler) {
				// The answer comes synchronously, so the callback script is already in injected
				// when handleCommand returns; z=9.75 is what the second answer is checked against.
				handler.onSuccess(new Acceleration(0.5f, -1f, 9.75f, 1));
			}

			@Override
			public void startGyro(int interval, GyroResultHandler handler) {
				// z=-2 is what the third answer's axis.z is checked against.
				handler.onSuccess(new Gyro(0.25f, 0f, -2f, 2));
			}
		};
	}

	@Test
	public void advantageCallbacksGetJsonInCallOrder() throws Exception {
		AdvantagePlugin plugin = new AdvantagePlugin();
		plugin.setToolBox(toolBox);
		for (String command : new String[] {"getSupportedFeatures", "getAcceleration", "getGyroscope"}) {
			plugin.handleCommand(command, params("onSuccess", "cb"));
		}
		List<JSONObject> answers = new ArrayList<JSONObject>();
		for (String js : injected) {
			// A success script looks like try{cb(<json>,'command')}catch(e){}, so the JSON lies
			// between the prefix "try{cb(" and the last ",'" before the command name.
			answers.add(new JSONObject(js.substring("try{cb(".length(), js.lastIndexOf(",'"))));
		}
		// The answers are indexed in call order: 0 is supported features, 1 is acceleration, 2 is
		// gyroscope.
		assertTrue(answers.get(0).getBoolean("supportsInlineVideo"));
		assertEquals(9.75, answers.get(1).getJSONObject("sphere").getDouble("z"), 0);
		assertEquals(-2, answers.get(2).getJSONObject("axis").getDouble("z"), 0);

		// commands that come before the toolbox are replayed by init, each one in its turn
		plugin = new AdvantagePlugin();
		for (String callback : new String[] {"first", "second", "third"}) {
			// getConnection sits between two getVersion calls, so the check shows that replay
			// follows arrival order rather than grouping by command.
			plugin.handleCommand(callback.equals("second") ? "getConnection" : "getVersion", params("onSuccess", callback));
		}
		// Cleared so that only what init sends is read; otherwise the three scripts from the first
		// part would be counted too.
		injected.clear();
		plugin.init(toolBox);
		StringBuilder callbacks = new StringBuilder();
		for (String js : injected) {
			// Only callback scripts begin with try{, and the text from there up to the first ( is
			// the callback name.
			if (js.startsWith("try{")) {
				callbacks.append(js, 4, js.indexOf('(')).append(' ');
			}
		}
		assertEquals("first second third ", callbacks.toString());
	}

	@Test
	public void mraidExpandInPlaceReportsItsSizeInDp() {
		MraidPlugin plugin = new MraidPlugin();
		plugin.setToolBox(toolBox);
		core.setActivePlugin(plugin);
		MraidPluginJSBridge bridge = (MraidPluginJSBridge) plugin.getJSBridge();
		// 300x200 in dp. The reported position must end in these same numbers, not in the 600x400
		// pixels they span at density 2.
		bridge.setExpandProperties("width=300&height=200&useCustomClose=false&isModal=true");
		// mraid.expand() without a url
		bridge.expand(null);
		// Runs whatever is queued on the main looper, which Robolectric holds until it is idled,
		// before the state and scripts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ENUM.STATES.EXPANDED, core.getState());
		int positions = 0;
		for (String js : injected) {
			if (js.startsWith("mraid.setCurrentPosition(")) {
				assertTrue(js, js.endsWith("width:300,height:200});"));
				positions++;
			}
		}
		// At least one position update must have been sent, so a run that reports none cannot pass
		// vacuously.
		assertTrue(positions > 0);
	}

	/** A status bar of 24 dp, which Robolectric does not draw. */
	@Implements(className = "com.android.internal.policy.DecorView")
	public static class StatusBarShadow extends ShadowViewGroup {
		@Implementation
		protected void getWindowVisibleDisplayFrame(Rect frame) {
			// The frame starts 48 px down, which is the 24 dp bar at density 2, and ends at 940
			// px.
			frame.set(0, 48, 640, 940);
		}
	}

	@Test
	@Config(shadows = StatusBarShadow.class)
	public void maxScreenSizeLeavesOutTheStatusBar() {
		// In pixels the usable height is the frame's bottom minus its top, 892.
		assertEquals(940 - 48, toolBox.getMaxScreenSize(Core.SIZE_MEASURES.PX).height);
		// In dp both values are halved: 470 - 24 = 446.
		assertEquals(470 - 24, toolBox.getMaxScreenSize(Core.SIZE_MEASURES.DIP).height);
	}

	@Test
	public void storeAndMailLinksOpenTheirAppsAndTheCloseButtonHidesAlone() {
		AdWebViewClient client = new AdWebViewClient(core);
		for (String url : new String[] {"market://details?id=com.example.app", "mailto:info@example.com"}) {
			// true means the client handled the link itself by starting an activity, and the web
			// view does not load it.
			assertTrue(client.shouldOverrideUrlLoading(core.getAdWebView(), url));
			assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
		}

		CloseArea closeArea = core.getCloseArea();
		// After the area and its indicator are shown, hiding only the indicator must leave the
		// area visible with its first child gone.
		closeArea.showCloseArea();
		closeArea.showCloseIndicator();
		closeArea.hideCloseIndicator();
		assertEquals(View.VISIBLE, closeArea.getVisibility());
		assertEquals(View.GONE, closeArea.getChildAt(0).getVisibility());
	}

	/**
	 * Builds the one-entry parameter map a page command carries, here the name of its success
	 * callback.
	 */
	private static HashMap<String, String> params(String key, String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return params;
	}
}
