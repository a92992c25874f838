/*
 * Wraps MqttServiceDelegate for one Android Context. startMqttService registers a broadcast
 * receiver that passes received messages to handleMessage, then starts the service with the given
 * credentials and topics; stopMqttService undoes both. Payloads are decoded as UTF-8 and logged,
 * and go to the listener only between recvMsg and stopRecvMsg. Publishing goes straight to the
 * delegate.
 */
package com.belderix.mqttservice;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import net.ugen.sdevice.mqtt.MqttServiceDelegate;

public class MqttServiceAPI implements MqttServiceDelegate.MessageHandler {

	private Context mContext;
	private MqttServiceDelegate.MessageReceiver msgReceiver;
	/**
	 * While false, handleMessage still logs each message but drops it.
	 */
	private boolean recvTag = false;
	private MqttServiceListener mMqttServiceListener;
	private String TAG = "=====MqttServiceAPI====";

	public MqttServiceAPI(Context context) {

		mContext = context;

	}

	/**
	 * <p>
	 * Description: 启动MQTT服务并订阅主题
	 * </p>
	 */
	public void startMqttService(String host, String userName, String password, String clientID, String[] subdata) {
		bindMessageReceiver(this);
		MqttServiceDelegate.startService(mContext, host, userName, password, clientID, subdata);

	}

	/**
	 * <p>
	 * Description: 开启recvMsg
	 * </p>
	 */
	public void recvMsg(MqttServiceListener mqttServiceListener) {
		this.recvTag = true;
		// The listener should be non-null: handleMessage calls it without a check whenever recvTag
		// is true.
		this.mMqttServiceListener = mqttServiceListener;
	}

	/**
	 * <p>
	 * Description: 结束recvMsg
	 * </p>
	 */
	public void stopRecvMsg() {
		this.recvTag = false;
	}

	/**
	 * 绑定消息接收处理器
	 */
	private void bindMessageReceiver(MqttServiceDelegate.MessageHandler handler) {
		msgReceiver = new MqttServiceDelegate.MessageReceiver();
		msgReceiver.registerHandler(handler);
		// Only broadcasts with this action reach the receiver, which hands them to the registered
		// handler.
		mContext.registerReceiver(msgReceiver, new IntentFilter("com.qonect.services.mqtt.MSGRECVD"));
	}

	@Override
	public void handleMessage(String topic, byte[] payload) {
		String command = null;

		try {
			// If decoding fails, command stays null, and null is what gets logged and forwarded.
			command = new String(payload, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

		}
		Log.e(TAG, "topic=" + topic + "  message=" + command);
		if (recvTag) {
			mMqttServiceListener.onMqttReceiver(topic, command);
		}
	}

	/**
	 * <p>
	 * Title: pushMSG
	 * </p>
	 * <p>
	 * Description: publish MQTT订阅消息
	 * </p>
	 * 
	 */
	public void pushMSG(String topic, String cmd) {
		Log.e(TAG, "topic=" + topic + "  command=" + cmd);
		// getBytes() uses the platform default charset, while handleMessage decodes incoming
		// payloads as UTF-8.
		MqttServiceDelegate.publish(mContext, topic, cmd.getBytes());

	}

	/**
	 * 解绑消息接收处理器
	 */
	private void unbindMessageReceiver(MqttServiceDelegate.MessageHandler handler) {
		// The null check makes a repeated stop, or a stop with no start, skip unregistering.
		if (msgReceiver != null) {
			msgReceiver.unregisterHandler(handler);
			mContext.unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
	}

	public void stopMqttService() {
		unbindMessageReceiver(this);
		MqttServiceDelegate.stopService(mContext);
	}

}
