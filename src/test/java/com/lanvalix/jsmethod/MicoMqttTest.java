/*
 * Runs MicoMqtt against a real Moquette broker on the local host and checks, in order, the JSON
 * that each call hands to its success callback. Each test gets a fresh broker and module, and
 * tearDown stops the module before the broker. Every call is followed by settle, since the work
 * behind a call may finish later on other threads or on the main looper. Results are compared as
 * exact JSON strings, so key order and spacing matter.
 */
package com.lanvalix.jsmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.moquette.broker.Server;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicoMqttTest {

	private static final String TRUE = "{\"status\":true}";
	private static final String FALSE = "{\"status\":false}";
	/**
	 * A thread-safe list, so success calls coming from any thread can append while the test reads
	 * it.
	 */
	private final List<String> results = new CopyOnWriteArrayList<String>();
	private final Server broker = new Server();
	private MicoMqtt module;

	@Before
	public void setUp() throws Exception {
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		// Port 1884 keeps the broker off the default 1883, and the module is always given this
		// port explicitly.
		config.setProperty("port", "1884");
		config.setProperty("persistence_enabled", "false");
		broker.startServer(config);
		module = new MicoMqtt(new UZWebView(RuntimeEnvironment.getApplication()));
	}

	@After
	public void tearDown() throws Exception {
		module.jsmethod_stopMqtt(js("{}"));
		// Settling before stopServer lets the queued disconnect reach a broker that is still
		// running.
		settle();
		broker.stopServer();
	}

	private UZModuleContext js(String params) throws Exception {
		// Records each success result as a string instead of printing it, which is what every
		// assertion compares against.
		return new UZModuleContext(new JSONObject(params)) {
			@Override
			public void success(JSONObject ret, boolean delete) {
				results.add(ret.toString());
			}
		};
	}

	/**
	 * Ten rounds of a 100 ms sleep plus main-looper idling, about one second, so background work
	 * and posted main-thread tasks finish before the next step.
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void start() throws Exception {
		module.jsmethod_startMqtt(js("{\"host\":\"127.0.0.1:1884\",\"clientID\":\"mico\",\"topic\":\"t\"}"));
		settle();
	}

	private void publish(String command) throws Exception {
		module.jsmethod_publish(js(new JSONObject().put("topic", "t").put("command", command).toString()));
		settle();
	}

	@Test
	public void startMqttConnectsOnce() throws Exception {
		start();
		start();
		// Starting while already connected yields FALSE, so only one connection is made.
		assertEquals(Arrays.asList(TRUE, FALSE), results);
	}

	@Test
	public void recvMqttMsgReturnsEachMessage() throws Exception {
		start();
		module.jsmethod_recvMqttMsg(js("{}"));
		publish("not json");
		publish("{\"a\":1}");
		// recvMqttMsg answers TRUE, then each publish gives its own TRUE followed by a subs entry:
		// a payload that parses as JSON is nested as an object, and any other payload stays a
		// string.
		assertEquals(Arrays.asList(TRUE, TRUE, "{\"subs\":\"not json\"}", TRUE, "{\"subs\":{\"a\":1}}"), results);
	}

	@Test
	public void stopRecvMqttMsgStopsMessagesWhileReceiving() throws Exception {
		start();
		module.jsmethod_stopRecvMqttMsg(js("{}"));
		module.jsmethod_recvMqttMsg(js("{}"));
		module.jsmethod_stopRecvMqttMsg(js("{}"));
		publish("{\"a\":1}");
		// stopRecvMqttMsg gives FALSE when nothing is being received and TRUE after recvMqttMsg,
		// and the later publish adds no subs entry.
		assertEquals(Arrays.asList(TRUE, FALSE, TRUE, TRUE), results);
	}

	@Test
	public void publishReachesBrokerAfterStart() throws Exception {
		// Publishing before start gives FALSE; the probe then sees exactly one payload, the one
		// sent after start.
		publish("{\"a\":1}");
		start();
		List<String> seen = new CopyOnWriteArrayList<String>();
		MqttClient probe = new MqttClient("tcp://127.0.0.1:1884", "probe", new MemoryPersistence());
		probe.connect();
		probe.subscribe("t", (topic, message) -> seen.add(new String(message.getPayload())));
		publish("{\"a\":1}");
		assertEquals(Arrays.asList(FALSE, TRUE, TRUE), results);
		assertEquals(Arrays.asList("{\"a\":1}"), seen);
	}

	@Test
	public void stopMqttDisconnectsAndEndsReceiving() throws Exception {
		module.jsmethod_stopMqtt(js("{}"));
		start();
		module.jsmethod_recvMqttMsg(js("{}"));
		module.jsmethod_stopMqtt(js("{}"));
		settle();
		// An empty client list proves that stopMqtt really disconnected from the broker.
		assertTrue(broker.listConnectedClients().isEmpty());
		start();
		module.jsmethod_recvMqttMsg(js("{}"));
		publish("{\"a\":2}");
		// Stopping while unconnected gives FALSE, and after a stop a fresh start and recvMqttMsg
		// must deliver messages again.
		assertEquals(Arrays.asList(FALSE, TRUE, TRUE, TRUE, TRUE, "{\"subs\":{\"a\":2}}"), results);
	}
}
