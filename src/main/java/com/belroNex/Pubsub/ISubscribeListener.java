package com.belroNex.Pubsub;

public interface ISubscribeListener{
    void onMessage(String message);
}
