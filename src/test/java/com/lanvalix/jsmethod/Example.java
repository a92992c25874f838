/*
 * Drives MicoMqtt from a text file of calls, giving each call about one second of sleeping and
 * main-looper idling before the next one is made.
 */
package com.lanvalix.jsmethod;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the APICloud engine's part: calls each line of -Dcalls (a JS method, then its JSON parameters) on one MicoMqtt. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		MicoMqtt module = new MicoMqtt(new UZWebView(RuntimeEnvironment.getApplication()));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Splitting at most once keeps spaces inside the JSON, so publish {"topic": "t"} gives
			// the name publish and the whole object.
			String[] call = line.trim().split("\\s+", 2);
			JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
			// Only public methods taking exactly one UZModuleContext are found, so an unknown name
			// throws and ends the run.
			MicoMqtt.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module, new UZModuleContext(params));
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
