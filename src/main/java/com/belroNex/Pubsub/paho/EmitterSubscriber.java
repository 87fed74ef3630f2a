/*
 * Receives messages for one channel through a Paho asynchronous MQTT client and passes each
 * payload as a string to onMessage. start() connects with a clean session and then subscribes to
 * the key/channel topic. After that the client pushes messages into messageArrived(), which queues
 * delivery on a single-thread executor. Connect and subscribe failures, and lost connections, go
 * through reconnect(), which does nothing once stop() has set mStopped.
 */
package com.belroNex.Pubsub.paho;

import com.belroNex.API.Entities.EmitterConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Pubsub.ISubscribeListener;
import com.belroNex.Pubsub.Subscriber;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class EmitterSubscriber extends Subscriber implements MqttCallback {
	
	private ExecutorService mExecutorService;
	/**
	 * True from stop() until the next start(). reconnect() checks it, so callbacks that fire
	 * during or after teardown do not reconnect.
	 */
	private volatile boolean mStopped;
	
	/**
	 * Topic string set by subscribe() and used by stop() to unsubscribe.
	 */
	private String mTopic;
	private MqttAsyncClient mConnection;
	
	public EmitterSubscriber(EmitterConfig config, PubsubChannel channel, ISubscribeListener listener) {
		super(listener, channel);
		mExecutorService = Executors.newSingleThreadExecutor();
		try {
			// Each instance gets a generated client id and in-memory persistence; this object
			// receives the callbacks, and the client acknowledges incoming messages itself.
			mConnection = new MqttAsyncClient(String.format("tcp://%s:%d",config.getHost(),config.getPort()), MqttAsyncClient.generateClientId(), new MemoryPersistence());
			mConnection.setCallback(this);
			mConnection.setManualAcks(false);
		} catch (MqttException e) {
			e.printStackTrace();
		}
		System.out.println("========================================");
		System.out.println("=Creating Emitter subscriber for channel:" + channel.getChannel());
		System.out.println("========================================");
	}

	@Override
	public void start() {
		mStopped = false;
		// A previous stop() shut the executor down, and without a new one execute() would drop
		// every message.
		if (mExecutorService.isShutdown()) {
			mExecutorService = Executors.newSingleThreadExecutor();
		}
		try {
			System.out.println("========================================");
			System.out.println("=Emitter start connecting");
			System.out.println("========================================");
			if (mConnection.isConnected()) {
				subscribe();
			} else {
				MqttConnectOptions options = new MqttConnectOptions();
				// With a clean session the broker forgets subscriptions, so subscribe() runs after
				// every successful connect.
				options.setCleanSession(true);
				mConnection.connect(options, null, new IMqttActionListener() {

					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						subscribe();
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable e) {
						System.out.println("========================================");
						System.out.println(e.getMessage());
						System.out.println("========================================");
						reconnect();
					}
					
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from connect() also goes through reconnect(), which retries at once. A
			// connect already under way reports through its own listener, so it is left to that.
			if (!(e instanceof MqttException && ((MqttException) e).getReasonCode() == MqttException.REASON_CODE_CONNECT_IN_PROGRESS))
				reconnect();
		}
	}
	
	private void subscribe() {
		System.out.println("========================================");
		System.out.println("=Emitter connected");
		System.out.println("========================================");
		// Key, slash, channel: the topic form that the publisher in this package sends to.
		mTopic = getChannel().getKeygen() + "/" + getChannel().getChannel(); 
		try {
			// Subscribes at QoS 0. Success only logs, because messages arrive through
			// messageArrived() and not through this listener.
			mConnection.subscribe(mTopic, 0, null, new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					System.out.println("========================================");
					System.out.println("= Emitter Succesfully subscribed");
					System.out.println("========================================");
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken,
						Throwable e) {
					System.out.println("========================================");
					System.out.println(e.getMessage());
					System.out.println("========================================");
					reconnect();
				}
				
			});
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	private void reconnect() {
		if (mStopped) {
			return;
		}
		// A disconnected client goes back through start() to connect and subscribe. A connected
		// one means only the subscription failed, so the subscribe is tried again.
		if (!mConnection.isConnected()) {
			start();
		} else {
			subscribe();
		}
	}
	
	private void executeMessage(final String topic, final MqttMessage message) {
		// Runs onMessage on the executor thread rather than the client's callback thread, one
		// message at a time in arrival order.
		execute(new Runnable() {
			
			@Override
			public void run() {
				// This is a substring test: channel "news" accepts topic "k/news" and also any
				// other topic that contains that text.
				if (topic.contains(getChannel().getChannel())) {
					onMessage(new String(message.getPayload()));
				}
			}
		});
	}

	@Override
	public void stop() {
		// The flag is set first, so failures caused by the unsubscribe or disconnect are not
		// retried.
		mStopped = true;
		// Tasks already queued still run; any later ones are dropped by execute().
		mExecutorService.shutdown();
		try {
			if (mTopic != null) {
				mConnection.unsubscribe(mTopic);
			}
			mConnection.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		mTopic = null;
	}
	
	private void execute(Runnable runnable) {
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			return;
		}
		
		mExecutorService.submit(runnable);
	}

	@Override
	public void connectionLost(Throwable cause) {
		System.out.println("========================================");
		System.out.println("=connectionLost");
		System.out.println(cause.getMessage());
		System.out.println("========================================");
		reconnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		executeMessage(topic, message);
	}

}
