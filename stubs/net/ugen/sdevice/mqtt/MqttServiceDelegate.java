// Stand-in for the MQTT service library, which no registry serves: hands the MQTT work to Eclipse Paho, on one thread.
package net.ugen.sdevice.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Runs start, publish and stop one at a time on a single shared worker thread, logging and
 * dropping any exception; received messages go out as broadcasts carrying topic and payload
 * extras, which MessageReceiver passes to every registered handler.
 */
public class MqttServiceDelegate {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private static MqttClient client;

	public interface MessageHandler {
		void handleMessage(String topic, byte[] payload);
	}

	public static class MessageReceiver extends BroadcastReceiver {

		private final List<MessageHandler> handlers = new CopyOnWriteArrayList<MessageHandler>();

		public void registerHandler(MessageHandler handler) {
			handlers.add(handler);
		}

		public void unregisterHandler(MessageHandler handler) {
			handlers.remove(handler);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			for (MessageHandler handler : handlers) {
				handler.handleMessage(intent.getStringExtra("topic"), intent.getByteArrayExtra("payload"));
			}
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void queue(String what, Step step) {
		worker.execute(() -> {
			try {
				step.run();
			} catch (Exception e) {
				Log.e("MqttServiceDelegate", what + " failed", e);
			}
		});
	}

	public static void startService(Context context, String host, String userName, String password, String clientID, String[] topics) {
		queue("start", () -> {
			client = new MqttClient("tcp://" + host + (host.contains(":") ? "" : ":1883"), clientID, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			if (!userName.isEmpty()) {
				options.setUserName(userName);
				options.setPassword(password.toCharArray());
			}
			client.connect(options);
			for (String topic : topics) {
				client.subscribe(topic, (t, message) -> context.sendBroadcast(new Intent("com.qonect.services.mqtt.MSGRECVD")
						.putExtra("topic", t).putExtra("payload", message.getPayload())));
			}
		});
	}

	public static void publish(Context context, String topic, byte[] payload) {
		queue("publish", () -> client.publish(topic, payload, 0, false));
	}

	public static void stopService(Context context) {
		queue("stop", () -> {
			client.disconnect();
			client.close();
		});
	}
}
