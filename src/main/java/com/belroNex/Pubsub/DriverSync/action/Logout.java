package com.belroNex.Pubsub.DriverSync.action;

import com.belroNex.Driver.belroNexService;
import com.belroNex.Pubsub.DriverSync.model.Type;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class Logout implements PushAction {

    public static boolean isAction(String action){
        return Type.logout.name().equalsIgnoreCase(action);
    }

    @Override
    public void process(JSONObject jsonObject, WeakReference<belroNexService> weakService){
        if (weakService.get() != null && weakService.get().API() != null)
            weakService.get().logout();
    }
}
