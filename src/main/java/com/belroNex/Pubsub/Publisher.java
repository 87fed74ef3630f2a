package com.belroNex.Pubsub;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PubsubChannel;
import com.belroNex.API.Entities.enums.PubsubProvider;
import com.belroNex.Pubsub.paho.EmitterPublisher;
import com.belroNex.Pubsub.pubnub.PubnubPublisher;
import com.belroNex.Pubsub.sync.ChannelCallback;

import org.json.JSONObject;

public abstract class Publisher{

    private PubsubChannel mChannel;

    public Publisher(PubsubChannel channel){
        this.mChannel = channel;
    }

    public PubsubChannel getChannel(){
        return this.mChannel;
    }

    public abstract void publish(JSONObject message, ChannelCallback listener);

    public static Publisher from(PubsubChannel channel){

        if (channel.getProvider() == PubsubProvider.emitter) {
            return new EmitterPublisher(ClientConfig.getInstance().getEmitter(), channel);
        }

        if (channel.getProvider() == PubsubProvider.pubnub) {
            return new PubnubPublisher(ClientConfig.getInstance().getPubnub(), channel);
        }

        return null;
    }

    public void destroy(){
        mChannel = null;
    }
}
