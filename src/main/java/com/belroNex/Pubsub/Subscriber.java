package com.belroNex.Pubsub;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.API.Entities.enums.PubsubProvider;
import com.belroNex.Pubsub.paho.EmitterSubscriber;
import com.belroNex.Pubsub.pubnub.PubnubSubscriber;

public abstract class Subscriber{
    private ISubscribeListener mListener;
    private PubsubChannel mChannel;

    public Subscriber(ISubscribeListener listener, PubsubChannel channel){
        this.mListener = listener;
        this.mChannel = channel;
    }

    public static Subscriber from(PubsubChannel channel, ISubscribeListener listener)
    {
        if (channel.getProvider() == PubsubProvider.emitter) {
            return new EmitterSubscriber(ClientConfig.getInstance().getEmitter(), channel, listener);
        }

        if (channel.getProvider() == PubsubProvider.pubnub) {
            return new PubnubSubscriber(ClientConfig.getInstance().getPubnub(), channel, listener);
        }

        return null;
    }

    protected void onMessage(String message){
        if (mListener != null)
            mListener.onMessage(message);
    }

    protected PubsubChannel getChannel(){
        return mChannel;
    }

    public abstract void start();

    public abstract void stop();
}
