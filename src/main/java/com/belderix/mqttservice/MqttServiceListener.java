/*
 * Declares one callback that takes a topic string and a message string.
 */
package com.belderix.mqttservice;

public interface MqttServiceListener {

	void onMqttReceiver(String topic, String receiveMsg);
}
