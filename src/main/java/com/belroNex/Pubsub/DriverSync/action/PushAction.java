package com.belroNex.Pubsub.DriverSync.action;

import com.belroNex.Driver.belroNexService;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public interface PushAction {
    void process(JSONObject jsonObject, WeakReference<belroNexService> weakService);
}
