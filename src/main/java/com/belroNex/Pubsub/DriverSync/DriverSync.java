package com.belroNex.Pubsub.DriverSync;

import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexService;
import com.belroNex.Pubsub.DriverSync.action.Host;
import com.belroNex.Pubsub.DriverSync.action.Logout;
import com.belroNex.Pubsub.DriverSync.action.Message;
import com.belroNex.Pubsub.DriverSync.action.Offer;
import com.belroNex.Pubsub.DriverSync.action.SMS;
import com.belroNex.Pubsub.DriverSync.action.Sync;
import com.belroNex.Pubsub.ISubscribeListener;
import com.belroNex.Pubsub.Subscriber;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverSync implements ISubscribeListener {
    private final Subscriber mSubscriber;
    WeakReference<belroNexService> mService;

    public DriverSync(belroNexService service, PubsubChannel channel){
        mService = new WeakReference<belroNexService>(service);
        mSubscriber = Subscriber.from(channel, this);
    }

    private boolean isValidMessage(String message){
        return message.length() > 0 && message.compareToIgnoreCase("1") != 0;
    }

    public void start(){
        mSubscriber.start();
    }

    public void stop(){
        mSubscriber.stop();
    }

    @Override
    public void onMessage(String message){

        try {
            if (isValidMessage(message)) {
                JSONObject jsonObject = new JSONObject(message);

                if (jsonObject != null && jsonObject.has("type")) {
                    String action = jsonObject.optString("type");

                    if (action == null) {
                        // bad message
                    } else if (Logout.isAction(action)) {
                        new Logout().process(jsonObject, mService);
                    } else if (Message.isAction(action)) {
                        new Message().process(jsonObject, mService);
                    } else if (SMS.isAction(action)) {
                        new SMS().process(jsonObject, mService);
                    } else if (Sync.isAction(action)) {
                        new Sync().process(jsonObject, mService);
                    } else if (Host.isAction(action)) {
                        new Host().process(jsonObject, mService);
                    } else if (Offer.isAction(action)) {
                        new Offer().process(jsonObject, mService);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if (!PushedConfig.getInstance().getDisableConnectionLogging())
            {
                ACRA.getErrorReporter().handleException(e);
            }
        }

        System.out.println("subscribeCallback" + message.toString());
        mService.get().API().sync(null);

    }
}
