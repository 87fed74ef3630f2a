package com.belroNex.Pubsub.DriverSync.action;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexService;
import com.belroNex.Pubsub.DriverSync.model.Type;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class SMS implements PushAction {
    public static boolean isAction(String action){
        return Type.sms.name().equalsIgnoreCase(action);
    }

    @Override
    public void process(JSONObject jsonObject, WeakReference<belroNexService> weakService){
        if (weakService.get() != null && weakService.get().API() != null && jsonObject.has("body")){
            try {
                JSONObject jsonBody = jsonObject.getJSONObject("body");

                if (jsonBody.has("phone") && jsonBody.has("text")) {
                    weakService.get().API().getInterface().sendSMS(jsonBody.optString("phone"), jsonBody.optString("text"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (!PushedConfig.getInstance().getDisableConnectionLogging()){
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }
}
