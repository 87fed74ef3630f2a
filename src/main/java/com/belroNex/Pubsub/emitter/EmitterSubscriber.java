/*
 * Receives messages for one channel over an Emitter MQTT connection and passes each payload as a
 * string to onMessage. start() connects if needed and subscribes to the key/channel topic. It then
 * runs a loop in which each message is acked, the next receive is armed, and delivery is queued on
 * a single-thread executor. Failures go through reconnect(), which either starts over or re-arms
 * the receive, until stop() sets mStopped.
 */
package com.belroNex.Pubsub.emitter;

import com.belroNex.API.Entities.EmitterConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.Pubsub.ISubscribeListener;
import com.belroNex.Pubsub.Subscriber;

import io.emitter.Emitter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class EmitterSubscriber extends Subscriber {
	
	private ExecutorService mExecutorService;
	/**
	 * Set by stop() and cleared by start(). While it is true, reconnect() does nothing, so failure
	 * callbacks after a stop cannot restart the connection.
	 */
	private volatile boolean mStopped;
	
	private final Emitter mEmitter;
	private Topic mTopic;
	private FutureConnection mConnection;
	
	public EmitterSubscriber(EmitterConfig config, PubsubChannel channel, ISubscribeListener listener) {
		super(listener, channel);
		mExecutorService = Executors.newSingleThreadExecutor();
		mEmitter = Emitter.getEmitter(config.getHost(), config.getPort());
		mConnection = mEmitter.futureConnection();
		
		System.out.println("========================================");
		System.out.println("=Creating Emitter subscriber for channel:" + channel.getChannel());
		System.out.println("========================================");
	}

	@Override
	public void start() {
		mStopped = false;
		// stop() shuts the executor down, so a start after a stop needs a new one, or execute()
		// would drop every message.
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
				mConnection.connect().then(new Callback<Void>(){
	
					@Override
					public void onSuccess(Void s) {
						subscribe();
					}
	
					@Override
					public void onFailure(Throwable e) {
						System.out.println("========================================");
						System.out.println(e.getMessage());
						System.out.println("========================================");
						reconnect();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void subscribe() {
		System.out.println("========================================");
		System.out.println("=Emitter connected");
		System.out.println("========================================");
		// The topic is kept in mTopic so that stop() can unsubscribe from it.
		mTopic = new Topic(getChannel().getKeygen() + "/" + getChannel().getChannel(), QoS.AT_LEAST_ONCE);
		mConnection.subscribe(new Topic[]{mTopic}).then(new Callback<byte[]>() {

			@Override
			public void onSuccess(byte[] s) {
				System.out.println("========================================");
				System.out.println("=Successful subscribed");
				System.out.println("========================================");
				// Receiving begins only after the broker confirms the subscription.
				receiveMessage();
			}

			@Override
			public void onFailure(Throwable e) {
				System.out.println("========================================");
				System.out.println(e.getMessage());
				System.out.println("========================================");
				reconnect();
			}
			
		});
	}
	
	private void receiveMessage() {
		mConnection.receive().then(new Callback<Message>() {

			@Override
			public void onSuccess(Message s) {
				executeMessage(s);
			}

			@Override
			public void onFailure(Throwable e) {
				System.out.println("========================================");
				System.out.println(e.getMessage());
				System.out.println("========================================");
				reconnect();
			}
			
		});
	}
	
	private void reconnect() {
		if (mStopped) {
			return;
		}
		if (!mConnection.isConnected()) {
			// A dropped connection goes back through start(), which connects and subscribes again;
			// a live one just waits for the next message.
			start();
		} else {
			receiveMessage();
		}
	}
	
	private void executeMessage(final Message msg) {
		msg.ack();
		// The next receive is armed before the hand-off, so the loop keeps going while onMessage
		// runs on the executor thread.
		receiveMessage();
		
		execute(new Runnable() {
			
			@Override
			public void run() {
				// This is a substring test: channel "news" accepts topic "k/news" and also any
				// other topic that contains that text.
				if (msg.getTopic().contains(getChannel().getChannel())) {
					onMessage(new String(msg.getPayload()));
				}
			}
		});
	}

	@Override
	public void stop() {
		// The flag is set before teardown, so receive failures caused by the disconnect are not
		// retried.
		mStopped = true;
		// Tasks already queued still run; any later ones are dropped by execute().
		mExecutorService.shutdown();
		if (mTopic != null) {
			mConnection.unsubscribe(new String[]{mTopic.name().toString()});
		}
		mConnection.disconnect();
		mTopic = null;
	}
	
	private void execute(Runnable runnable) {
		if (mExecutorService == null || mExecutorService.isShutdown() || mExecutorService.isTerminated()) {
			return;
		}
		
		mExecutorService.submit(runnable);
	}

}
