/*
 * Exposes MQTT to a script page through jsmethod_ methods built on MqttServiceAPI. mqtttag records
 * whether the service was started (0 or 1), and recvTag records whether forwarding is on.
 * startMqtt must run first: publish, stopRecvMqttMsg and stopMqtt answer status false before then,
 * and recvMqttMsg stays silent. Most methods reply once through callback with {"status": bool}.
 * recvMqttMsg instead sends each received message as {"subs": ...} to the stored recvMContext.
 * stopMqtt resets both flags so the cycle can restart.
 */
package com.lanvalix.jsmethod;

import android.content.Context;

import com.belderix.mqttservice.MqttServiceAPI;
import com.belderix.mqttservice.MqttServiceListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MicoMqtt extends UZModule
{
	private Context context;
	private UZModuleContext startMContext;
	private UZModuleContext publishMContext;
	private UZModuleContext stopMContext;
	private UZModuleContext recvMContext;
	private UZModuleContext stopRecvMContext;
	/**
	 * 0 means not started, 1 means started; every other jsmethod checks this.
	 */
	private int mqtttag = 0;
	private boolean recvTag = false;
    /**
     * Static, so it is shared by every MicoMqtt instance, and each successful startMqtt replaces
     * it.
     */
    public static MqttServiceAPI mMqttServiceAPI  ;

	public MicoMqtt(UZWebView webView)
	{
		super(webView);
	}

	/**
	 * 
	 * @param moduleContext 
	 * @brief   MQTT初始化，初始化连接MQTT服务器
	 */
	public void jsmethod_startMqtt(UZModuleContext moduleContext)
	{
		startMContext = moduleContext;
		// A second start while already started answers status false and does not reconnect.
		if(mqtttag == 0){
			context = getContext();
			mMqttServiceAPI = new MqttServiceAPI(context);
			String host = moduleContext.optString("host");
			String username = moduleContext.optString("username");
			String password = moduleContext.optString("password");
			String clientID = moduleContext.optString("clientID");
			// Only this one topic is subscribed.
			String topic = moduleContext.optString("topic");
			startSubscribe(host, username, password, clientID, topic);
			mqtttag = 1;
		}
		else{
			callback(startMContext,false);
		}
	}


	/**
	 * 
	 * @param moduleContext 
	 * @brief   开启接收MQTT消息，会返回收到的消息
	 */
	public void jsmethod_recvMqttMsg(UZModuleContext moduleContext)
	{
		// Stored even when the call below does nothing, so later messages go to the most recent
		// caller's context.
		recvMContext = moduleContext;
		// Nothing is sent back, not even status false, when receiving is already on or the service
		// is not started.
		if(!recvTag){
			if(mqtttag == 1){
				recvTag = true;
				mMqttServiceAPI.recvMsg(new MqttServiceListener(){
					@Override
					public void onMqttReceiver(String topic,String receiveMsg){
				         // Payloads that parse as a JSON object go out as an object; anything else
				         // goes out as the raw string.
				         try {  
				             recvCallBack(new JSONObject(receiveMsg));
				         } catch (JSONException e) {  
				        	 e.printStackTrace();
				        	 recvCallBack(receiveMsg);
				         }  
						
					}
				});
			}
		}
	}
	
	/**
	 * 
	 * @param moduleContext
	 * @brief 停止接收MQTT发出的消息
	 */
	public void jsmethod_stopRecvMqttMsg(UZModuleContext moduleContext)
	{
		stopRecvMContext = moduleContext;
		if(recvTag && mqtttag == 1){
			recvTag = false;
			mMqttServiceAPI.stopRecvMsg();
			callback(stopRecvMContext,true);
		}
		else{
			callback(stopRecvMContext,false);
		}
	}
	

	/**
	 * 
	 * @param moduleContext 
	 * @brief   发布MQTT订阅消息
	 */
	public void jsmethod_publish(UZModuleContext moduleContext)
	{
		publishMContext = moduleContext;
		String topic = moduleContext.optString("topic");
		String command = moduleContext.optString("command");
		startPublish(topic, command);
	}



	/**
	 * 
	 * @param moduleContext 
	 * @brief   停止MQTT服务，并终止服务的创建
	 */
	public void jsmethod_stopMqtt(UZModuleContext moduleContext){
		stopMContext = moduleContext;
		if(mqtttag == 1){
			mMqttServiceAPI.stopMqttService();
			mqtttag = 0;
			// Cleared so that recvMqttMsg can attach a new listener after a restart.
			recvTag = false;
			callback(stopMContext,true);
		}
		else{
			callback(stopMContext,false);
		}			
	}
	
	/**
	 * 
	 * @brief   根据传入参数连接MQTT服务
	 */
	private void startSubscribe(String host, String username, String password, String clientID, String topicSub) {

		String[] subscribe = new String[] { topicSub };
		mMqttServiceAPI.startMqttService(host, username, password, clientID, subscribe);
		// Status true is sent as soon as startMqttService returns; no connection result is checked
		// here.
		callback(startMContext,true);
	}

	/**
	 * 
	 * @brief   根据传入参数发布消息
	 */
	private void startPublish(String topic, String command) {
		
		if(mqtttag == 1){
			mMqttServiceAPI.pushMSG(topic,command);
			callback(publishMContext,true);
		}
		else{
			callback(publishMContext,false);
		}	
	} 
	
	/**
	 * 
	 * @param mContext
	 * @brief uzapp success return
	 */
	public void callback(UZModuleContext mContext, boolean tag){
		JSONObject result = new JSONObject(); 
	    JSONObject error = new JSONObject(); 
	    try{
			result.put("status", tag);
			error.put("msg", "nothing");
			mContext.success(result, true);
	    }catch (Exception e) {  
       	 e.printStackTrace();
        } 	
	}
	
	/**
	 * 
	 * @param recvMQTT
	 * @brief uzapp recvMqttMsg return
	 */
	public void recvCallBack(Object recvMQTT){
		JSONObject result = new JSONObject(); 
	    JSONObject error = new JSONObject(); 
	    try{
			result.put("subs", recvMQTT);
			error.put("msg", "nothing");
			// recvMContext is set by recvMqttMsg before any listener exists, so it is present when
			// messages arrive.
			recvMContext.success(result, false);
	    }catch (Exception e) {  
       	 e.printStackTrace();
        } 	
	}
	
 }
